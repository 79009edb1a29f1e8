/*
 * An EditText for postal codes such as "12-345". Input is capped at 6 characters, limited to
 * digits and the hyphen, and uses the phone keypad. Its watcher adds a hyphen after the second
 * digit, and when the character at index 2 is deleted it also removes the digit before it.
 */
package pl.cyvarix.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

public class PostCodeEditText extends EditText {
    public PostCodeEditText(Context context) {
        super(context);
        init();
    }

    public PostCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostCodeEditText(Context context, AttributeSet attrs, int defStyle) {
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
            // Saves the start and count of the pending edit for afterTextChanged.
            this.charsBeforeChange = start;
            this.charsToBeReplaced = count;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: "1" followed by "2" becomes "12-". The append itself re-enters with start 2
            // and count 0, so nothing more happens.
            if (this.charsBeforeChange == 1 && charsToBeReplaced == 0 && s.length() == 2){
                s.append("-");
            }
            if (this.charsBeforeChange == 2 && charsToBeReplaced == 1){
                // With start fixed at 2, this deletes index 1: deleting "-" from "12-" leaves "12"
                // and then "1". The follow-up delete re-enters with start 1, so it does not
                // repeat.
                s.delete(this.charsBeforeChange - 1, this.charsBeforeChange);
            }
        }
    }
}
