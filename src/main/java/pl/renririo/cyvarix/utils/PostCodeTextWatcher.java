package pl.renririo.cyvarix.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import pl.renririo.cyvarix.modules.courier.FragmentCourier;

/**
 * Keeps the courier form's postcode in the NN-NNN form: a hyphen follows the first two digits,
 * whether typed or set at once ("00950" becomes "00-950"). Each change is checked by the
 * fragment; a complete code is looked up on the server, anything shorter clears the lookup.
 */
public class PostCodeTextWatcher implements TextWatcher {

    private static final int CODE_LENGTH = 6;

    private final FragmentCourier fragment;
    private boolean inserting;

    public PostCodeTextWatcher(FragmentCourier fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        inserting = count > before;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        // Adding the hyphen calls this watcher again with the new text, which then does the checks.
        if (inserting && text.length() == 2 && TextUtils.isDigitsOnly(text)) {
            s.append("-");
            return;
        }
        if (text.length() > 2 && text.length() < CODE_LENGTH && TextUtils.isDigitsOnly(text)) {
            s.insert(2, "-");
            return;
        }
        if (!fragment.validatePostCode(text)) {
            return;
        }
        if (text.length() == CODE_LENGTH) {
            fragment.sendPostCode(text);
        } else {
            fragment.postCodeNotComplete();
        }
    }
}
