/*
 * Collects a payment card (owner name, number, expiry month and year, PIN and consent to the
 * regulations) and registers it through SkyCashAddCcTask. The fragment is created through
 * newInstance, which stores the session id in the arguments. onActivityCreated reads that id and
 * sets up the form, and when CreditCardHelper reports no valid stored key it first fetches an
 * encryption key with SkyCashGetEncryptionKeyAsyncTask. Both tasks report to setResponse, which
 * tells them apart by request code: a key response is stored, and an add-card response either ends
 * the flow through the host's goToSettings or shows an error. The host must be a
 * PaymentsBaseActivity, and a SkycashActivity for the success path.
 */
package com.futuremind.payments.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.PaymentsBaseActivity;
import com.futuremind.payments.activities.SkycashActivity;
import com.futuremind.payments.skycashtasks.SkyCashAddCcTask;
import com.futuremind.payments.skycashtasks.SkyCashGetEncryptionKeyAsyncTask;
import com.futuremind.payments.skycashtasks.SkyCashResponseListener;
import com.futuremind.payments.utils.CreditCardHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.cyvarix.common.fragment.AcceptDeclineDialog;

public class SkyCashAddCcFragment extends Fragment implements AcceptDeclineDialog.AcceptListener, SkyCashResponseListener{

    /**
     * Bundle key under which newInstance stores the session id; onActivityCreated refuses to
     * continue without it.
     */
    private static final String ARG_SESSION_ID = "sessionId";

    /**
     * Request codes are handed to the tasks and come back in setResponse, where they select the
     * handling branch.
     */
    private static final int REQUEST_GETENCRYPTIONKEY = 1;
    private static final int REQUEST_ADD_CARD = 2;
    private static final int REQUEST_CONFIRM_ADD_CARD = 3;

    private TextView nameEt;
    private TextView cardNumberEt;
    private TextView pinEt;
    private TextView expirationTv;
    private Spinner monthSp;
    private Spinner yearSp;
    private CheckBox regulationsCb;

    private View submit;

    /**
     * Read from the arguments in onActivityCreated. It is sent both to the key task and with every
     * card submission.
     */
    private String sessionId;

