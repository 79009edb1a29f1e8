/*
 * Checks the text of one EditText, shows the result by swapping between a normal and a red frame
 * drawable, and returns it. validate(Editable) picks the rule from the view's resource id, and
 * validate(int) picks it from the mode constants. Both store the result in the shared isCorrect
 * field, so an id or mode that matches no rule returns the previous result (false before any
 * check). Each rule combines length bounds with a regular expression: an allowed character class
 * for street and city text, digit-led codes for house numbers, and exactly two or three digits for
 * the postcode parts.
 */
package pl.dalmevia.mobile.neokartka.entities;

import android.content.Context;
import android.text.Editable;
import android.util.Patterns;
import android.widget.EditText;

import java.util.regex.Pattern;

import pl.dalmevia.mobile.neokartka.utils.Transformer;
import pl.renririo.neokartka.R;

public class GenericTextWatcher {

	public static final int NAME_SURNAME = 0;
	public static final int STREET = 1;
	public static final int HOUSE_NR = 2;
	public static final int ZIP_CODE_1 = 3;
	public static final int ZIP_CODE_2 = 4;
	public static final int CITY = 5;
	public static final int STREET_NR = 6;
	private EditText view;
	private Context mContext;
	/**
	 * Last result; kept across calls and returned unchanged when no rule applies.
	 */
	private boolean isCorrect = false;

	public GenericTextWatcher(EditText view, Context mContext) {
		this.view = view;
		this.mContext = mContext;
	}

