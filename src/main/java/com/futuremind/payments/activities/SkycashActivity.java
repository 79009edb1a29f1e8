/*
 * Hosts the SkyCash screens and switches between them by replacing the fragment in a single
 * container under one tag. On first creation the "skycashsessionid" and "payment_type" extras pick
 * the start screen: login when there is no session, otherwise the purse or card payment screen, or
 * settings for any other type. The session id lives in skyCashSessionId and is saved across
 * recreation. Fragments update it through setSessionId, onUserLoggedIn and logout, and it is
 * handed to the add-card screen. Login and logout store or clear credentials through the base
 * class and then finish the activity.
 */
package com.futuremind.payments.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.futuremind.payments.R;
import com.futuremind.payments.fragments.SkyCashAddCcFragment;
import com.futuremind.payments.fragments.SkyCashCardPaymentFragment;
import com.futuremind.payments.fragments.SkyCashLoginFragment;
import com.futuremind.payments.fragments.SkyCashPursePaymentFragment;
import com.futuremind.payments.fragments.SkyCashRegisterFragment;
import com.futuremind.payments.fragments.SkyCashSettingsFragment;

public class SkycashActivity extends PaymentsBaseActivity {

    /**
     * Null means no SkyCash session. goToAddCreditCard passes whatever value is current, null
     * included, to the new fragment.
     */
    private String skyCashSessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_base);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.preview_summary_title);

        if(toolbar != null)
            setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The payment type is read on every creation but used only when there is no saved state.
        String paymentType = getIntent().getStringExtra("payment_type");

        if (savedInstanceState == null) {

            skyCashSessionId = getIntent().getStringExtra("skycashsessionid");

            // A missing session wins over the payment type: for example, "SKY_CASH" without a
            // session still opens login first.
            if (skyCashSessionId == null) {
                goToLogin(false);
            } else if ("SKY_CASH".equals(paymentType)) {
                goToSkyCashPurse();
            } else if ("SKY_CASH_CREDIT_CARD".equals(paymentType)) {
                goToSkyCashCard();
            } else {
                // With a session, an absent or unrecognised payment type lands on settings.
                goToSettings();
            }
        } else {
            // On recreation only the session id is restored here. The fragment manager brings back
            // the shown fragment and the back stack itself, so no navigation call is made.
            skyCashSessionId = savedInstanceState.getString("skycashsessionid");
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Saves the current SkyCash session id.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("skycashsessionid", skyCashSessionId);
    }

    /**
     * Navigates to {@link com.futuremind.payments.fragments.SkyCashRegisterFragment} without adding to backstack.
     */
    public void goToRegister() {
    // Because no back stack entry is recorded, pressing back cannot bring back the screen this one
    // replaced.
    getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SkyCashRegisterFragment(), "current_fragment_tag")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * Navigates to {@link com.futuremind.payments.fragments.SkyCashSettingsFragment} without adding to backstack.
     */
    public void goToSettings() {
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.container, new SkyCashSettingsFragment(), "current_fragment_tag")
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit();;
    }

    /**
     * Navigates to {@link com.futuremind.payments.fragments.SkyCashLoginFragment} without adding to backstack.
     */
    public void goToLogin(boolean fadeAnim) {
    getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SkyCashLoginFragment(), "current_fragment_tag")
                .setTransition(fadeAnim ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_NONE)
                .commit();
    }

    /**
     * Navigates to {@link com.futuremind.payments.fragments.SkyCashAddCcFragment} with adding SkyCashAddCcFragment to backstack.
     */
    public void goToAddCreditCard() {
        // Unlike register, settings and login, the add-card, purse and card screens are recorded
        // on the back stack under their class names, so back returns to the screen shown before
        // them.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SkyCashAddCcFragment.newInstance(skyCashSessionId), "current_fragment_tag")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(SkyCashAddCcFragment.class.getSimpleName())
                .commit();
    }

    /**
     * Navigates to {@link com.futuremind.payments.fragments.SkyCashPursePaymentFragment} with adding SkyCashPursePaymentFragment to backstack.
     */
    public void goToSkyCashPurse() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SkyCashPursePaymentFragment(), "current_fragment_tag")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(SkyCashPursePaymentFragment.class.getSimpleName())
                .commit();
    }

    /**
     * Navigates to {@link com.futuremind.payments.fragments.SkyCashCardPaymentFragment} with adding SkyCashCardPaymentFragment to backstack.
     */
    public void goToSkyCashCard() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SkyCashCardPaymentFragment(), "current_fragment_tag")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(SkyCashCardPaymentFragment.class.getSimpleName())
                .commit();
    }

    /**
     * Records the session id from the login screen and passes the username and password to the
     * inherited store, then closes the activity.
     */
    public void onUserLoggedIn(String skycashSessionid, String username, String password) {
        skyCashSessionId = skycashSessionid;
        storeSkyCashCredentials(username, password);
        finish();
    }

    /**
     * Removes the current SkyCash credentials and account info from storage, finishes the activity and shows toast.
     */
    public void logout() {
        skyCashSessionId = null;
        storeSkyCashCredentials(null, null);
        storeSkyCashAccountInfo(null);
        finish();
        // The toast is shown after finish is requested. finish only schedules the close, so the
        // toast still appears.
        Toast.makeText(this, R.string.payments_logged_out, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the current SkyCash session id.
     *
     * @param skycashSessionid the session id from the SkyCash login
     */
    public void setSessionId(String skycashSessionid){
        skyCashSessionId = skycashSessionid;
    }

}