    public static SkyCashAddCcFragment newInstance(String sessionId){
        SkyCashAddCcFragment skyCashAddCcFragment = new SkyCashAddCcFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SESSION_ID, sessionId);
        skyCashAddCcFragment.setArguments(args);
        return skyCashAddCcFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_skycash_add_cc, null);

        nameEt = (TextView) view.findViewById(R.id.name);
        cardNumberEt = (TextView) view.findViewById(R.id.card_number);
        pinEt = (TextView) view.findViewById(R.id.pin);
        expirationTv = (TextView) view.findViewById(R.id.expire_title);
        monthSp = (Spinner) view.findViewById(R.id.expire_month);
        yearSp = (Spinner) view.findViewById(R.id.expire_year);
        regulationsCb = (CheckBox) view.findViewById(R.id.regulations_checkbox);

        submit = view.findViewById(R.id.submit);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fragment built with the default constructor has no arguments, so this fails at once
        // instead of sending a null session id later.
        if(getArguments() == null || getArguments().getString(ARG_SESSION_ID) == null){
            throw new IllegalStateException("This fragment must be instantiated using newInstance()");
        }

        sessionId = getArguments().getString(ARG_SESSION_ID);

        initUi();

        // The key request runs asynchronously after initUi, so the form is already usable while it
        // runs. Its response is saved in setResponse.
        if(!CreditCardHelper.isKeyValid(getActivity()))
            new SkyCashGetEncryptionKeyAsyncTask((PaymentsBaseActivity)getActivity(),
                     this,
                     REQUEST_GETENCRYPTIONKEY)
            .execute(sessionId);
    }

    private void initUi() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.payments_skycash_add_cc_subtitle);

        prepareDateSpinners();
        // Checking the box opens the regulations dialog. setAcceptResult then overwrites the box
        // with the user's choice, so it stays checked only on accept. Unchecking the box opens
        // nothing.
        regulationsCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(regulationsCb.isChecked()) {
                    AcceptDeclineDialog acceptDeclineDialog = AcceptDeclineDialog.newInstance(getString(R.string.skycash_regulation_url),
                            getString(R.string.profile_dialog_accept),
                            getString(R.string.profile_dialog_decline),
                            REQUEST_GETENCRYPTIONKEY);
                    acceptDeclineDialog.setAcceptListener(SkyCashAddCcFragment.this);
                    acceptDeclineDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "SkyCashRegulations");
                }
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCard();
            }
        });
    }

    private void submitCard() {
        boolean isValid = validateForm();
        if(!isValid) return;

        SkyCashAddCcTask addCcTask = new SkyCashAddCcTask((PaymentsBaseActivity)getActivity(), this, REQUEST_ADD_CARD);

        // The expiry month and year are sent as the displayed spinner strings built in
        // prepareDateSpinners.
        addCcTask.execute(
                //msisdn
                ((PaymentsBaseActivity)getActivity()).getMsisdnSkyCash(),
                //cardNumber
                cardNumberEt.getText().toString(),
                //expMonth
                monthSp.getSelectedItem().toString(),
                //expYear
                yearSp.getSelectedItem().toString(),
                //userCardNameLabel
                nameEt.getText().toString(),
                //sessionId
                sessionId,
                //pin
                pinEt.getText().toString()
        );
    }

    private void prepareDateSpinners() {
        // Month labels come from the months array resource. The selected label is what both
        // validation and submission use.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.months));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSp.setAdapter(adapter);

        List<String> years = new ArrayList<>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);

        // Offers 21 years starting with the current one; for a current year Y, the list runs from
        // Y to Y+20.
        for (int i = 0; i < 21; i++) {
            years.add("" + (thisYear + i));
        }

        ArrayAdapter<String> yearsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, years);
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSp.setAdapter(yearsAdapter);
    }

    private boolean validateForm() {

        // Clears the errors from a previous attempt, so only the fields that fail now stay marked.
        cardNumberEt.setError(null);
        nameEt.setError(null);
        pinEt.setError(null);
        regulationsCb.setError(null);
        expirationTv.setError(null);

        // Every check runs even after one fails, so all invalid fields are marked at once. isValid
        // &= false simply sets the flag to false.
        boolean isValid = true;

        if(!CreditCardHelper.validateCardNumber(cardNumberEt.getText().toString())) {
            cardNumberEt.setError(getString(R.string.skycash_error_wrong_cardnumber));
            isValid &= false;
        }

        // Trimmed, so a name made only of spaces counts as empty.
        String name = nameEt.getText().toString().trim();

        if(name.length() < 1){
            nameEt.setError(getString(R.string.skycash_error_empty_cardowner));
            isValid &= false;
        }

        if(!CreditCardHelper.validateCardExpires(yearSp.getSelectedItem().toString(), monthSp.getSelectedItem().toString())){
            expirationTv.setError(getString(R.string.skycash_error_wrong_card_expires));
            isValid &= false;
        }

        // The PIN rule is delegated to the host activity's validatePIN.
        if(!((PaymentsBaseActivity)getActivity()).validatePIN(pinEt.getText().toString(), true)){
            pinEt.setError(getString(R.string.error_invalid_pin));
            isValid &= false;
        }

        // Consent is required. The box reflects the last dialog result passed to setAcceptResult.
        if(!regulationsCb.isChecked()) {
            regulationsCb.setError(getString(R.string.error_accept_consent));
            isValid &= false;
        }

        return isValid;
    }

    @Override
    public void setAcceptResult(boolean result, int requestCode) {
        // The dialog result overrides the checkbox: declining unchecks it, and validateForm then
        // blocks submission.
        regulationsCb.setChecked(result);
    }

    @Override
    public void setResponse(JSONObject jsonResponse, int requestCode) {

        // Results can arrive after the fragment is detached. Without an activity the Toasts and
        // helper calls below have no context, so the response is dropped.
        if(getActivity() == null) return;

        Log.i("aaa",""+requestCode+" / "+jsonResponse);

        try {
            // Any response that contains errorMessage is handled as an error, whichever request it
            // answers.
            if (jsonResponse.has("errorMessage")) {

                handleError(jsonResponse);

            } else switch (requestCode) {
                case REQUEST_GETENCRYPTIONKEY:
                    // The whole JSON response is stored as text, not only the key field.
                    if (jsonResponse.has("publicKey")) {
                        CreditCardHelper.storeKey(getActivity(), jsonResponse.toString());
                    }
                    break;
                case REQUEST_ADD_CARD:
                    // The comparison ignores case, so "OK" and "ok" also succeed. A missing
                    // "result" makes getString throw, which ends in the generic add-card error
                    // Toast below.
                    if ("Ok".equalsIgnoreCase(jsonResponse.getString("result"))) {
                        finalizeCardAddition();
                    } else {
                        handleError(jsonResponse);
                    }
                    break;

            }
        } catch (JSONException e) {
            Toast.makeText(getActivity(), R.string.error_other_card_add, Toast.LENGTH_LONG).show();
        }

    }

    private void finalizeCardAddition(){
        // The host is cast to SkycashActivity here, so only that activity can complete a
        // successful addition.
        Toast.makeText(getActivity(), R.string.payments_add_cc_success, Toast.LENGTH_LONG).show();
        ((SkycashActivity)getActivity()).goToSettings();
    }

    /**
     * An errorMessage equal to NOT_AUTHORIZED_MSG, compared without regard to case, is shown as a
     * wrong PIN on the field and in a Toast. Otherwise the server's displayMessage is shown if
     * present, and the generic add-card error if not.
     */
    private void handleError(JSONObject jsonResponse) throws JSONException {
        if("NOT_AUTHORIZED_MSG".equalsIgnoreCase(jsonResponse.optString("errorMessage"))) {
            pinEt.setError(getString(R.string.error_invalid_pin));
            Toast.makeText(getActivity(), R.string.error_invalid_pin, Toast.LENGTH_LONG).show();
        } else if(jsonResponse.has("displayMessage")) {
            Toast.makeText(getActivity(), jsonResponse.getString("displayMessage"), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.error_other_card_add, Toast.LENGTH_LONG).show();
        }
    }
}
