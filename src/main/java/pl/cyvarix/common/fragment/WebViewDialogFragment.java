/*
 * Shows the page at a given URL in a WebView that forms the content of an AlertDialog. newInstance
 * puts the URL into the arguments under "url", and onCreateDialog reads it back, failing with
 * IllegalStateException when it is missing.
 */
package pl.cyvarix.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

public class WebViewDialogFragment extends DialogFragment {
    public static WebViewDialogFragment newInstance(String url) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Checked before the WebView is built, so a fragment created without a url fails at once.
        if (getArguments().getString("url") == null)
            throw new IllegalStateException("You must create WebViewDialogFragment using newInstance and providing url to show");
        WebView webView = new WebView(getActivity());
        webView.loadUrl(getArguments().getString("url"));
        builder.setView(webView);
        return builder.create();
    }
}
