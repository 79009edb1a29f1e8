/*
 * Shows a dialog where the user picks between an electronic letter (ePost) and a printed letter
 * (pPost) for the Address passed to newInstance. onCreateDialog inflates the views.
 * onActivityCreated then disables both option cards, restores any saved trust flag and selection,
 * attaches the click listeners and runs the two availability checks, which either enable a card or
 * show an error under it. The ePost check may start an asynchronous trusted-sender request, and
 * onRequestSuccess or onRequestFailure finishes that check. onStart replaces the positive button's
 * handler so the dialog stays open until an option is chosen, then passes "EPOST" or "PPOST" to
 * CreateMessageActivity.
 */
package pl.mivelio.efaktury.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.requests.GetTrustedSenderRequest;
import pl.cyvarix.common.authentication.rest.responses.TrustedSenderResponse;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.CreateMessageActivity;

public class MessageTypeDialogFragment extends DialogFragment implements RequestListener<TrustedSenderResponse> {
    /**
     * Argument key for the serialized Address; the address is read back from the arguments in
     * onStart and onActivityCreated instead of being kept in a field.
     */
    private static final String ADDRESS = "ADDRESS";
    /**
     * Error codes used only as switch keys in setError; 310 to 313 write to ePostStatus, and 314
     * writes to pPostStatus.
     */
    private static final int ERROR_USER_NOT_TRUSTED = 310;
    private static final int ERROR_RECIPIENT_NOT_TRUSTED = 311;
    private static final int ERROR_TRUSTED_REQUEST_ERROR = 312;
    private static final int ERROR_EPOST_ADDRESS_INVALID = 313;
    private static final int ERROR_PPOST_ADDRESS_INVALID = 314;
    /**
     * Bundle keys written in onSaveInstanceState and read in onActivityCreated to restore state
     * after recreation.
     */
    private static final String IS_TRUSTED = "IS_TRUSTED";
    private static final String ELETTER_SELECTED = "ELETTER_SELECTED";
    private static final String PRINT_LETTER_SELECTED = "PRINT_LETTER_SELECTED";

    /**
     * dialog should show progress, since it has to check if user is trusted sender.
     */
    private ProgressBar progressBar;
    /**
     * Each option is a card: its enabled state means the option is available, and its activated
     * state means it is selected.
     */
    private View ePostContainer;
    private TextView ePostStatus;
    private View pPostContainer;
    private TextView pPostStatus;

    /**
     * Indicates if selected user can be sent ePost
     */
    private boolean isTrusted;
    /**
     * selectEpost and selectPpost always set both flags, so at most one of them is true at a time.
     */
    private boolean ePostSelected;
    private boolean pPostSelected;
    /**
     * Holds the last toast so that the next click can cancel it instead of queuing another long
     * toast behind it.
     */
    private Toast toast;

    /**
     * The address travels in the arguments bundle, so the fragment still has it when the system
     * recreates it.
     */
    public static MessageTypeDialogFragment newInstance(Address address) {
        MessageTypeDialogFragment fragment = new MessageTypeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ADDRESS, address);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // inflating and finding views
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.letter_type_fragment, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        ePostContainer = view.findViewById(R.id.eletter_container);
        ePostStatus = (TextView) view.findViewById(R.id.eletter_status);

        pPostContainer = view.findViewById(R.id.print_letter_container);
        pPostStatus = (TextView) view.findViewById(R.id.print_letter_status);


        // dialogs stuff
        builder.setPositiveButton(R.string.action_select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing, empty listener to override buttons behavior
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setTitle(R.string.letter_type_title);
        builder.setView(view);
        return builder.create();
    }

