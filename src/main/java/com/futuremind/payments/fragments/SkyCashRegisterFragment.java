/*
 * Runs a three-step account registration. Step 1 tests the phone number, step 2 runs the login
 * task with the password, and step 3 creates the account from name, email and PIN, using the
 * session from step 2. currentStep decides which fields beginStep shows, what validate checks and
 * which task finishStep starts. The fragment is the listener for all three tasks, and each
 * successful reply to setResponse moves one step forward until step 3 calls finalizeRegistration.
 * currentStep and sessionId are kept across recreation through the saved-state bundle. An error
 * reply can reveal a captcha, whose answer the next finishStep sends as an extra argument.
 */
package com.futuremind.payments.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.PaymentsBaseActivity;
import com.futuremind.payments.activities.SkycashActivity;
import com.futuremind.payments.skycashtasks.SkyCashCreateAccountAsyncTask;
import com.futuremind.payments.skycashtasks.SkyCashLoginAsyncTask;
import com.futuremind.payments.skycashtasks.SkyCashPhoneNumberTestAsyncTask;
import com.futuremind.payments.skycashtasks.SkyCashResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyvarix.common.fragment.AcceptDeclineDialog;

public class SkyCashRegisterFragment extends Fragment implements SkyCashResponseListener, AcceptDeclineDialog.AcceptListener {

    /**
     * The step values are compared with < and > when moving forward and back, so they must stay
     * consecutive and in order.
     */
    private static final int STEP1 = 1;
    private static final int STEP2 = 2;
    private static final int STEP3 = 3;

    /**
     * Passed to each task and echoed back, but setResponse chooses what to do from currentStep,
     * not from these codes.
     */
    private static final int REQUEST_TEST_ACCOUNT = 1;
    private static final int REQUEST_LOGIN = 2;
    private static final int REQUEST_CREATE_ACCOUNT = 3;

    private ImageView registrationStepIv;
    private TextView phoneNumberTv;
    private View smsInfoTv;
    private TextView passwordTv;
    private View captchaContainer;
    private TextView captchaTv;
    private ImageView captchaIv;
    private TextView nameTv;
    private TextView emailTv;
    private TextView pinTv;
    private TextView pinRepeatTv;
    private CheckBox regulationsCb;
    private View loginBtn;
    private View submitBtn;

