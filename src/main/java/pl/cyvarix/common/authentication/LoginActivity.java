/*
 * Screen that signs the user in, or offers sign-out when an account of the app's type already
 * exists. A login runs as a chain of requests through the inherited contentManager: attemptLogin
 * validates and sends AuthRequest, LoginCallback stores the account and fetches the client
 * profile, then checkConsents loads agreements and either closes the screen or opens
 * RodoConsentActivity, whose result comes back through onActivityResult. The login request is
 * keyed by "login_cache_key" so onStart can reattach a callback after recreation. loginDataIntent,
 * built on success, carries the account data and is the result returned to the caller.
 */
package pl.cyvarix.common.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.R;
import pl.cyvarix.common.activity.ActionWebviewActivity;
import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.activity.RodoConsentActivity;
import pl.cyvarix.common.authentication.rest.entities.CyvarixIdModel;
import pl.cyvarix.common.authentication.rest.entities.UserConsent;
import pl.cyvarix.common.authentication.rest.requests.AgreementsRequest;
import pl.cyvarix.common.authentication.rest.requests.AuthRequest;
import pl.cyvarix.common.authentication.rest.requests.ClientProfileRequest;
import pl.cyvarix.common.authentication.rest.requests.ConsentsRequest;
import pl.cyvarix.common.authentication.rest.requests.CyvarixIdRequest;
import pl.cyvarix.common.authentication.rest.responses.AgreementsResponse;
import pl.cyvarix.common.authentication.rest.responses.AuthResponse;
import pl.cyvarix.common.authentication.rest.responses.ClientProfileResponse;
import pl.cyvarix.common.authentication.rest.responses.UserAgreement;
import pl.cyvarix.common.utils.AppSettingsHelper;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.ValidationHelper;

public class LoginActivity extends CommonBaseActivity {


    /**
     * Intent extra holding the Activity class to open after a successful login; without it the
     * screen just finishes.
     */
    public static final String GO_TO_AFTER_LOGIN = "go_to_after_login";
    /**
     * Intent extra with the Activity class to open instead when profileHelper reports incomplete
     * buyer data.
     */
    public static final String GO_AFTER_LOGIN_WHEN_UNCOMPLETE_BUYERS_DATA = "go_to_after_login_when_uncomplete_buyers_data";

    /**
     * Boolean extra set to true on the intent for the incomplete-buyer-data screen.
     */
    public static final String ARG_COMPLETE_DATA = "complete_data";

    private static final String SS_PASS_VISIBILITY = "saved_state_pass_visibility";
    /**
     * Request code passed to startActivityForResult for RodoConsentActivity and matched in
     * onActivityResult.
     */
    private static final int RODO_CONSENT_RESULT_CODE = 12345;
    // UI references.
    private Class<Activity> goToAfterLogin;
    private Class<Activity> goAfterLoginWhenUncompleteBuyersData;
    private TextView tagline;
    private EditText loginEt;
    private EditText passEt;
    private Button loginBtn;
    private TextView remindPasswordTv;
    private TextView registerTv;
    private ImageButton togglePassVisibilityBtn;
    private ProgressBar progressView;
    /**
     * Whether the password is shown in plain text; saved and restored across recreation under
     * SS_PASS_VISIBILITY.
     */
    private boolean passVisible = false;

    public static final int LOGGED_IN_REQUEST = 101;

    private AppSettingsHelper appSettingsHelper;
    private ProfileHelper profileHelper;
    /**
     * Account name, token and password from a successful login; read by finishLogin and later
     * returned as the activity result in closeActivity.
     */
    private Intent loginDataIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Restored before setPasswordVisibility below so a recreated screen keeps the chosen
        // visibility.
        if(savedInstanceState != null){
            passVisible = savedInstanceState.getBoolean(SS_PASS_VISIBILITY);
        }
        if (getIntent() != null) {
            // The extras are read as Class objects; an absent extra leaves the field null.
            goToAfterLogin = (Class<Activity>) getIntent().getSerializableExtra(GO_TO_AFTER_LOGIN);
            goAfterLoginWhenUncompleteBuyersData = (Class<Activity>) getIntent().getSerializableExtra(
                    GO_AFTER_LOGIN_WHEN_UNCOMPLETE_BUYERS_DATA);
        }