    /**
     * The dialog's buttons exist only after the dialog is shown, which DialogFragment does in
     * super.onStart(), so the button listener is replaced after that call.
     */
    @Override
    public void onStart() {
        super.onStart();

        // need to override button behaviour so dialog can be prevented from being dismissed after click event
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays true when either option is selected; only the nothing-chosen branch
                    // sets it to false and keeps the dialog open.
                    boolean shouldDismiss = true;

                    // The host activity must be a CreateMessageActivity, or this cast throws;
                    // ePost wins if both flags were ever true, but the select methods prevent
                    // that.
                    if (ePostSelected) {
                        ((CreateMessageActivity) getActivity()).selectedCardType((Address) getArguments().getSerializable(ADDRESS), "EPOST");
                    } else if (pPostSelected) {
                        ((CreateMessageActivity) getActivity()).selectedCardType((Address) getArguments().getSerializable(ADDRESS), "PPOST");
                    } else {
                        // Cancels the previous toast so that repeated clicks show a single current
                        // message.
                        if (toast != null)
                            toast.cancel();
                        toast = Toast.makeText(getActivity(), R.string.dialog_type_nothing_chosen, Toast.LENGTH_LONG);
                        toast.show();
                        shouldDismiss = false;
                    }

                    if (shouldDismiss) {
                        d.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Runs after onCreateDialog, so the view fields are already set. With a null address it
     * returns early, before listeners or checks are set up.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Address address = (Address) getArguments().getSerializable(ADDRESS);
        if (address == null) {
            return;
        }

        // disabling views
        ePostContainer.setEnabled(false);
        // Both cards start disabled; only the availability checks below enable them, so a card
        // whose check fails stays unusable.
        pPostContainer.setEnabled(false);

        // if configuration on screen was orientation change (bundle != null), restore previous state
        if (bundle != null) {
            // Restored before checkEpostAvailability runs, so a trust result confirmed before
            // rotation enables ePost without a new request.
            isTrusted = bundle.getBoolean(IS_TRUSTED);
            if (bundle.getBoolean(ELETTER_SELECTED)) {
                selectEpost();
            }
            if (bundle.getBoolean(PRINT_LETTER_SELECTED)) {
                selectPpost();
            }
        }

        // setting on click listeners
        ePostContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEpost();
            }
        });
        // A disabled container does not deliver clicks, so a card can be selected only after its
        // check has enabled it.
        pPostContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPpost();
            }
        });

        // The ePost check may finish later through the request callbacks; the pPost check finishes
        // at once.
        checkEpostAvailability(address);
        checkPpostAvailability(address);
    }

    /**
     * The error text for a failed validation is shown inside validatePpostAddress; this method
     * only enables the card on success.
     */
    private void checkPpostAvailability(Address address) {
        if (validatePpostAddress(address)) {
            enablePpost();
        }
    }

    private void checkEpostAvailability(Address address) {
        if (isTrusted) {
            // when user is trusted (for example after screen rotation), no validation needs to be run
            enableEpost();
        } else {

            if (validateEpostAddress(address)) {
                // user is able to send ePosts only if he is P3
                if (isUserP3()) {
                    // ask the server whether the user is a trusted sender for this recipient
                    progressBar.setVisibility(View.VISIBLE);
                    // Results arrive in onRequestSuccess or onRequestFailure on this fragment; the
                    // cache key is built per recipient mailbox, so each recipient is cached
                    // separately.
                    GetTrustedSenderRequest request = new GetTrustedSenderRequest(getActivity(), address.mailboxId);
                    ((CommonBaseActivity) getActivity()).getContentManager().execute(request, "TRUSTED_SENDER_CACHE_KEY_" + address.mailboxId, -1L, this);

                } else {
                    // Users who are not P3 get an error and no request is sent, so ePost stays
                    // disabled.
                    setError(ERROR_USER_NOT_TRUSTED, null);
                }
            }
        }
    }

    /**
     * Checks if pPost address is valid. If not, appropriate error message is displayed.
     *
     * @param address
     * @return true if pPost address is valid
     */
    private boolean validatePpostAddress(Address address) {
        // Each missing field appends ", Label", and the leading ", " is cut at the end. Example:
        // firstName "Jan", lastName "", companyName "", street "" gives ", Surname or Company,
        // Street", then "Surname or Company, Street". All checked fields must be non-null, because
        // isEmpty is called on them directly.
        String errorMsg = "";
        boolean result = true;

        // check name/company name
        if (!address.firstName.isEmpty()) {
            if (address.lastName.isEmpty()) {
                errorMsg += ", " + getString(R.string.register_user_surname_txt);
                result = false;
            }
        } else {
            errorMsg += ", " + getString(R.string.register_user_name_txt);
            if (address.lastName.isEmpty()) {
                errorMsg += ", " + getString(R.string.register_user_surname_txt);
            }
            result = false;
        }

        // If both names are filled, the company is not checked. If a name is missing and the
        // company is empty, " or Company" joins the name error. If a name is missing but the
        // company is filled, the name errors are cleared and the check passes.
        if (result) {
            // if name and surname are filled, this is ok - company is not mandatory
        } else if (address.companyName.isEmpty()) {
            result = false;
            errorMsg += " " + getString(R.string.or_text) + " " + getString(R.string.register_user_company_txt);
        } else {
            // company name replaces missing name or surname
            errorMsg = "";
            result = true;
        }

        // check street
        if (address.street.isEmpty()) {
            errorMsg += ", " + getString(R.string.register_street_title_txt);
            result = false;
        }

        // check house no
        if (address.houseNo.isEmpty()) {
            errorMsg += ", " + getString(R.string.register_houseno_title_txt);
            result = false;
        }

        // check city
        if (address.city.isEmpty()) {
            errorMsg += ", " + getString(R.string.register_city_title_txt);
            result = false;
        }

        // check zip code
        if (address.zipCode.isEmpty()) {
            errorMsg += ", " + getString(R.string.register_postcode_title_txt);
            result = false;
        }

        // check country code
        if (address.countryCode.isEmpty()) {
            errorMsg += ", " + getString(R.string.register_country_title_txt);
            result = false;
        }

        // if validation didn't pass
        if (!result) {
            // When result is false, errorMsg always starts with ", ", since every failing branch
            // appends one before any " or " part, so cutting two characters is in range.
            errorMsg = errorMsg.substring(2, errorMsg.length());
            setError(ERROR_PPOST_ADDRESS_INVALID, errorMsg);
        }
        return result;
    }

    /**
     * Checks if ePost address is valid. If not, appropriate error message is displayed.
     *
     * @param address
     * @return true if ePost address is valid
     */
    private boolean validateEpostAddress(Address address) {
        // Uses the same name and company rules as validatePpostAddress, but the only other
        // required field here is mailboxId, which the trusted-sender request needs.
        String errorMsg = "";
        boolean result = true;

        // check name/company name
        if (!address.firstName.isEmpty()) {
            if (address.lastName.isEmpty()) {
                errorMsg += ", " + getString(R.string.register_user_surname_txt);
                result = false;
            }
        } else {
            errorMsg += ", " + getString(R.string.register_user_name_txt);
            if (address.lastName.isEmpty()) {
                errorMsg += ", " + getString(R.string.register_user_surname_txt);
            }
            result = false;
        }

        if (result) {
            // if name and surname are filled, this is ok - company is not mandatory
        } else if (address.companyName.isEmpty()) {
            result = false;
            errorMsg += " " + getString(R.string.or_text) + " " + getString(R.string.register_user_company_txt);
        } else {
            // company name replaces missing name or surname
            errorMsg = "";
            result = true;
        }

        // check cyvarixID
        if (address.mailboxId.isEmpty()) {
            errorMsg += ", " + getString(R.string.cyvarix_id_txt);
            result = false;
        }

        // if validation didn't pass
        if (!result) {
            // Hides the progress bar here too, so that an invalid address leaves no spinner
            // showing.
            progressBar.setVisibility(View.GONE);
            errorMsg = errorMsg.substring(2, errorMsg.length());
            setError(ERROR_EPOST_ADDRESS_INVALID, errorMsg);
        }
        return result;
    }

    private void enableEpost() {
        ePostContainer.setEnabled(true);
    }

    private void enablePpost() {
        pPostContainer.setEnabled(true);
    }

    /**
     * Selects ePost card type and deselects pPost
     */
    private void selectEpost() {
        // Keeps the activated state, which drives how the card looks, in step with the flags that
        // onStart reads and onSaveInstanceState stores.
        ePostContainer.setActivated(true);
        pPostContainer.setActivated(false);
        ePostSelected = true;
        pPostSelected = false;
    }

    /**
     * Selects pPost card type and deselects ePost
     */
    private void selectPpost() {
        pPostContainer.setActivated(true);
        ePostContainer.setActivated(false);
        pPostSelected = true;
        ePostSelected = false;
    }

    /**
     * detail is used only by the two invalid-address cases, where it fills the format argument of
     * the string resource; the other cases ignore it, and an unknown code changes nothing.
     */
    private void setError(int errorType, String detail) {
        switch (errorType) {
            case ERROR_USER_NOT_TRUSTED:
                ePostStatus.setVisibility(View.VISIBLE);
                ePostStatus.setText(R.string.error_user_not_trusted);
                break;
            case ERROR_RECIPIENT_NOT_TRUSTED:
                ePostStatus.setVisibility(View.VISIBLE);
                ePostStatus.setText(R.string.error_recipient_not_trusted);
                break;
            case ERROR_TRUSTED_REQUEST_ERROR:
                ePostStatus.setVisibility(View.VISIBLE);
                ePostStatus.setText(R.string.error_trusted_request_error);
                break;
            case ERROR_EPOST_ADDRESS_INVALID:
                ePostStatus.setVisibility(View.VISIBLE);
                ePostStatus.setText(getString(R.string.error_epost_address_invalid, detail));
                break;
            case ERROR_PPOST_ADDRESS_INVALID:
                pPostStatus.setVisibility(View.VISIBLE);
                pPostStatus.setText(getString(R.string.error_ppost_address_invalid, detail));
                break;
        }
    }

    private boolean isUserP3() {
        // Calling equals on the constant means a null auth level gives false rather than an
        // exception.
        return ProfileConstants.AuthLevel.P3.equals(ProfileHelper.getInstance(getActivity()).getAuthLevel());
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // On failure ePost stays disabled and isTrusted stays false, so the request is tried again
        // the next time the checks run.
        setError(ERROR_TRUSTED_REQUEST_ERROR, null);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onRequestSuccess(TrustedSenderResponse trustedSenderResponse) {
        progressBar.setVisibility(View.GONE);

        // A null response counts as a request error. isTrusted is set only on a positive answer,
        // so only that answer is saved across rotation.
        if (trustedSenderResponse != null && trustedSenderResponse.isTrustedSender) {
            isTrusted = true;
            enableEpost();
        } else if (trustedSenderResponse == null) {
            setError(ERROR_TRUSTED_REQUEST_ERROR, null);
        } else {
            setError(ERROR_RECIPIENT_NOT_TRUSTED, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flags that let onActivityCreated skip the trust request and restore the
        // selection.
        outState.putBoolean(IS_TRUSTED, isTrusted);
        outState.putBoolean(ELETTER_SELECTED, ePostSelected);
        outState.putBoolean(PRINT_LETTER_SELECTED, pPostSelected);
    }
}