	public boolean validate(Editable text) {
		String tmp = text.toString();

		// Length 3 to 100 inclusive, any characters; e.g. "Al" (length 2) fails.
		if (view.getId() == R.id.myp_e0) {
			if (tmp.length() <= 100 && tmp.length() > 2) {
				isCorrect = true;
			} else {
				isCorrect = false;
			}
			
		} else if (view.getId() == R.id.myp_e1) {

			// Uses Android's built-in email address pattern.
			isCorrect = Patterns.EMAIL_ADDRESS
					.matcher(tmp).matches();

		} else if (view.getId() == R.id.myp_e2) {

			// Length 2 to 40, with every character from the allowed class.
			if (tmp.length() <= 40 && tmp.length() > 1) {
				isCorrect = Pattern
						.matches(
								"[A-Za-z0-9- \u0104\u0105\u0106\u0107\u0118\u0119\u0141\u0142\u0143\u0144\u00d3\u00f3\u015a\u015b\u0179\u017a\u017b\u017c\u00c4\u2122\u0102\u0142\u00c4\u2026\u0139\u203a\u0139\u201a\u0139\u013d\u0139\u015f\u00c4\u2021\u0139\u201e\u00c4\ufffd\u0102\u201c\u00c4\u201e\u0139\u0161\u0139\ufffd\u0139\u00bb\u0139\u0105\u00c4\u2020\u0139\ufffd.']+",
								tmp);
			} else {
				isCorrect = false;
			}

		} else if (view.getId() == R.id.myp_e3) {

			// Length 1 to 8: one or more digits, then any run of word characters, asterisks or
			// slashes; "12a" and "12/3" pass, "a12" fails.
			if (tmp.length() <= 8 && tmp.length() > 0) {
				isCorrect = Pattern
						.matches(
								"[0-9]+[\\w*\\/]*", tmp);
			} else {
				isCorrect = false;
			}

		} else if (view.getId() == R.id.myp_e4) {

			// Same pattern with a cap of 5; empty text still fails because the pattern needs a
			// leading digit.
			if (tmp.length() <= 5) {
				isCorrect = Pattern.matches(
						"[0-9]+[\\w*\\/]*", tmp);
			} else {
				isCorrect = false;
			}

		} else if (view.getId() == R.id.myp_e5) {

			// Exactly two digits, e.g. "05".
			if (tmp.length() == 2) {
				isCorrect = Pattern.matches(
						"[0-9]{2}", tmp);
			} else {
				isCorrect = false;
			}

		} else if (view.getId() == R.id.myp_e6) {
			// Exactly three digits.
			if (tmp.length() == 3) {
				isCorrect = Pattern.matches(
						"[0-9]{3}", tmp);
			} else {
				isCorrect = false;
			}

		} else if (view.getId() == R.id.myp_e7) {
			// Length 3 to 23, with every character from the allowed class.
			if (tmp.length() <= 23 && tmp.length() > 2) {
				isCorrect = Pattern
						.matches(
								"[A-Za-z0-9- \u0104\u0105\u0106\u0107\u0118\u0119\u0141\u0142\u0143\u0144\u00d3\u00f3\u015a\u015b\u0179\u017a\u017b\u017c\u00c4\u2122\u0102\u0142\u00c4\u2026\u0139\u203a\u0139\u201a\u0139\u013d\u0139\u015f\u00c4\u2021\u0139\u201e\u00c4\ufffd\u0102\u201c\u00c4\u201e\u0139\u0161\u0139\ufffd\u0139\u00bb\u0139\u0105\u00c4\u2020\u0139\ufffd.']+",
								tmp);
			} else {
				isCorrect = false;
			}

		}

		// Padding is set again after each background swap, because a new background drawable can
		// replace the view's padding.
		if (!isCorrect) {
			view.setBackgroundResource(R.drawable.editor_frame_red);
			view.setPadding(
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext));
			
		} else {
			view.setBackgroundResource(R.drawable.editor_frame);
			view.setPadding(
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext));
			
		}
		return isCorrect;
	}

	/**
	 * @param mode
	 *            use one of those flags: NAME_SURNAME STREET HOUSE_NR ZIP_CODE_1
	 *            ZIP_CODE_2 CITY STREET_NR
	 */
	public boolean validate(int mode) {

		// Reads the view's current text directly instead of taking it as an argument.
		String tmp = view.getEditableText().toString();

		switch (mode) {
		// Same length-only rule as the first id branch of validate(Editable).
		case NAME_SURNAME:

			if (tmp.length() <= 100 && tmp.length() > 2) {
				isCorrect = true;
			} else {
				isCorrect = false;
			}

			break;

		case STREET: {
			if (tmp.length() <= 40 && tmp.length() > 1) {
				isCorrect = Pattern
						.matches(
								"[A-Za-z0-9- \u0104\u0105\u0106\u0107\u0118\u0119\u0141\u0142\u0143\u0144\u00d3\u00f3\u015a\u015b\u0179\u017a\u017b\u017c\u00c4\u2122\u0102\u0142\u00c4\u2026\u0139\u203a\u0139\u201a\u0139\u013d\u0139\u015f\u00c4\u2021\u0139\u201e\u00c4\ufffd\u0102\u201c\u00c4\u201e\u0139\u0161\u0139\ufffd\u0139\u00bb\u0139\u0105\u00c4\u2020\u0139\ufffd.']+",
								tmp);
			} else {
				isCorrect = false;
			}
		}

			break;

		case HOUSE_NR: {
			if (tmp.length() <= 8 && tmp.length() > 0) {
				isCorrect = Pattern
						.matches(
								"[0-9]+[\\w*\\/]*", tmp);
			} else {
				isCorrect = false;
			}
		}

			break;

		// Same rule as HOUSE_NR.
		case STREET_NR: {
			if (tmp.length() <= 8 && tmp.length() > 0) {
				isCorrect = Pattern
						.matches(
								"[0-9]+[\\w*\\/]*", tmp);
			} else {
				isCorrect = false;
			}
		}

			break;

		case ZIP_CODE_1: {
			if (tmp.length() == 2) {
				isCorrect = Pattern.matches(
						"[0-9]{2}", tmp);
			} else {
				isCorrect = false;
			}
		}

			break;

		case ZIP_CODE_2: {
			if (tmp.length() == 3) {
				isCorrect = Pattern.matches(
						"[0-9]{3}", tmp);
			} else {
				isCorrect = false;
			}
		}

			break;

		case CITY: {
			if (tmp.length() <= 23 && tmp.length() > 2) {
				isCorrect = Pattern
						.matches(
								"[A-Za-z0-9- \u0104\u0105\u0106\u0107\u0118\u0119\u0141\u0142\u0143\u0144\u00d3\u00f3\u015a\u015b\u0179\u017a\u017b\u017c\u00c4\u2122\u0102\u0142\u00c4\u2026\u0139\u203a\u0139\u201a\u0139\u013d\u0139\u015f\u00c4\u2021\u0139\u201e\u00c4\ufffd\u0102\u201c\u00c4\u201e\u0139\u0161\u0139\ufffd\u0139\u00bb\u0139\u0105\u00c4\u2020\u0139\ufffd.']+",
								tmp);
			} else {
				isCorrect = false;
			}
		}

			break;

		// An unknown mode leaves isCorrect as it was.
		default:
			break;
		}

		// Same frame and padding handling as in validate(Editable).
		if (!isCorrect) {
			view.setBackgroundResource(R.drawable.editor_frame_red);
			view.setPadding(
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext));

			
		} else {
			view.setBackgroundResource(R.drawable.editor_frame);
			view.setPadding(
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext),
					Transformer.getInstance().dipsToPx(5, mContext));
			
		}
		return isCorrect;
	}
}
