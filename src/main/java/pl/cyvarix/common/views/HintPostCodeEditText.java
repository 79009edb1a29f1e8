/*
 * A MaterialEditText for postal codes such as "12-345". Input is capped at 6 characters, limited
 * to digits and the hyphen, and uses the phone keypad. A TextWatcher inserts the hyphen after the
 * second digit and removes it together with the digit before it when the hyphen is deleted.
 */
package pl.cyvarix.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;

public class HintPostCodeEditText extends MaterialEditText {
    public HintPostCodeEditText(Context context) {
        super(context);
        init();
    }

    public HintPostCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HintPostCodeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new PostCodeTextWatcher());
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        setInputType(InputType.TYPE_CLASS_PHONE);
        setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
    }

    private class PostCodeTextWatcher implements TextWatcher {
        int charsBeforeChange = 0;
        int charsToBeReplaced = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Keeps only the edit's start index and the number of replaced characters for
            // afterTextChanged.
            this.charsBeforeChange = start;
            this.charsToBeReplaced = count;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing "2" after "1" (start 1, nothing replaced, length 2) gives "12-". The append
            // re-enters the watcher with start 2 and count 0, which matches neither rule.
            if (this.charsBeforeChange == 1 && charsToBeReplaced == 0 && s.length() == 2){
                s.append("-");
            }
            // Removing the hyphen from "12-" also removes the digit before it, leaving "1". That
            // delete re-enters with start 1, so it does not repeat.
            if (this.charsBeforeChange == 2 && charsToBeReplaced == 1){
                s.delete(1, 2);
            }
        }
    }
}
