/*
 * Builds a one-button alert dialog with an optional title from arguments that newInstance stores
 * in the fragment's Bundle. If the content string is a valid URL, it is loaded into a WebView as
 * the dialog body; otherwise it is shown as message text. Pressing the button passes the stored
 * metaId to the listener set with setAcceptListener. The listener is kept only in a field, so it
 * is gone after the fragment is recreated.
 */
package pl.cyvarix.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.URLUtil;
import android.webkit.WebView;

/**
 * A dialog fragment that notifies its registered listener when it is accepted.
 *
 */
public class AcceptDialog extends DialogFragment {

    private static String CONTENT = "content";
    private static String TITLE = "TITLE";
    private static String ACCEPT = "accept";
    private static String META_ID = "metaId";

    private AcceptListener listener;

    public static AcceptDialog newInstance(String title, String content, String accept, int metaId) {

        final AcceptDialog acceptDialog = new AcceptDialog();
        final Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putString(CONTENT, content);
        bundle.putString(ACCEPT, accept);
        bundle.putInt(META_ID, metaId);
        acceptDialog.setArguments(bundle);
        return acceptDialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null title leaves the dialog without a title bar text instead of setting one.
        if(getArguments().getString(TITLE) != null) builder.setTitle(getArguments().getString(TITLE));
        if (URLUtil.isValidUrl(getArguments().getString(CONTENT))) {
            final WebView wv = new WebView(getActivity());
            builder.setView(wv);
            wv.loadUrl(getArguments().getString(CONTENT));
        } else {
            builder.setMessage(getArguments().getString(CONTENT));
        }

        builder.setPositiveButton(getArguments().getString(ACCEPT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    // Only the positive button is reported; closing the dialog by Back or by an
                    // outside touch calls nothing.
                    listener.setAcceptResult(getArguments().getInt(META_ID));
                }
            }
        });

        return builder.create();
    }

    public void setAcceptListener(AcceptListener listener) {
        this.listener = listener;
    }

    public interface AcceptListener {
        void setAcceptResult(int metaId);
    }
}
