/*
 * Builds a two-button alert dialog from arguments that newInstance stores in the fragment's
 * Bundle. It reports which button was pressed, along with the caller's metaId, to a listener set
 * through setAcceptListener. If the content string is a valid URL, it is loaded into a WebView
 * used as the dialog body; otherwise it is shown as message text. The listener lives only in a
 * field, not in the arguments, so it is lost when the framework recreates the fragment and must be
 * set again. Without a listener, either button just closes the dialog.
 */
package pl.cyvarix.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.URLUtil;
import android.webkit.WebView;

public class AcceptDeclineDialog extends DialogFragment {

    private static String CONTENT = "content";
    private static String ACCEPT = "accept";
    private static String DECLINE = "decline";
    private static String META_ID = "metaId";
    public boolean decision = false;
    private AcceptListener listener;

    /**
     * Values go into the arguments Bundle rather than fields so the framework can restore them
     * when it recreates the fragment.
     */
    public static AcceptDeclineDialog newInstance(String content, String accept, String decline, int metaId) {

        final AcceptDeclineDialog acceptDialog = new AcceptDeclineDialog();

        final Bundle bundle = new Bundle();
        bundle.putString(CONTENT, content);
        bundle.putString(ACCEPT, accept);
        bundle.putString(DECLINE, decline);
        bundle.putInt(META_ID, metaId);
        acceptDialog.setArguments(bundle);
        return acceptDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A web address is shown as a loaded page; ordinary text goes to setMessage.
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
                    // Passing metaId back lets one listener tell apart several dialogs it has
                    // opened.
                    listener.setAcceptResult(true, getArguments().getInt(META_ID));
                }
            }
        });
        builder.setNegativeButton(getArguments().getString(DECLINE), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.setAcceptResult(false, getArguments().getInt(META_ID));
                }

            }
        });

        return builder.create();
    }

    public void setAcceptListener(AcceptListener listener) {
        this.listener = listener;
    }

    public interface AcceptListener {
        void setAcceptResult(boolean accept, int metaId);
    }
}