    /**
     * Stays within STEP1 to STEP3, because it is raised only below STEP3 and lowered only above
     * STEP1.
     */
    private int currentStep = STEP1;
    /**
     * Replaced by the sessionId of each successful reply, sent to the create-account task in step
     * 3, and handed to onUserLoggedIn at the end.
     */
    private String sessionId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_skycash_register, null);
        phoneNumberTv = (TextView) mainView.findViewById(R.id.phone_number);
        smsInfoTv = mainView.findViewById(R.id.sms_info);
        captchaContainer = mainView.findViewById(R.id.captcha_container);
        passwordTv = (TextView) mainView.findViewById(R.id.pass);
        captchaTv = (TextView) mainView.findViewById(R.id.captcha_text);
        captchaIv = (ImageView) mainView.findViewById(R.id.captcha_image);
        nameTv = (TextView) mainView.findViewById(R.id.name);
        emailTv = (TextView) mainView.findViewById(R.id.email);
        pinTv = (TextView) mainView.findViewById(R.id.pin);
        pinRepeatTv = (TextView) mainView.findViewById(R.id.pin_repeat);
        regulationsCb = (CheckBox) mainView.findViewById(R.id.regulations_checkbox);
        registrationStepIv = (ImageView) mainView.findViewById(R.id.registration_step);
        loginBtn = mainView.findViewById(R.id.login);
        submitBtn = mainView.findViewById(R.id.submit);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoring before initUi makes beginStep rebuild the form for the saved step rather than
        // for step 1.
        if (savedInstanceState != null) {
            currentStep = savedInstanceState.getInt("currentStep");
            sessionId = savedInstanceState.getString("sessionId");
        }

        initUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentStep", currentStep);
        outState.putString("sessionId", sessionId);
    }

    private void initUi() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.payments_skycash_register_subtitle);
        // Checking the box opens the terms dialog with STEP1 as its request code, and unchecking
        // opens nothing. setAcceptResult then sets the box from the user's choice, so declining
        // unchecks it again.
        regulationsCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (regulationsCb.isChecked()) {
                    final AcceptDeclineDialog acceptDialog = AcceptDeclineDialog.newInstance(SkyCashRegisterFragment.this.getString(R.string.skycash_regulation_url), SkyCashRegisterFragment.this.getString(R.string.profile_dialog_accept),
                            SkyCashRegisterFragment.this.getString(R.string.profile_dialog_decline), STEP1);
                    acceptDialog.setAcceptListener(SkyCashRegisterFragment.this);
                    acceptDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "SkyCashRegulations");
                }
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SkycashActivity) getActivity()).goToLogin(true);
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button and the next menu item follow the same validate-then-finishStep
                // path.
                if (validate()) {
                    finishStep(currentStep);
                }
            }
        });

        beginStep(currentStep);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            if (validate()) {
                finishStep(currentStep);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // Goes back one step, but never below STEP1.
            if (currentStep > STEP1) {
                currentStep--;
                beginStep(currentStep);
            }
        }
        // The superclass result is returned even when the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    private void finishStep(int step) {
        switch (step) {
            case STEP1:
                // The captcha answer is added as a second argument only when one was typed, so the
                // task gets either one argument or two.
                if (captchaTv.getText().length() > 0) {
                    new SkyCashPhoneNumberTestAsyncTask((PaymentsBaseActivity) getActivity(), SkyCashRegisterFragment.this, REQUEST_TEST_ACCOUNT).execute(phoneNumberTv.getText().toString(), captchaTv.getText().toString());
                } else {
                    new SkyCashPhoneNumberTestAsyncTask((PaymentsBaseActivity) getActivity(), SkyCashRegisterFragment.this, REQUEST_TEST_ACCOUNT).execute(phoneNumberTv.getText().toString());
                }
                break;
            case STEP2:
                if (captchaTv.getText().length() > 0) {
                    // Arguments go in the order phone, password, current time in milliseconds,
                    // then the captcha answer if one was typed.
                    new SkyCashLoginAsyncTask((PaymentsBaseActivity) getActivity(), this, REQUEST_LOGIN, true).execute(phoneNumberTv.getText().toString(), passwordTv.getText().toString(), String.valueOf(System.currentTimeMillis()), captchaTv.getText().toString());
                } else {
                    new SkyCashLoginAsyncTask((PaymentsBaseActivity) getActivity(), this, REQUEST_LOGIN, true).execute(phoneNumberTv.getText().toString(), passwordTv.getText().toString(), String.valueOf(System.currentTimeMillis()));
                }
                break;
            case STEP3:
                // Uses the sessionId from the step-2 reply, or from the saved state after
                // recreation.
                new SkyCashCreateAccountAsyncTask((PaymentsBaseActivity) getActivity(), this, REQUEST_CREATE_ACCOUNT).execute(sessionId, nameTv.getText().toString(), emailTv.getText().toString(), pinTv.getText().toString());
                break;
        }
        // After any task starts, the captcha is hidden and cleared, so an answer is sent with one
        // request only. A new CAPTCHA_REQUIRED_MSG reply shows it again.
        captchaContainer.setVisibility(View.GONE);
        captchaTv.setText(null);
    }

    private boolean validate() {
        // Errors are cleared on every field, including fields hidden in the current step, so no
        // stale marker remains after going back.
        phoneNumberTv.setError(null);
        passwordTv.setError(null);
        nameTv.setError(null);
        emailTv.setError(null);
        pinTv.setError(null);
        pinRepeatTv.setError(null);
        regulationsCb.setError(null);

        boolean valid = true;

        switch (currentStep) {
            case STEP1:
                // The number must have exactly 9 characters: "123456789" passes, while
                // "48123456789" fails.
                if (phoneNumberTv.getText().length() != 9) {
                    phoneNumberTv.setError(getString(R.string.error_wrong_phone_number));
                    valid = false;
                }
                break;
            case STEP2:
                if (passwordTv.getText().length() < 1) {
                    passwordTv.setError(getString(R.string.error_empty_field));
                    valid = false;
                }
                break;
            case STEP3:
                if (nameTv.getText().length() < 1) {
                    nameTv.setError(getString(R.string.error_empty_field));
                    valid = false;
                }

                if (!Patterns.EMAIL_ADDRESS.matcher(emailTv.getText()).matches()) {
                    emailTv.setError(getString(R.string.error_invalid_email));
                    valid = false;
                }

                // The PIN rule comes from the activity and is called with false here.
                if (!((PaymentsBaseActivity) getActivity()).validatePIN(pinTv.getText().toString(), false)) {
                    pinTv.setError(getString(R.string.error_easy_pin));
                    valid = false;
                }

                if (!pinRepeatTv.getText().toString().equals(pinTv.getText().toString())) {
                    pinRepeatTv.setError(getString(R.string.error_pin_not_the_same));
                    valid = false;
                }

                // Every step-3 check runs without returning early, so all failing fields are
                // marked at once.
                if (!regulationsCb.isChecked()) {
                    regulationsCb.setError(getString(R.string.error_accept_consent));
                    valid = false;
                }
                break;
        }
        return valid;
    }

    private void beginStep(int step) {
        switch (step) {
            case STEP1:
                // The phone field is enabled again here so it can be edited after going back from
                // a later step.
                phoneNumberTv.setEnabled(true);
                smsInfoTv.setVisibility(View.GONE);
                passwordTv.setVisibility(View.GONE);
                nameTv.setVisibility(View.GONE);
                emailTv.setVisibility(View.GONE);
                pinTv.setVisibility(View.GONE);
                pinRepeatTv.setVisibility(View.GONE);
                regulationsCb.setVisibility(View.GONE);
                registrationStepIv.setImageResource(R.drawable.ic_sc_register_step1);
                break;
            case STEP2:
                // The phone field is locked in steps 2 and 3 because their requests reuse its
                // text.
                phoneNumberTv.setEnabled(false);
                smsInfoTv.setVisibility(View.VISIBLE);
                passwordTv.setVisibility(View.VISIBLE);
                captchaContainer.setVisibility(View.GONE);
                nameTv.setVisibility(View.GONE);
                emailTv.setVisibility(View.GONE);
                pinTv.setVisibility(View.GONE);
                pinRepeatTv.setVisibility(View.GONE);
                regulationsCb.setVisibility(View.GONE);
                registrationStepIv.setImageResource(R.drawable.ic_sc_register_step2);
                break;
            case STEP3:
                phoneNumberTv.setEnabled(false);
                smsInfoTv.setVisibility(View.GONE);
                passwordTv.setVisibility(View.GONE);
                captchaContainer.setVisibility(View.GONE);
                nameTv.setVisibility(View.VISIBLE);
                emailTv.setVisibility(View.VISIBLE);
                pinTv.setVisibility(View.VISIBLE);
                pinRepeatTv.setVisibility(View.VISIBLE);
                regulationsCb.setVisibility(View.VISIBLE);
                registrationStepIv.setImageResource(R.drawable.ic_sc_register_step3);
                break;
        }
    }

    //SKY CASH ASYNC TASKS
    @Override
    public void setResponse(JSONObject json, int requestCode) {
        try {
            // An error reply leaves currentStep as it is, so the user retries the same step.
            if (json.has("errorMessage")) {
                handleError(json);
            } else {
                // With a null fallback, a reply without sessionId clears the stored value; a
                // step-3 reply without it would then pass null to onUserLoggedIn.
                sessionId = json.optString("sessionId", null);
                // Steps 1 and 2 move forward and redraw the form; only a success in step 3
                // finishes the registration.
                if (currentStep < STEP3) {
                    currentStep++;
                    beginStep(currentStep);
                } else {
                    finalizeRegistration();
                }
            }
        } catch (JSONException e) {
            // A JSONException, such as missing errorParameters, is only logged, and the form stays
            // as it was.
            e.printStackTrace();
        }
    }

    private void finalizeRegistration() {
        // The reply can arrive after the fragment has left its activity, and in that case nothing
        // is shown.
        if (getActivity() == null) return;
        // The password field is hidden in step 3 but still holds the text typed in step 2, which
        // goes to onUserLoggedIn.
        Toast.makeText(getActivity(), R.string.sc_registration_success, Toast.LENGTH_LONG).show();
        ((SkycashActivity) getActivity()).onUserLoggedIn(sessionId, phoneNumberTv.getText().toString(), passwordTv.getText().toString());
    }

    private void handleError(JSONObject json) throws JSONException {
        // errorParameters must hold at least two entries, and index 0 is read as a Base64 image
        // without line wraps. A missing entry throws to the catch in setResponse.
        if ("CAPTCHA_REQUIRED_MSG".equals(json.getString("errorMessage"))) {
            captchaContainer.setVisibility(View.VISIBLE);

            JSONArray errorParameters = json.getJSONArray("errorParameters");
            String image = errorParameters.getString(0);
            String hash = errorParameters.getString(1);

            byte[] decodedString = Base64.decode(image, Base64.NO_WRAP);
            // decodeByteArray returns null for bytes it cannot decode, and setImageBitmap then
            // shows no image.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            captchaIv.setImageBitmap(decodedByte);
        } else if ("ACCOUNT_ALREADY_OWNED_MSG".equals(json.getString("errorMessage"))) {
            // An existing account leads to a toast and then to the login screen.
            Toast.makeText(getActivity(), R.string.error_account_exists, Toast.LENGTH_LONG).show();
            ((SkycashActivity) getActivity()).goToLogin(true);
        } else if ("NOT_AUTHORIZED_MSG".equals(json.getString("errorMessage"))) {
            // A rejected password is marked on the password field, and the form stays on step 2.
            passwordTv.setError(getString(R.string.error_wrong_password));
        } else {
            Toast.makeText(getActivity(), R.string.error_registering, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setAcceptResult(boolean accepted, int requestCode) {
        // The checkbox takes the dialog's result, so only acceptance leaves it checked.
        regulationsCb.setChecked(accepted);
    }
}
