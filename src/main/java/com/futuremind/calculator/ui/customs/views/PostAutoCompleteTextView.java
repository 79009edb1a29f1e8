/*
 * Postal-code field that takes at most six characters of digits and dashes and adds the dash of an
 * NN-NNN code as the user types. replaceText is empty, so picking a suggestion from the drop-down
 * leaves the typed text as it is.
 */
package com.futuremind.calculator.ui.customs.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class PostAutoCompleteTextView extends AutoCompleteTextView {

    public String containerId;

    public PostAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public PostAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setContainerId(String id) {
        containerId = id;
    }

    public String getContainerId() {
        return containerId;
    }

    private void init() {
        addTextChangedListener(new PostCodeTextWatcher());
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        this.setInputType(InputType.TYPE_CLASS_PHONE);
        setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
    }

    @Override
    protected void replaceText(CharSequence text) {
    }

    /**
     * beforeTextChanged records where each edit starts and how many characters it removes;
     * afterTextChanged uses those two numbers to add or remove the dash.
     */
    private class PostCodeTextWatcher implements TextWatcher {

        int charsBeforeChange = 0;
        int charsToBeReplaced = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            charsBeforeChange = start;
            charsToBeReplaced = count;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // A second digit typed at index 1 turns "1" into "12" and then "12-". The nested call
            // caused by append reports start 2 and count 0, so neither branch fires again.
            if (charsBeforeChange == 1 && charsToBeReplaced == 0 && s.length() == 2) {
                s.append("-");
            }

            // Deleting the dash of "12-" leaves "12", and removing index 1 then gives "1", so one
            // backspace takes the dash and the digit before it; the nested delete reports start 1,
            // so it does not repeat.
            if (charsBeforeChange == 2 && charsToBeReplaced == 1) {
                s.delete(1, 2);
            }

        }
    }
}
