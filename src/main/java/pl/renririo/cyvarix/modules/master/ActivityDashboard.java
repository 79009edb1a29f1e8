/*
 * Runs the home screen: five tiles start the offices map, code search, tracking, mailboxes and
 * calculator screens, and a hidden view counts rapid taps. It also enforces the terms of service:
 * a version request sent on every resume stores a newer terms timestamp and URL in shared
 * preferences, and showTermsDialogIfNeeded compares that timestamp with the accepted one to show
 * or refresh a single dialog. Logged-in users whose stored consents are incomplete are logged out
 * in onCreate, and all consents are sent to the API on every start. The SpiceManager that carries
 * these requests is started in onCreate and stopped in onDestroy.
 */
package pl.renririo.cyvarix.modules.master;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.futuremind.calculator.ui.activity.CalcActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.rest.entities.TermsVersion;
import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.entities.UserConsent;
import pl.cyvarix.common.authentication.rest.requests.AgreementsRequest;
import pl.cyvarix.common.authentication.rest.requests.ClientProfileRequest;
import pl.cyvarix.common.authentication.rest.requests.ConsentsRequest;
import pl.cyvarix.common.rest.CyvarixBaseSpiceService;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.codesearch.ActivityCodesearch;
import pl.renririo.cyvarix.modules.mailboxes.ActivityMailboxes;
import pl.renririo.cyvarix.modules.master.init_checks.TermsVersionRequest;
import pl.renririo.cyvarix.modules.offices.ActivityOffices;
import pl.renririo.cyvarix.modules.tracking.ActivityTracking;
import pl.renririo.cyvarix.utils.BuyerDataHelper;

/**
 * Implementing RequestListener<TermsVersion> lets the TermsVersionRequest sent in onResume report
 * back to onRequestSuccess and onRequestFailure.
 */
public class ActivityDashboard extends ActivityDrawer implements RequestListener<TermsVersion> {

