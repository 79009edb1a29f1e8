/*
 * Shows a phone number and password form, fills the number in from the hosting SkycashActivity,
 * and on submit checks that both fields are filled before running SkyCashLoginAsyncTask. The task
 * gets the two values and the current time in milliseconds, and replies through an anonymous
 * SkyCashResponseListener. A JSON reply holding sessionId is passed, with the typed credentials,
 * to the activity's onUserLoggedIn, while a reply holding errorMessage becomes a toast. Views are
 * bound in onCreateView and listeners are attached in onActivityCreated, so initUi runs only after
 * the views exist and the activity is attached.
 */
package com.futuremind.payments.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.PaymentsBaseActivity;
import com.futuremind.payments.activities.SkycashActivity;
import com.futuremind.payments.skycashtasks.SkyCashLoginAsyncTask;
import com.futuremind.payments.skycashtasks.SkyCashResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyCashLoginFragment extends Fragment {

    private TextView phoneNumberEt;
    private TextView passwordEt;
    private View registerBtn;
    private View submitBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters from the XML are not
        // applied against the container.
        View mainView = inflater.inflate(R.layout.fragment_skycash_login, null);
        phoneNumberEt = (TextView) mainView.findViewById(R.id.phone_number);
        passwordEt = (TextView) mainView.findViewById(R.id.password);
        registerBtn = mainView.findViewById(R.id.register);
        submitBtn = mainView.findViewById(R.id.submit);

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUi();
    }

    private void initUi() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.payments_skycash_login_subtitle);

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SkycashActivity)getActivity()).goToRegister();
            }
        });

        // The phone field is only a starting value, because the submit handler reads whatever text
        // the field holds at click time.
        phoneNumberEt.setText(((SkycashActivity) getActivity()).getMsisdnSkyCash());
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(phoneNumberEt.getText().toString(), passwordEt.getText().toString());
            }
        });
    }

    private void login(final String login, final String pass) {
        // A failed check leaves the error markers on the fields and sends no request.
        if(!validateForm()) return;

        SkyCashResponseListener responseListener = new SkyCashResponseListener() {
            @Override
            public void setResponse(JSONObject json, int requestCode) {
                try {
                    // isSuccessfulResponse may already have shown an error toast, so a false
                    // result needs no further handling here.
                    if (isSuccessfulResponse(json)) {
                        Toast.makeText(getActivity(), R.string.sc_login_success, Toast.LENGTH_LONG).show();
                        ((SkycashActivity)getActivity()).onUserLoggedIn(json.getString("sessionId"), login, pass);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply with a missing key or a value of the wrong type ends up here and
                    // gets the generic error toast.
                    handleError(null);
                }
            }
        };

        // Request code 1 is echoed back to setResponse, which ignores it. The third argument is
        // the current time in milliseconds, sent as a string.
        new SkyCashLoginAsyncTask((PaymentsBaseActivity)getActivity(), responseListener, 1, true).execute(login, pass, String.valueOf(System.currentTimeMillis()));
    }

    private boolean validateForm() {
        // Old errors are cleared first so that markers from an earlier attempt do not stay once a
        // field is filled.
        phoneNumberEt.setError(null);
        passwordEt.setError(null);

        boolean valid = true;

        // Both checks run without returning early, so an empty number and an empty password are
        // flagged together.
        if(phoneNumberEt.getText().length() < 1) {
            phoneNumberEt.setError(getString(R.string.payments_error_empty_field));
            valid = false;
        }

        if(passwordEt.getText().length() < 1) {
            passwordEt.setError(getString(R.string.payments_error_empty_field));
            valid = false;
        }

        return valid;
    }

    private boolean isSuccessfulResponse(JSONObject json) throws JSONException {
        // errorMessage is checked first, so a reply holding both keys counts as a failure. A reply
        // holding neither key returns false and shows no toast.
        if(json.has("errorMessage")) {
            handleError(json.getString("errorMessage"));
            return false;
        } else {
            return (json.has("sessionId"));
        }
    }

    private void handleError(String error) {
        // Only NOT_AUTHORIZED_MSG gets its own text; a null message and any other message share
        // the generic one.
        if(error == null) {
            Toast.makeText(getActivity(), R.string.payments_error_other, Toast.LENGTH_LONG).show();
        } else if("NOT_AUTHORIZED_MSG".equals(error)) {
            Toast.makeText(getActivity(), R.string.payments_error_not_authorized, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.payments_error_other, Toast.LENGTH_LONG).show();
        }
    }
}