        tagline = (TextView) findViewById(R.id.tagline);
        loginEt = (EditText) findViewById(R.id.act_login_login);
        passEt = (EditText) findViewById(R.id.act_login_password);
        loginBtn = (Button) findViewById(R.id.login_btn);
        registerTv = (TextView) findViewById(R.id.register_button_2);
        togglePassVisibilityBtn = (ImageButton) findViewById(R.id.toggle_pass_visibility);
        progressView = (ProgressBar) findViewById(R.id.login_progress);
        remindPasswordTv = (TextView) findViewById(R.id.remind_password_tv);

        // The same activity serves both states, chosen by whether an account of the type is
        // present.
        if (AccountUtils.getAccount(this) == null) {
            showLoginUi();
        } else {
            showLogoutUi();
        }

        setPasswordVisibility(passVisible);

        CommonUtils.underlineText(registerTv);
        CommonUtils.underlineText(remindPasswordTv);

        // Registration and the password reminder are both handled by ActionWebviewActivity with
        // the matching action.
        registerTv.setOnClickListener(v -> ActionWebviewActivity.startActivity(this, ActionWebviewActivity.WebviewAction.REGISTER));

        remindPasswordTv.setOnClickListener(v -> ActionWebviewActivity.startActivity(this, ActionWebviewActivity.WebviewAction.REMIND_PASSWORD));

