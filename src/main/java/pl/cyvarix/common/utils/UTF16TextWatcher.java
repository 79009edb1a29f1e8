package pl.cyvarix.common.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import java.util.ArrayList;

import pl.cyvarix.common.R;

/**
 * Strips surrogate pairs as the user types and shows one toast per edit that contained any.
 */
public class UTF16TextWatcher implements TextWatcher {

    private final Context cxt;
    private boolean editing;

    public UTF16TextWatcher(Context context) {
        cxt = context;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) {
            return;
        }
        ArrayList<Integer> indexes = CommonUtils.findCharsAboveUTF16(s.toString());
        if (indexes.size() > 0) {
            Toast.makeText(cxt, R.string.illegal_char, Toast.LENGTH_SHORT).show();

            //iterate backwards so earlier indexes stay valid
            editing = true;
            try {
                for (int j = indexes.size() - 1; j >= 0; j--) {
                    // Each delete removes both chars of a pair. Editing the Editable here calls
                    // afterTextChanged again, which returns at once while editing is set.
                    s.delete(indexes.get(j), indexes.get(j) + 2);
                }
            } finally {
                editing = false;
            }
        }
    }
}
