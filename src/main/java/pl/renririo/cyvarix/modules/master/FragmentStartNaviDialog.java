/*
 * Confirmation dialog that reads a letter box's latitude, longitude and street from its arguments
 * and shows the street as its message. The positive button passes all three values to the hosting
 * ActivityMailboxes.
 */
package pl.renririo.cyvarix.modules.master;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.mailboxes.ActivityMailboxes;

/**
 * Asks whether to navigate to a letter box; on yes hands its position and address (arguments
 * latitude, longitude, street) to a maps app through ActivityMailboxes.startNavi.
 */
public class FragmentStartNaviDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing keys read as 0.0 for the coordinates and as null for the street.
        final double latitude = getArguments().getDouble("latitude");
        final double longitude = getArguments().getDouble("longitude");
        final String street = getArguments().getString("street");
        // The negative button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.navi_dialog_title)
                .setMessage(street)
                .setPositiveButton(R.string.navi_start, new DialogInterface.OnClickListener() {
                    // The host must be an ActivityMailboxes, or the cast in onClick throws.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActivityMailboxes) getActivity()).startNavi(latitude, longitude, street);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
