/*
 * Shows a dialog that lets the user accept or reject a registered message and sends the choice to
 * the server through a SpiceManager, which is created in onStart and stopped in onStop.
 * newInstance stores the ids and the parcel flag as arguments, onCreate reads them back, and
 * onAttach takes the target fragment as the AcceptRegisteredCallback that receives the result. The
 * buttons are created without listeners and wired in onShow, so a click starts a request instead
 * of closing the dialog. While a request runs, all three buttons are disabled and the progress bar
 * is shown. Accepting runs a second request that fetches the message before the callback is told.
 */
package pl.mivelio.efaktury.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.apache.http.auth.AuthenticationException;

import pl.cyvarix.common.rest.CyvarixBaseSpiceService;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.rest.entities.ReceivedMessage;
import pl.mivelio.efaktury.rest.requests.GetMessageRequest;
import pl.mivelio.efaktury.rest.requests.PostAcceptRejectRegisteredRequest;

public class AcceptRegisteredDialog extends DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String MSGID_PASSER = "msgid";
    private static final String LOCAL_MSGID_PASSER = "local_msgid";
    private static final String IS_PARCEL = "is_parcel";

    /**
     * Implemented by the target fragment; the dialog calls exactly one of these methods after the
     * server reports success.
     */
    public interface AcceptRegisteredCallback {
        void onRegisteredAccepted(String msgId, boolean isParcel);

        void onRegisteredRejected(String msgId);
    }

    /**
     * Exists only between onStart and onStop, so requests can only be started while the dialog is
     * started.
     */
    private SpiceManager manager;
    private ProgressBar progressBar;
    private String msgId;
    private AcceptRegisteredCallback callback;
    private String localMsgId;
    private boolean isParcel;

    /**
     * Replaces the default button handlers, which would dismiss the dialog on any click. Accept
     * and reject start requests and keep the dialog open; only the neutral button closes it at
     * once.
     */
    private void initButtons(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        acceptRegistered();
                    }
                });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        rejectRegistered();
                    }
                });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
    }

    /**
     * Passing true disables all three buttons, so no second request and no close can start while
     * one is running; false enables them again.
     */
    private void lockButtons(boolean lock) {
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!lock);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!lock);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(!lock);
    }

    /**
     * Arguments are kept in a Bundle, so the fragment manager can rebuild the dialog with the same
     * values after recreation.
     */
    public static AcceptRegisteredDialog newInstance(String msgId, String localMsgId,
            boolean isParcel) {
        Bundle args = new Bundle();
        args.putString(MSGID_PASSER, msgId);
        args.putString(LOCAL_MSGID_PASSER, localMsgId);
        args.putBoolean(IS_PARCEL, isParcel);
        AcceptRegisteredDialog d = new AcceptRegisteredDialog();
        d.setArguments(args);
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msgId = getArguments().getString(MSGID_PASSER);
        localMsgId = getArguments().getString(LOCAL_MSGID_PASSER);
        isParcel = getArguments().getBoolean(IS_PARCEL, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the target fragment does not implement
        // AcceptRegisteredCallback.
        callback = (AcceptRegisteredCallback) getTargetFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh manager is created on every start and bound to the hosting activity.
        manager = new SpiceManager(CyvarixBaseSpiceService.class);
        manager.start(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        manager.shouldStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_registered_confirm_dialog,
                (ViewGroup) getView(), false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The buttons get null listeners here; initButtons attaches the real ones once the dialog
        // is shown.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view).setTitle(R.string.accept_registered_title)
                .setPositiveButton(R.string.accept_registered_positive_text, null)
                .setNegativeButton(R.string.accept_registered_negative_text, null)
                .setNeutralButton(R.string.accept_registered_neutral_text, null).create();
        // getButton only returns the buttons after the dialog is shown, so the wiring is deferred
        // to onShow.
        dialog.setOnShowListener(this);
        return dialog;
    }

    private void rejectRegistered() {
        lockButtons(true);
        progressBar.setVisibility(View.VISIBLE);
        // Reject sends true as the flag, and accept sends false for the same request type.
        manager.execute(new PostAcceptRejectRegisteredRequest(getActivity(), msgId, true),
                new RequestListener<String>() {

                    @Override
                    public void onRequestFailure(SpiceException arg0) {
                        // Skipped when the fragment is no longer attached, since the toast needs
                        // the activity as its context.
                        if (getActivity() != null) {
                            progressBar.setVisibility(View.GONE);
                            lockButtons(false);
                            Toast.makeText(getActivity(),
                                    R.string.accept_registered_reject_error, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    @Override
                    public void onRequestSuccess(String arg0) {
                        callback.onRegisteredRejected(msgId);
                        progressBar.setVisibility(View.GONE);
                        dismiss();
                    }
                });
    }

    private void acceptRegistered() {
        lockButtons(true);
        progressBar.setVisibility(View.VISIBLE);
        // On failure the buttons are unlocked so the user can retry; on success a follow-up fetch
        // runs before the caller is told.
        manager.execute(new PostAcceptRejectRegisteredRequest(getActivity(), msgId, false),
                new RequestListener<String>() {

                    @Override
                    public void onRequestFailure(SpiceException arg0) {
                        if (getActivity() != null) {
                            progressBar.setVisibility(View.GONE);
                            lockButtons(false);
                            Toast.makeText(getActivity(),
                                    R.string.accept_registered_confirm_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onRequestSuccess(String arg0) {
                        // Once the accept succeeds, the message is fetched again by msgId before
                        // the dialog reports the result.
                        GetMessageRequest request = new GetMessageRequest(getActivity(), msgId,
                                false);
                        manager.execute(request,
                                new RequestListener<ReceivedMessage>() {

                                    @Override
                                    public void onRequestFailure(
                                            SpiceException spiceException) {
                                        // An AuthenticationException cause closes the hosting
                                        // activity and asks the user to log in again. Any other
                                        // failure shows a generic error and unlocks the buttons
                                        // for a retry.
                                        if (spiceException.getCause() instanceof AuthenticationException
                                                && getActivity() != null) {
                                            // invalid credentials
                                            getActivity().finish();
                                            Toast.makeText(
                                                    getActivity(),
                                                    R.string.login_again,
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity(),
                                                    R.string.request_error,
                                                    Toast.LENGTH_LONG).show();
                                            lockButtons(false);
                                        }
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onRequestSuccess(
                                            ReceivedMessage receivedMessage) {
                                        // The callback gets localMsgId and the parcel flag, not
                                        // the server msgId used in the requests.
                                        callback.onRegisteredAccepted(localMsgId, isParcel);
                                        dismiss();
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                    }
                });
    }

    @Override
    public void onShow(DialogInterface dialog) {
        initButtons((AlertDialog) getDialog());
    }
}
