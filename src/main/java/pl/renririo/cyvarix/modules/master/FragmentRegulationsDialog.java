/*
 * Shows the stored terms page in a WebView inside a dialog that can be left only through its two
 * buttons. Accept copies the stored current API terms timestamp into the accepted-terms key, and
 * decline finishes the hosting activity. updateTerms can reload the page later while the dialog
 * exists.
 */
package pl.renririo.cyvarix.modules.master;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.cyvarix.common.authentication.ProfileConstants;
import pl.renririo.cyvarix.R;

/**
 * Shows the terms page whose address the dashboard stored. Accepting records the current API
 * terms timestamp as accepted; declining closes the app's home screen.
 */
public class FragmentRegulationsDialog extends DialogFragment {

    private WebView webView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        // A plain WebViewClient keeps followed links inside this WebView rather than handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        updateTerms();
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.terms_title)
                .setView(webView)
                .setPositiveButton(R.string.terms_accept, (dialog, which) -> {
                    SharedPreferences prefs = getPrefs();
                    // When no current timestamp is stored, the fixed default is recorded instead;
                    // commit writes synchronously.
                    prefs.edit().putLong(ProfileConstants.Agreement.TERMS_ACCEPTED_TIMESTAMP,
                            prefs.getLong(ProfileConstants.Agreement.TERMS_CURRENT_API_TIMESTAMP, 1416836787L))
                            .commit();
                })
                .setNegativeButton(R.string.terms_decline, (dialog, which) -> getActivity().finish())
                .create();
    }

    /**
     * Loads the terms page again, after the dashboard stored a newer address.
     */
    public void updateTerms() {
        String url = getPrefs().getString("terms_and_conditions_URL", null);
        // Does nothing before onCreateDialog has created the WebView, or when no address is
        // stored.
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    private SharedPreferences getPrefs() {
        return getActivity().getSharedPreferences(ProfileConstants.Agreement.TERMS_PREFS, Context.MODE_PRIVATE);
    }
}
