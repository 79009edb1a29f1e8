/*
 * Exercises the shared account screens under Robolectric against the stub server: sign-in and
 * sign-out from the account hub, field checks and server refusals at login, the GDPR consent gate,
 * editing sender data, terms and marketing consents for users and guests, web registration, and
 * renewing an expired session. setUp resets the server and clears the AccountUtils account-manager
 * static and the stored profile, so every test starts signed out. Results of activities started
 * for a result are handed back by hand with receiveResult. Tests poll with AppRun.idleUntil until
 * views or server state reflect the asynchronous requests.
 */
package pl.cyvarix.common.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.cyvarix.common.ApiConst;
import pl.cyvarix.common.R;
import pl.cyvarix.common.activity.ActionWebviewActivity;
import pl.cyvarix.common.activity.ClientAccountActivity;
import pl.cyvarix.common.activity.InformationsActivity;
import pl.cyvarix.common.activity.RodoConsentActivity;
import pl.cyvarix.common.fragment.ActionSuccessFragment;
import pl.cyvarix.common.fragment.ClientAccountFragment;
import pl.cyvarix.common.fragment.ClientProfileFragment;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.AppRun;
import stubserver.StubServer;

/**
 * The account screens from the drawer's "account" row: login and logout, the GDPR gate, the profile
 * with sender data, terms and consents, registration, and the silent re-login.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String EMAIL = "jan.kowalski@example.com";
    private static final String PASSWORD = "Tajne123";
    /**
     * A business account the stub holds without GDPR consent, so logging in with it opens the
     * consent gate, where both boxes must be ticked.
     */
    private static final String BUSINESS = "biuro@firma-nowak.example.com";
    /**
     * Account type passed to peekAuthToken, invalidateAuthToken and the authenticator in the
     * session-renewal test.
     */
    private static final String TYPE = "pl.renririo.cyvarix.account";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        server.reset();
        AppRun.bindSpiceServices();
        // Android does not call onServiceDisconnected on unbind; RoboSpice fails if it is called.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Statics of the app outlive Robolectric's per-test application.
        Field manager = AccountUtils.class.getDeclaredField("accountManager");
        manager.setAccessible(true);
        // Setting the static through reflection, with null as the target, makes AccountUtils
        // obtain a new AccountManager for this test's application.
        manager.set(null, null);
        // Drops the profile stored by an earlier test, including its consent flags.
        ProfileHelper.getInstance(RuntimeEnvironment.getApplication()).removeProfile();
    }

    @Test
    public void loginFromAccountScreenShowsProfileAndLogoutReturnsToGuestHub() {
        FragmentActivity hub = (FragmentActivity) AppRun.openDrawerRow(AppRun.launchAccepted(), R.string.drawer_account);
        // Signed out, the hub shows the account fragment with its login button.
        assertTrue(content(hub) instanceof ClientAccountFragment);
        hub.findViewById(R.id.login_btn).performClick();
        // Peeking leaves the request in place, so its intent can be answered later with
        // receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(hub).peekNextStartedActivityForResult();
        Activity login = submitLogin(AppRun.follow(hub), EMAIL, PASSWORD);
        AppRun.idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(AccountUtils.getAccount(login));
        // The stub records which user is logged in on each device, keyed by the device UUID the
        // app sends.
        AppRun.idleUntil(() -> "jkowalski".equals(server.account.loggedId(CommonUtils.getDeviceUUID(login))));

        // Hands the login result back to the hub as Android would, which swaps in the profile
        // fragment once the profile loads.
        shadowOf(hub).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // The overlay covers the profile while it loads, so GONE shows loading has finished.
        AppRun.idleUntil(() -> content(hub) instanceof ClientProfileFragment
                && hub.findViewById(R.id.overlay).getVisibility() == View.GONE);
        assertEquals("Jan Kowalski", text(hub, R.id.user_name_txt));
        assertEquals("jkowalski", text(hub, R.id.user_cyvarix_id_value));

        shadowOf(hub).clickMenuItem(R.id.logout_button);
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming logout replaces the profile with the account fragment and ends the server
        // session.
        AppRun.idleUntil(() -> content(hub) instanceof ClientAccountFragment && server.account.sessions() == 0);
        assertNull(AccountUtils.getAccount(hub));
        // Logout also clears the stub's per-device login record.
        AppRun.idleUntil(() -> server.account.loggedId(CommonUtils.getDeviceUUID(hub)) == null);
    }

    @Test
    public void loginChecksFieldsAndShowsEachRefusal() {
        Activity login = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        EditText loginEt = login.findViewById(R.id.act_login_login);
        EditText passEt = login.findViewById(R.id.act_login_password);

        // Empty fields show the required error on the login and the invalid-password error on the
        // password.
        submitLogin(login, "", "");
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(loginEt.getError()));
        assertEquals(login.getString(R.string.error_invalid_password), String.valueOf(passEt.getError()));
        submitLogin(login, "jan@kowalski", PASSWORD);
        assertEquals(login.getString(R.string.error_invalid_email_or_enveloid), String.valueOf(loginEt.getError()));
        // No session exists because these checks stop the submission before any request reaches
        // the server.
        assertEquals(0, server.account.sessions());

        // Each entry holds a login, a password and the name of the string resource the resulting
        // toast must show.
        String[][] refusals = {{EMAIL, "zle", "login_error_dialog_message_unauthorized"},
                {"zablokowany@example.com", "Zablokowany1", "login_error_dialog_message_forbidden"},
                {"nikt@example.com", PASSWORD, "login_error_dialog_message_not_found"}};
        for (String[] refusal : refusals) {
            // Clearing the toasts first makes the wait below see only the toast from this refusal.
            ShadowToast.reset();
            submitLogin(login, refusal[0], refusal[1]);
            AppRun.idleUntil(() -> ShadowToast.getLatestToast() != null);
            // The resource name is resolved to its id at runtime, so the table can hold plain
            // names.
            int message = login.getResources().getIdentifier(refusal[2], "string", login.getPackageName());
            assertEquals(login.getString(message), ShadowToast.getTextOfLatestToast());
            // The login button is enabled again after every refusal, so the user can retry.
            assertTrue(login.findViewById(R.id.login_btn).isEnabled());
        }
        assertNull(AccountUtils.getAccount(login));
    }

    @Test
    public void missingConsentAsksForItAndRefusingLogsOut() {
        Activity login = submitLogin(AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), BUSINESS, "Firma2018");
        // Login starts the consent screen for a result instead of finishing.
        AppRun.idleUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult gate = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RodoConsentActivity.class.getName(), gate.intent.getComponent().getClassName());
        // Cancelling the gate removes the freshly added account and shows the not-checked toast.
        shadowOf(login).receiveResult(gate.intent, Activity.RESULT_CANCELED, null);
        AppRun.idleUntil(() -> AccountUtils.getAccount(login) == null);
        assertEquals(login.getString(R.string.rodo_consent_not_checked_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login_btn).isEnabled());

        // Accepting: the business customer must tick both boxes.
        submitLogin(login, BUSINESS, "Firma2018");
        AppRun.idleUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        gate = shadowOf(login).getNextStartedActivityForResult();
        // The gate's intent is started directly so the consent screen itself can be operated.
        Activity rodo = AppRun.start(gate.intent);
        ((CheckBox) rodo.findViewById(R.id.rodo_personal_consent)).setChecked(true);
        rodo.findViewById(R.id.rodo_accept_btn).performClick();
        // With only the personal box ticked, accepting is refused with a toast and the screen
        // stays open.
        assertEquals(rodo.getString(R.string.rodo_consent_required), ShadowToast.getTextOfLatestToast());
        ((CheckBox) rodo.findViewById(R.id.rodo_business_consent)).setChecked(true);
        rodo.findViewById(R.id.rodo_accept_btn).performClick();
        AppRun.idleUntil(rodo::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rodo).getResultCode());
        // Accepting sends both agreements to the server before the screen finishes.
        JsonObject agreements = server.account.account(BUSINESS).getAsJsonObject("agreements");
        assertTrue(agreements.get("GDPR_PERSONAL_DATA_CONSENT").getAsBoolean());
        assertTrue(agreements.get("GDPR_BUSINESS_DATA_CONSENT").getAsBoolean());
        // Relaying the gate's OK makes the login screen finish with the account kept.
        shadowOf(login).receiveResult(gate.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertNotNull(AccountUtils.getAccount(login));
    }

    @Test
    public void editSenderDataPicksCountryAndSendsIt() {
        logIn();
        FragmentActivity hub = (FragmentActivity) AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ClientAccountActivity.class));
        hub.findViewById(R.id.sender_buyer_btn).performClick();
        AppRun.idle();
        AutoCompleteTextView country = hub.findViewById(R.id.country);
        // The profile loads asynchronously; a Polish address shows the domestic postcode field.
        AppRun.idleUntil(() -> "Polska".equals(country.getText().toString()));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.zipcode).getVisibility());
        assertEquals("Kwiatowa", text(hub, R.id.street));

        country.requestFocus();
        country.setText("Niem");
        // Typing part of a country name narrows the suggestions to one.
        AppRun.idleUntil(() -> country.getAdapter().getCount() == 1);
        // What a tap on the suggestion does: its text replaces the typed one, then the listener runs.
        ListView suggestions = new ListView(hub);
        // This list view only holds the adapter so the click listener gets a real AdapterView.
        suggestions.setAdapter((ListAdapter) country.getAdapter());
        country.setText(country.getAdapter().getItem(0).toString());
        country.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        assertEquals("Niemcy", country.getText().toString());
        // A foreign country hides the domestic postcode field, so the foreign one is filled
        // instead.
        assertEquals(View.GONE, hub.findViewById(R.id.zipcode).getVisibility());
        ((EditText) hub.findViewById(R.id.foreign_zipcode)).setText("10115");
        ((EditText) hub.findViewById(R.id.city)).setText("Berlin");
        shadowOf(hub).clickMenuItem(R.id.action_save);
        AppRun.idleUntil(() -> hub.getString(R.string.profile_saved).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject address = server.account.account(EMAIL).getAsJsonObject("mainAddress");
        // The country is sent as its two-letter code, not as the displayed name.
        assertEquals("DE", address.get("countryCode").getAsString());
        assertEquals("10115", address.get("postalCode").getAsString());
        assertEquals("Berlin", address.get("city").getAsString());
    }

    @Test
    public void termsSendMarketingAgreementAndOpenTheirDocuments() {
        logIn();
        FragmentActivity hub = (FragmentActivity) AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ClientAccountActivity.class));
        hub.findViewById(R.id.terms_btn).performClick();
        AppRun.idle();
        CheckBox rodo = hub.findViewById(R.id.personal_data_consent_checkbox);
        assertTrue(rodo.isChecked());
        // The required data-processing consent stays ticked when tapped, so it cannot be withdrawn
        // from this screen.
        rodo.performClick();
        assertTrue(rodo.isChecked());

        hub.findViewById(R.id.personal_marketing_consent_checkbox).performClick();
        String device = CommonUtils.getDeviceUUID(hub);
        // For a signed-in user the marketing consent reaches both the account's agreements and the
        // device's consent record.
        AppRun.idleUntil(() -> server.account.account(EMAIL).getAsJsonObject("agreements")
                .get("GDPR_PERSONAL_DATA_MARKETING_CONSENT").getAsBoolean()
                && Boolean.TRUE.equals(server.consents.get(device).get("GDPR_PERSONAL_DATA_MARKETING_CONSENT")));
        // The consent is also kept locally in the profile.
        assertTrue(ProfileHelper.getInstance(hub).isMarketingProcessingAccepted());

        TextView terms = hub.findViewById(R.id.general_terms_consent_checkbox);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        // The terms text carries three links; the first opens the regulations page in an
        // information screen.
        assertEquals(3, links.length);
        links[0].onClick(terms);
        Activity page = AppRun.follow(hub);
        assertTrue(page instanceof InformationsActivity);
        assertEquals(ApiConst.URL_REGULATIONS, shadowOf((WebView) page.findViewById(R.id.informations_webview)).getLastLoadedUrl());
    }

    @Test
    public void guestConsentsAreKeptAndReported() {
        FragmentActivity hub = (FragmentActivity) AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ClientAccountActivity.class));
        // Without an account the consents are still reachable from the hub.
        hub.findViewById(R.id.privacy_consents_btn).performClick();
        AppRun.idle();
        hub.findViewById(R.id.marketing_processing_consent).performClick();
        String device = CommonUtils.getDeviceUUID(hub);
        // For a guest the consent is recorded against the device alone.
        AppRun.idleUntil(() -> Boolean.TRUE.equals(server.consents.get(device).get("GDPR_PERSONAL_DATA_MARKETING_CONSENT")));
        assertTrue(ProfileHelper.getInstance(hub).isMarketingProcessingAccepted());
    }

    @Test
    public void registrationFormLeadsToSuccessAndTheNewAccountLogsIn() throws Exception {
        FragmentActivity hub = (FragmentActivity) AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ClientAccountActivity.class));
        hub.findViewById(R.id.register_button).performClick();
        FragmentActivity web = (FragmentActivity) AppRun.follow(hub);
        WebView webView = web.findViewById(R.id.action_webview);
        String form = shadowOf(webView).getLastLoadedUrl();
        assertEquals(ActionWebviewActivity.WebviewAction.REGISTER.url, form);

        // Posts the registration form directly to the URL the web view loaded, as its page would,
        // with redirects disabled so the 303 and its Location stay visible.
        HttpURLConnection post = (HttpURLConnection) new URL(form).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("email=ewa%40example.com&password=Haslo2024&firstName=Ewa&lastName=Lis".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(303, post.getResponseCode());
        // Feeding the redirect target to the web view client as a page start is what switches the
        // screen to its success fragment and hides the web view.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, post.getHeaderField("Location"), null);
        AppRun.idle();
        assertTrue(web.getSupportFragmentManager().findFragmentById(R.id.action_container) instanceof ActionSuccessFragment);
        assertEquals(View.GONE, webView.getVisibility());

        // The new account has no GDPR consent yet, so its first login asks for it.
        Activity login = submitLogin(AppRun.start(new Intent(hub, LoginActivity.class)), "ewa@example.com", "Haslo2024");
        // Here the consent screen is started without a result request, so the plain
        // started-activity queue is read.
        AppRun.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(RodoConsentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The account exists already while the consent screen is still open.
        assertNotNull(AccountUtils.getAccount(login));
    }

    @Test
    public void expiredSessionLogsInAgainWithTheStoredPassword() {
        logIn();
        android.accounts.Account account = AccountUtils.getAccount(RuntimeEnvironment.getApplication());
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        // The token stored by the first login, compared below to detect renewal.
        String oldToken = manager.peekAuthToken(account, TYPE);
        // Dropping the stub's sessions makes the stored token stale.
        server.account.reset();

        FragmentActivity hub = (FragmentActivity) AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ClientAccountActivity.class));
        // Opening the hub logs in again with the stored password, giving one new session and a
        // different token.
        AppRun.idleUntil(() -> server.account.sessions() == 1 && !oldToken.equals(manager.peekAuthToken(account, TYPE)));
        AppRun.idleUntil(() -> "jkowalski".equals(text(hub, R.id.user_cyvarix_id_value)));

        // The authenticator does the same for AccountManager.getAuthToken once the token is dropped.
        manager.invalidateAuthToken(TYPE, manager.peekAuthToken(account, TYPE));
        // Called directly with a null response, the authenticator logs in with the stored password
        // and returns the new token in its bundle.
        android.os.Bundle result = new AuthenticatorService.Authenticator(RuntimeEnvironment.getApplication())
                .getAuthToken(null, account, TYPE, null);
        assertEquals(2, server.account.sessions());
        // The returned token belongs to a session of the same user.
        assertEquals(server.account.user(result.getString(AccountManager.KEY_AUTHTOKEN)), "jkowalski");
    }

    private void logIn() {
        Activity login = submitLogin(AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), EMAIL, PASSWORD);
        // Waits for the login screen to finish, which happens only after a successful login.
        AppRun.idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    private static Activity submitLogin(Activity login, String name, String password) {
        ((EditText) login.findViewById(R.id.act_login_login)).setText(name);
        ((EditText) login.findViewById(R.id.act_login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // Idles after the click so validation errors or the request have run before the caller
        // checks them.
        AppRun.idle();
        return login;
    }

    private static Fragment content(FragmentActivity activity) {
        // The hub shows its current screen, account or profile, as the fragment in this container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.client_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