    /**
     * Used to find a dialog that is already attached, so that a second call refreshes it instead
     * of adding another instance.
     */
    private static final String TERMS_DIALOG = "FragmentRegulationsDialog";
    /**
     * Every network call here goes through this manager: terms version, profile, agreements,
     * consents and logout.
     */
    SpiceManager contentManager;
    /**
     * Counts taps on the hidden view; a runnable resets it to 0 one second after the last tap.
     */
    int eggCounter = 0;
    /**
     * True only between onStart and onStop, so a new dialog fragment is committed only while the
     * activity is started.
     */
    private boolean fragmentTransactionLegal;
    /**
     * Set by onNewIntent when the "complete_data" extra is true, and cleared in onResume once the
     * buyer-data dialog has been shown.
     */
    private boolean isDialogRequestPending = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_dashboard);

        contentManager = new SpiceManager(CyvarixBaseSpiceService.class);
        contentManager.start(this);

        // fragmentTransactionLegal is still false at this point, so this call can only migrate the
        // legacy flag or refresh a dialog restored by the fragment manager; a new dialog is first
        // created from onStart.
        showTermsDialogIfNeeded();

        initDrawer(R.id.drawer_layout);
        if (SharedUserData.getInstance(this).shouldCheckHistoryElements())
            SharedUserData.getInstance(this).removeHistoryElementsIfObsolete();

        findViewById(R.id.btn_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the map and mailboxes tiles send an analytics event before they navigate.
                CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(),
                        getString(R.string.ga_category_office),
                        getString(R.string.ga_event_action_offices_map),
                        "");



                Intent intent = new Intent(ActivityDashboard.this, ActivityOffices.class);
                // ActivityOptions.makeScaleUpAnimation and startActivity(Intent, Bundle) need API
                // 16. The animation grows from the tapped view's bounds (0, 0, width, height);
                // older devices start the screen without it. The other tiles repeat this pattern.
                if (Build.VERSION.SDK_INT >= 16){
                    Bundle bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                            view.getWidth(), view.getHeight())
                            .toBundle();

                    startActivity(intent, bundle);
                } else {
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.btn_codesearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = new Intent(ActivityDashboard.this, ActivityCodesearch.class);
                if (Build.VERSION.SDK_INT >= 16){
                    Bundle bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                            view.getWidth(), view.getHeight())
                            .toBundle();

                    startActivity(intent, bundle);
                } else {
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.btn_tracking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = new Intent(ActivityDashboard.this, ActivityTracking.class);
                if (Build.VERSION.SDK_INT >= 16){
                    Bundle bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                            view.getWidth(), view.getHeight())
                            .toBundle();

                    startActivity(intent, bundle);
                } else {
                    startActivity(intent);
                }
            }
        });



        findViewById(R.id.btn_mailboxes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(),
                        getString(R.string.ga_event_category_mailboxes),
                        getString(R.string.ga_event_action_mailbox_localization),
                        "");

                Intent intent = new Intent(ActivityDashboard.this, ActivityMailboxes.class);
                if (Build.VERSION.SDK_INT >= 16){
                    Bundle bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                            view.getWidth(), view.getHeight())
                            .toBundle();

                    startActivity(intent, bundle);
                } else {
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.btn_calculator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = new Intent(ActivityDashboard.this, CalcActivity.class);
                if (Build.VERSION.SDK_INT >= 16){
                    Bundle bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                            view.getWidth(), view.getHeight())
                            .toBundle();

                    startActivity(intent, bundle);
                } else {
                    startActivity(intent);
                }
            }
        });

        initiateEsterEgg();
        CollagesHelper.load(this);

        // Runs last, after the drawer and listeners are set up, because it may log the user out.
        checkIsRodoConsentAcceptedAfterUpdate();

    }

    /**
     * Sends six consents. The first four come from the stored profile; the general terms date and
     * consumer information entries are always sent as true. The null listener means the result is
     * not handled.
     */
    private void logAllConsentInApi() {
        List<UserConsent> consentList = new ArrayList<>();
        ProfileHelper profile = ProfileHelper.getInstance(this);
        consentList.add(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT, profile.isRodoConsentAccepted()));
        consentList.add(new UserConsent(ProfileConstants.Agreement.GDPR_BUSINESS_DATA_CONSENT, profile.isRodoBusinessConsentAccepted()));
        consentList.add(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT, profile.isMarketingProcessingAccepted()));
        consentList.add(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_DIRECT_MARKETING_CONSENT, profile.isDirectMarketingConsentAccepted()));
        consentList.add(new UserConsent(ProfileConstants.Agreement.GENERAL_TERMS_ACCEPTANCE_DATE, true));
        consentList.add(new UserConsent(ProfileConstants.Agreement.CONSUMER_INFO_ACCEPTANCE, true));
        getContentManager().execute(new ConsentsRequest(this,consentList),null);
    }

    /**
     * Logs out a logged-in user who lacks the personal-data consent, or who has a BUSINESS account
     * without the business consent. Example: a business customer with personal consent true and
     * business consent false is logged out; a non-business customer with the same values stays
     * logged in.
     */
    private void checkIsRodoConsentAcceptedAfterUpdate(){
        if(AccountUtils.isLogged(this)) {
            ProfileHelper rodoConsent = ProfileHelper.getInstance(this);
            boolean isBusiness = rodoConsent.getCustomerType().equals(ProfileConstants.AccountType.BUSINESS);
            boolean isRodoConsentAccepted = rodoConsent.isRodoConsentAccepted();
            boolean isRodoBusinessConsentAccepted = rodoConsent.isRodoBusinessConsentAccepted();
            if (!isRodoConsentAccepted || (isBusiness && !isRodoBusinessConsentAccepted)) {
                logout();
            }
        }
    }

    private void logout() {
        AccountUtils.performLogout(this, contentManager, null);
        // Once the logout finishes, this callback records the analytics event and removes the
        // stored profile.
        AccountUtils.performLogout(this, contentManager, new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(),
                        getString(R.string.ga_event_category_log_in),
                        getString(R.string.ga_event_action_log_out),
                        "");
                ProfileHelper.getInstance(ActivityDashboard.this).removeProfile();
            }
        });
    }




    /**
     * Returns true when the buyer data is incomplete and the fill-in dialog was shown, passing
     * request_code on to that dialog.
     */
    private boolean showEditDataPopupWhenBuyerDataIsNotCorrect(int request_code){
        BuyerDataHelper profile = BuyerDataHelper.getInstance();
        boolean result = profile.checkIfDataIsCorrect(this);
        if (!result)
            profile.showFillMissingFieldsInBuyerDetailsDialog(this, request_code);
        return !result;
    }

    private void initiateEsterEgg() {
        // Created on the UI thread in onCreate, so the reset runnable runs on the main looper, the
        // same thread that increments the counter.
        final Handler handler = new Handler();
        // resets the tap counter once taps stop for a second
        final Runnable r = new Runnable() {
            public void run() {
                eggCounter = 0;
            }
        };

        findViewById(R.id.secret2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling the pending reset lets taps less than a second apart accumulate.
                // Example: five quick taps show the toast on the fifth; a sixth quick tap makes 6
                // and shows nothing; a one-second pause resets the count to 0.
                handler.removeCallbacks(r);
                eggCounter++;
                if (eggCounter == 5) {
                    Toast.makeText(ActivityDashboard.this, R.string.egg_msg, Toast.LENGTH_LONG).show();
                    CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(),
                            getString(R.string.ga_egg),
                            getString(R.string.ga_egg),
                            "");
                }
                handler.postDelayed(r, 1000);
            }
        });
    }



    @Override
    public void onStart() {
        super.onStart();
        // Set before showTermsDialogIfNeeded so this call is allowed to add a new dialog.
        fragmentTransactionLegal = true;
        showTermsDialogIfNeeded();
        // Runs after onNewIntent's setIntent, so getIntent() here returns the latest link data.
        receiveDeepLinkParams();
        Tracker t = ((NeoKartkaApp) getApplication()).getTracker();
        t.setScreenName(getString(R.string.activity_dashboard));
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Runs on every start, so the consents are sent again each time the screen becomes
        // visible.
        logAllConsentInApi();

    }


    @Override
    public void onStop() {
        super.onStop();
        // From here on, showTermsDialogIfNeeded will only refresh an existing dialog, not create
        // one.
        fragmentTransactionLegal = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The terms version is fetched on every resume; a newer version is handled in
        // onRequestSuccess.
        contentManager.execute(new TermsVersionRequest(), this);
        // Profile and agreement requests are sent only when an account exists, under fixed cache
        // keys and with no listener.
        if (AccountUtils.getAccount(this) != null) {
            contentManager.execute(new ClientProfileRequest(this), "customer_data_cache_key", -1L, null);
            contentManager.execute(new AgreementsRequest(this), "agreement_cache_key", -1L, null);
        }

        // onNewIntent runs before onResume, so a request flagged there is shown here; request code
        // 1 later comes back through onActivityResult to BuyerDataHelper.
        if (isDialogRequestPending){
            BuyerDataHelper profile = BuyerDataHelper.getInstance();
            profile.showFillMissingFieldsInBuyerDetailsDialog(this, 1);
            isDialogRequestPending = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the manager that was started in onCreate.
        contentManager.shouldStop();
    }

    public SpiceManager getContentManager() {
        return contentManager;
    }

    /**
     * Starts a Branch session with the current intent's data. When there is no error and the
     * params contain "referral_code", its value is shown in a toast; any exception inside the
     * callback is ignored.
     */
    private void receiveDeepLinkParams(){
        Branch branch = Branch.getInstance();
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                try{
                    if(error == null && referringParams.has("referral_code")) {
                        Toast.makeText(getApplicationContext(), referringParams.getString("referral_code"), Toast.LENGTH_LONG).show();
                    }
                }catch (Exception ex){}
            }
        }, getIntent().getData(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Sets a flag and keeps the new intent for the link session in onStart. The dialog itself
        // is shown in onResume.
        if(intent != null && intent.getBooleanExtra("complete_data", false))
            isDialogRequestPending = true;
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * On failure the stored terms preferences stay as they were, so the last known version still
     * decides whether the dialog shows.
     */
    @Override
    public void onRequestFailure(SpiceException spiceException) {

    }

    @Override
    public void onRequestSuccess(TermsVersion termsVersion) {
        SharedPreferences prefs = getSharedPreferences(ProfileConstants.Agreement.TERMS_PREFS, Context.MODE_PRIVATE);

        long currentTermsApiTimestamp = prefs.getLong(ProfileConstants.Agreement.TERMS_CURRENT_API_TIMESTAMP, -1);

        // Only a strictly newer timestamp is stored. Example: stored 100 and API 120 writes the
        // URL and 120, and the check that follows shows the dialog if the accepted value is below
        // 120; API 100 changes nothing. commit writes synchronously before showTermsDialogIfNeeded
        // reads the preferences.
        if (termsVersion.getTermsTimestamp() > currentTermsApiTimestamp) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("terms_and_conditions_URL", termsVersion.getTermsUrl());
            editor.putLong(ProfileConstants.Agreement.TERMS_CURRENT_API_TIMESTAMP, termsVersion.getTermsTimestamp());
            editor.commit();

            showTermsDialogIfNeeded();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every activity result, whatever the request code, is passed to BuyerDataHelper.
        BuyerDataHelper.getInstance().onActivityResult(resultCode, requestCode, intent, this);
    }

    private void showTermsDialogIfNeeded() {
        SharedPreferences prefs = getSharedPreferences(ProfileConstants.Agreement.TERMS_PREFS, Context.MODE_PRIVATE);

        // Migration runs first so that a legacy acceptance is already counted by
        // isApiTermsAccepted.
        updateLegacyTermsCheck(prefs);
        if (!isApiTermsAccepted(prefs)) {
            // If no dialog is attached, one is created only while started; if one is attached,
            // updateTerms lets it pick up the URL and timestamp just stored.
            if (getFragmentManager().findFragmentByTag(TERMS_DIALOG) == null) {
                if (fragmentTransactionLegal) {
                    new FragmentRegulationsDialog().show(getFragmentManager(), TERMS_DIALOG);
                }
            } else {
                ((FragmentRegulationsDialog) getFragmentManager().findFragmentByTag(TERMS_DIALOG)).updateTerms();
            }
        }
    }

    private boolean isApiTermsAccepted(SharedPreferences prefs) {

        // Logs the same two values and comparison result used below, together with
        // fragmentTransactionLegal.
        Log.i("aaa",
        prefs.getLong(ProfileConstants.Agreement.TERMS_ACCEPTED_TIMESTAMP, -1) + " / "+
                prefs.getLong(ProfileConstants.Agreement.TERMS_CURRENT_API_TIMESTAMP, 1416836787L) + " // " +
                (prefs.getLong(ProfileConstants.Agreement.TERMS_ACCEPTED_TIMESTAMP, -1) >= prefs.getLong(ProfileConstants.Agreement.TERMS_CURRENT_API_TIMESTAMP, 1416836787L))  + " / "+
        fragmentTransactionLegal);


        // Terms count as accepted when the accepted timestamp is at least the current one. The
        // defaults are -1 and 1416836787L, so with nothing stored the result is false; the legacy
        // migration writes exactly 1416836787L, which counts as accepted until the API stores a
        // larger current timestamp.
        return prefs.getLong(ProfileConstants.Agreement.TERMS_ACCEPTED_TIMESTAMP,
                -1) >= prefs.getLong(
                ProfileConstants.Agreement.TERMS_CURRENT_API_TIMESTAMP,
                1416836787L);
    }

    /**
     * Converts the old "regulations_accepted" boolean into an accepted timestamp, then removes the
     * flag so the conversion happens once.
     */
    private void updateLegacyTermsCheck(SharedPreferences apiPrefs) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "regulations_accepted", false)) {
            apiPrefs.edit()
                    .putLong(
                            ProfileConstants.Agreement.TERMS_ACCEPTED_TIMESTAMP,
                            1416836787L)
                    .commit();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .remove("regulations_accepted").apply();
        }
    }

}