        // Both helpers are set only here at the end; the handlers that use them run only after
        // onCreate returns.
        appSettingsHelper = new AppSettingsHelper(this);
        profileHelper = ProfileHelper.getInstance(this);
    }


    private void setPasswordVisibility(boolean visible){

        passEt.setInputType(visible
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The icon shows what a tap would do: hide when the password is visible, show when hidden.
        togglePassVisibilityBtn.setImageResource(visible ? R.drawable.ic_hide_password : R.drawable.ic_show_password);
        // setInputType resets the cursor, so it is moved back to the end of the typed password.
        passEt.setSelection(passEt.getText().toString().length());

        if(Build.VERSION.SDK_INT >= 16){
            // restore the default font after changing the input type
            passEt.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Also used as the logout callback, so it restores field visibility and button text and
     * re-registers each listener it needs.
     */
    private void showLoginUi(){
        tagline.setText(Html.fromHtml(getString(R.string.login_activity_tagline)));
        passEt.setVisibility(View.VISIBLE);
        loginEt.setVisibility(View.VISIBLE);

        loginBtn.setText(R.string.login_activity_login_btn_text);

        passEt.setOnEditorActionListener((textView, id, keyEvent) -> {
            // Starts login for the custom R.id.login IME action or a plain Enter key (IME_NULL);
            // other actions fall through to default handling.
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                attemptLogin();
                return true;
            }
            return false;
        });

        loginBtn.setOnClickListener(view -> attemptLogin());

        togglePassVisibilityBtn.setOnClickListener(v -> {
            passVisible = !passVisible;
            setPasswordVisibility(passVisible);
        });
    }

    /**
     * Hides the fields and repurposes the main button to log out; the login text and listener
     * return through showLoginUi once removal completes.
     */
    private void showLogoutUi(){
        tagline.setText(Html.fromHtml(getString(R.string.logout_activity_info_text)));
        passEt.setVisibility(View.GONE);
        loginEt.setVisibility(View.GONE);
        loginBtn.setText(R.string.login_activity_logout_btn_text);
        loginBtn.setOnClickListener(view -> logout());
    }

    /**
     * Clears the stored profile before removing the account. The UI switches back only when
     * AccountManager reports the removal, while the marketing push flag is updated at once from
     * the profile state left after removeProfile.
     */
    private void logout(){
        profileHelper.removeProfile();
        AccountUtils.performLogout(this, contentManager, future -> showLoginUi());
        setMarketingPushAccordingToConsent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reattaches listeners to requests still running under these cache keys, such as a login
        // sent before rotation, so its result still reaches a LoginCallback; the agreements
        // request gets a null listener.
        contentManager.addListenerIfPending(AuthResponse.class, "login_cache_key", new LoginCallback());
        contentManager.addListenerIfPending(AgreementsResponse.class, "agreement_cache_key", null);
        // Reports a screen view to Google Analytics each time the screen starts.
        Tracker tracker = ((CyvarixApp) getApplication()).getTracker();
        tracker.setScreenName(getString(R.string.activity_efaktury_log_in));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void attemptLogin() {
        loginEt.setError(null);
        passEt.setError(null);

        // The login is trimmed but the password is sent exactly as typed.
        String email = loginEt.getText().toString().trim();
        String password = passEt.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Password is checked first and login second, so when both fail focus goes to the login
        // field: an empty login and empty password set both errors and focus loginEt.
        if (TextUtils.isEmpty(password)) {
            passEt.setError(getString(R.string.error_invalid_password));
            focusView = passEt;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            loginEt.setError(getString(R.string.error_field_required));
            focusView = loginEt;
            cancel = true;
        } else if (!isEmailValid(email)) {
            loginEt.setError(getString(R.string.error_invalid_email_or_enveloid));
            focusView = loginEt;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {

            // Locks the form and shows progress until a failure path calls resetUiAfterError.
            progressView.setVisibility(View.VISIBLE);
            loginBtn.setEnabled(false);
            loginEt.setEnabled(false);
            passEt.setEnabled(false);
            loginBtn.setTextColor(getResources().getColor(R.color.unenabled_btn_text_color));
            loginBtn.setText(getString(R.string.login_activity_btn_text_loading));

            // The stored profile is cleared before the request is sent, whatever its outcome.
            profileHelper.removeProfile();

            // The cache key matches the one onStart uses to reattach LoginCallback.
            contentManager.execute(
                    new AuthRequest(this, email, password),
                    "login_cache_key",
                    -1L,
                    new LoginCallback());

        }
    }


    /**
     * Handles the result of the login request.
     */
    private class LoginCallback implements PendingRequestListener<AuthResponse> {

        /**
         * Cancelled requests return without touching the UI.
         */
        @Override
        public void onRequestFailure(SpiceException e) {
            if(e instanceof  RequestCancelledException) return;

            resetUiAfterError();

            Throwable reason = e;
            String message = getString(R.string.login_error_dialog_message_unknown);
            // HTTP errors map 401, 403 and 404 to specific messages and any other status keeps the
            // unknown-error text. Other failures show the cause's message, or the exception's own
            // when it has no cause, except that NoNetworkException shows the no-connection text.
            if (e.getCause() instanceof HttpStatusCodeException) {
                HttpStatusCodeException cause = (HttpStatusCodeException) e.getCause();
                if (cause.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                    message = getString(R.string.login_error_dialog_message_unauthorized);
                }else if (cause.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
                    message = getString(R.string.login_error_dialog_message_not_found);
                }else if (cause.getStatusCode().equals(HttpStatus.FORBIDDEN)){
                    message = getString(R.string.login_error_dialog_message_forbidden);
                }
            } else {
                if (e.getCause() != null) reason = e.getCause();
                message = reason.getMessage();

                if(reason instanceof NoNetworkException){
                    message = getString(R.string.no_internet_connection);
                }
            }

            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(AuthResponse result) {
            // Success needs a non-null result with a token; a result without a token is told apart
            // only by its code.
            if (result != null) {

                if (result.getToken() != null) {

                    CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(), getString(R.string.ga_event_category_log_in),getString(R.string.ga_event_aciton_log_in), "");

                    // Kept in a field because closeActivity later returns it as the activity
                    // result.
                    loginDataIntent = new Intent();
                    loginDataIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, result.email);
                    loginDataIntent.putExtra(AccountManager.KEY_AUTHTOKEN, result.getToken());
                    // The password comes from the response and is stored with the account in
                    // finishLogin.
                    loginDataIntent.putExtra("account_pass", result.password);

                    // The account is added before the profile request, so a profile failure
                    // finishes the screen with the user already logged in and without the
                    // RESULT_OK that closeActivity would set.
                    finishLogin(loginDataIntent);

                    profileHelper.backupNotLoggedUserProfile();

                    contentManager.execute(
                            new ClientProfileRequest(LoginActivity.this),
                            "customer_data_cache_key",
                            -1L,
                            new RequestListener<ClientProfileResponse>() {
                                @Override
                                public void onRequestFailure(SpiceException spiceException) {
                                    finish();
                                }

                                @Override
                                public void onRequestSuccess(ClientProfileResponse clientProfileResponse) {

                                    checkConsents();
                                }
                            }
                    );

                } else if(result.code.equals("49")){

                    String message = getString(R.string.login_error_dialog_message_unauthorized);
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                    resetUiAfterError();

                } else {
                    String message = getString(R.string.login_error_dialog_message_unknown);
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                    resetUiAfterError();
                }

            } else {
                String message = getString(R.string.login_error_dialog_message_unknown);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                resetUiAfterError();
            }
        }

        @Override
        public void onRequestNotFound() {
            // Nothing was pending to reattach to; only logged.
            Log.i("aaa", "request not found");
        }
    }

    private boolean isEmailValid(String email) {
        return ValidationHelper.validateEmail(email);
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

    /**
     * Decides whether the required GDPR consents are already accepted; a failed agreements request
     * logs the user out again.
     */
    private void checkConsents() {

        getContentManager().execute(new AgreementsRequest(this), "agreement_cache_key", -1L, new RequestListener<AgreementsResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // logout clears the profile and removes the account just added, and
                // resetUiAfterError unlocks the form for another try.
                logout();
                resetUiAfterError();
            }

            @Override
            public void onRequestSuccess(AgreementsResponse agreementsResponse) {

                // Each matching entry overwrites the previous one, so with duplicate agreement ids
                // the last wins; the business consent is only looked for when the customer type is
                // business.
                profileHelper = ProfileHelper.getInstance(LoginActivity.this);
                UserAgreement rodo = null;
                UserAgreement businessRodo = null;
                for (int i = 0; i < agreementsResponse.userAgreement.size(); i++) {
                    if (agreementsResponse.userAgreement.get(i).agreementId.equals(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT)) {
                        rodo = agreementsResponse.userAgreement.get(i);
                    }
                    if (profileHelper.getCustomerType().equals(ProfileConstants.AccountType.BUSINESS) && agreementsResponse.userAgreement.get(i).agreementId.equals(ProfileConstants.Agreement.GDPR_BUSINESS_DATA_CONSENT)) {
                        businessRodo = agreementsResponse.userAgreement.get(i);
                    }
                }
                // Business customers need both the personal and the business data consent
                // accepted, others only the personal one; for example a business customer with
                // personal true and business false is sent to RodoConsentActivity.
                if (profileHelper.getCustomerType().equals(ProfileConstants.AccountType.BUSINESS)) {
                    if (rodo != null && rodo.agreementStatus && businessRodo != null && businessRodo.agreementStatus) {
                        closeActivity();
                    } else {
                        Intent intent = new Intent(LoginActivity.this, RodoConsentActivity.class);
                        startActivityForResult(intent, RODO_CONSENT_RESULT_CODE);
                    }
                } else {
                    if (rodo != null && rodo.agreementStatus) {
                        closeActivity();
                    } else {
                        Intent intent = new Intent(LoginActivity.this, RodoConsentActivity.class);
                        startActivityForResult(intent, RODO_CONSENT_RESULT_CODE);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK completes the login, RESULT_CANCELED undoes it by logging out, and any other
        // result code leaves the screen as it is.
        if (requestCode == RODO_CONSENT_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                closeActivity();
            }
            if (resultCode == RESULT_CANCELED) {
                logout();
                resetUiAfterError();
                Toast.makeText(LoginActivity.this, R.string.rodo_consent_not_checked_toast, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the cyvarix id only while an account exists; no listener is attached.
     */
    private void logCyvarixId() {
        if (AccountUtils.isLogged(this)) {
            CyvarixIdModel cyvarixIdModel = new CyvarixIdModel(ProfileHelper.getInstance(LoginActivity.this).getCyvarixId());
            getContentManager().execute(new CyvarixIdRequest(this, cyvarixIdModel), null);
        }
    }

    /**
     * Reports the four consent flags from the profile plus two entries always sent as accepted; no
     * listener is attached, so the outcome is not checked.
     */
    private void logAllConsentInApi(){
        List<UserConsent> values = new ArrayList<>();

        ProfileHelper profile = ProfileHelper.getInstance(LoginActivity.this);
        values.add(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT, profile.isRodoConsentAccepted()));
        values.add(new UserConsent(ProfileConstants.Agreement.GDPR_BUSINESS_DATA_CONSENT, profile.isRodoBusinessConsentAccepted()));
        values.add(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT, profile.isMarketingProcessingAccepted()));
        values.add(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_DIRECT_MARKETING_CONSENT, profile.isDirectMarketingConsentAccepted()));
        values.add(new UserConsent(ProfileConstants.Agreement.GENERAL_TERMS_ACCEPTANCE_DATE, true));
        values.add(new UserConsent(ProfileConstants.Agreement.CONSUMER_INFO_ACCEPTANCE, true));

        getContentManager().execute(new ConsentsRequest(this, values), null);
    }

    /**
     * Order matters: the result is set before finish(), and consents and the cyvarix id are
     * reported before leaving. With incomplete buyer data and a completion screen given, that
     * screen opens with ARG_COMPLETE_DATA set instead of the normal target. Without
     * GO_TO_AFTER_LOGIN the activity only finishes.
     */
    private void closeActivity() {
        logAllConsentInApi();
        logCyvarixId();

        setResult(Activity.RESULT_OK, loginDataIntent);

        setMarketingPushAccordingToConsent();

        if (goToAfterLogin != null) {
            // The completion screen is used only when a normal target and a completion screen were
            // both passed in and buyer data is not correct.
            if(!profileHelper.isBuyerDataCorrect() && goAfterLoginWhenUncompleteBuyersData != null){
                Intent intent = new Intent(this, goAfterLoginWhenUncompleteBuyersData );
                intent.putExtra(ARG_COMPLETE_DATA, true);
                startActivity(intent);
            }else{
                startActivity(new Intent(LoginActivity.this, goToAfterLogin));
            }
        }
        finish();
    }

    /**
     * Keeps the local setting and the OneSignal "env_marketing" tag in line with the profile's
     * marketing consent: the tag is set to "true" when accepted and deleted otherwise.
     */
    private void setMarketingPushAccordingToConsent(){
        if(profileHelper.isMarketingProcessingAccepted()){
            appSettingsHelper.setAreMarketingNotificationsActive(true);
            OneSignal.sendTag("env_marketing", "true");
        }else{
            appSettingsHelper.setAreMarketingNotificationsActive(false);
            OneSignal.deleteTag("env_marketing");
        }
    }

    /**
     * Undoes the loading state set in attemptLogin, re-enabling the form and restoring the button
     * text and colour.
     */
    private void resetUiAfterError(){
        progressView.setVisibility(View.GONE);
        loginBtn.setEnabled(true);
        loginEt.setEnabled(true);
        passEt.setEnabled(true);
        loginBtn.setTextColor(getResources().getColor(R.color.dark_gray_text));
        loginBtn.setText(getString(R.string.login_activity_login_btn_text));
    }
    /**
     * Reads back the extras placed by LoginCallback and registers the account under the login
     * name. The token is stored with the account type as token type, the one
     * AccountUtils.blockingGetAuthToken asks for. The application must implement LoginAware.
     */
    private void finishLogin(Intent intent) {
        AccountManager accountManager = AccountManager.get(this);
        String accountPassword = intent.getStringExtra("account_pass");
        String token = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String login = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

        Account account = new Account(login, getString(R.string.authenticator_account_type));
        accountManager.addAccountExplicitly(account, accountPassword, null);
        accountManager.setAuthToken(account, getString(R.string.authenticator_account_type), token);

        ((LoginAware) getApplication()).onLogin(login);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the toggle so onCreate can restore it.
        outState.putBoolean(SS_PASS_VISIBILITY, passVisible);
    }
}
