/*
 * EditText that rewrites its own text on each edit and appends a unit suffix drawn in the hint
 * color. With fraction false, onTextChanged keeps a whole number; with fraction true,
 * afterTextChanged reads the digits as hundredths and caps the value at max. Both paths remove
 * this watcher before rewriting and add it back afterwards, so their setText calls do not re-enter
 * it. onSelectionChanged keeps the cursor in front of the suffix, and setUnits must be called
 * before the first edit because both paths read units.
 */
package com.futuremind.calculator.ui.customs.views;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.futuremind.calculator.R;

import java.util.Locale;

public class NumberTextView extends EditText implements TextWatcher {

    /**
     * Last text written by the whole-number path; an edit that reproduces it is skipped.
     */
    private String oldEditable = "";
    private boolean fraction;
    private String units;
    /**
     * Defaults to 0.0, so in fraction mode any positive amount is capped to "0.00" until setMax is
     * called.
     */
    private double max;

    public NumberTextView(Context context) {
        super(context);
        init();
    }

    public NumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(this);
        this.setRawInputType(3);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        // Stored with a leading space, so setUnits("kg") yields " kg" and the suffix stands apart
        // from the number.
        this.units = " " + units;
    }

    public boolean isFraction() {
        return fraction;
    }

    public void setFraction(boolean fraction) {
        this.fraction = fraction;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!fraction && s != null && oldEditable != null) {
            if (!s.toString().equals(oldEditable)) {
                this.removeTextChangedListener(this);
                // The units sit inside a character class, so each of their characters is removed
                // on its own along with commas, dots and whitespace; with " kg", any k or g in the
                // text goes too.
                String regex = String.format("[%s,.\\s]",units);
                String copy = s.toString().replaceAll(regex, "");
                // Drops one leading zero: typing 5 after "0 kg" gives "05", stored as "5 kg";
                // "007" only becomes "07".
                if (copy.startsWith("0") && copy.length() > 1 ) {
                    oldEditable = copy.substring(1, copy.length()) + units;
                } else {
                    // Clearing every digit leaves "0" followed by the units rather than an empty
                    // field.
                    if (copy.length() < 1)
                        oldEditable = "0" + units;
                    else
                        oldEditable = copy + units;
                }
                setColor(this, oldEditable, units, getResources().getColor(R.color.cyvarix_hint_color));
                // Puts the cursor at the end of the number, just before the units.
                setSelection(oldEditable.length() - units.length());
                this.addTextChangedListener(this);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (fraction) {
            if (!editable.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {
                // Every non-digit is stripped, unit text included, and the remaining digits are
                // read as hundredths.
                String userInput = "" + editable.toString().replaceAll("[^\\d]", "");
                StringBuilder cashAmountBuilder = new StringBuilder(userInput);

                // Trims leading zeros while more than three digits remain and then left-pads to
                // three, so after the point goes in two from the end "00123" gives "1.23", "1234"
                // gives "12.34" and "5" gives "0.05".
                while (cashAmountBuilder.length() > 3 && cashAmountBuilder.charAt(0) == '0') {
                    cashAmountBuilder.deleteCharAt(0);
                }
                while (cashAmountBuilder.length() < 3) {
                    cashAmountBuilder.insert(0, '0');
                }

                cashAmountBuilder.insert(cashAmountBuilder.length() - 2, '.');
                Double toCheck = Double.parseDouble(cashAmountBuilder.toString());
                // Values above max are replaced by max with two decimals; for example, a max of 50
                // gives "50.00".
                if (toCheck > max) {
                    cashAmountBuilder.setLength(0);
                    cashAmountBuilder.insert(0, String.format(Locale.US, "%.2f", max));
                }
                this.removeTextChangedListener(this);
                setText(cashAmountBuilder.toString());
                setTextKeepState(cashAmountBuilder.toString() + units);
                String sUnits = cashAmountBuilder.toString() + units;
                setColor(this, sUnits, units, getResources().getColor(R.color.cyvarix_hint_color));

                Selection.setSelection(getText(), cashAmountBuilder.toString().length());
                this.addTextChangedListener(this);
            }
        }
    }

    /**
     * Rewrites the text as spannable and colors the first occurrence of subtext; subtext must
     * occur in fulltext, since indexOf would give -1 and setSpan does not accept a negative start.
     */
    private void setColor(TextView textView, String fulltext, String subtext, int color) {
        textView.setText(fulltext, TextView.BufferType.SPANNABLE);
        Spannable str = (Spannable) textView.getText();
        int i = fulltext.indexOf(subtext);
        str.setSpan(new ForegroundColorSpan(color), i, i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Pins the cursor three characters before the end, which is the end of the number when
        // units with its space is three characters: in "12.34 kg", length 8, the cursor goes to 5,
        // right after "12.34". Texts of three characters or fewer are left alone.
        if (getText() != null && getText().length() > 3) {
            int correctPosition = getText().length() - 3;
            if (selEnd != correctPosition) {
                setSelection(getText().length() - 3);
            }
        }
    }
}
