package com.futuremind.payments.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.futuremind.payments.R;
import com.futuremind.payments.fragments.SmsPremiumStep1Fragment;
import com.futuremind.payments.models.CyvarixOrder;

/**
 * Hosts the premium SMS payment steps and holds the order, the phone number and the SIM
 * availability for them.
 */
public class SmsPremiumActivity extends PaymentsBaseActivity {

    private String phoneNumber = "";
    private CyvarixOrder order;

    private boolean simAvailable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_base);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if(toolbar != null)
            setSupportActionBar(toolbar);

        getSupportActionBar().setIcon(android.R.color.transparent);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SmsPremiumStep1Fragment(), "current_fragment_tag")
                    .commit();

            // The order comes from the intent only on first creation; afterwards it is restored
            // from the saved bundle.
            order = (CyvarixOrder) getIntent().getSerializableExtra("extra_cyvarix_order");
        } else {
            if(savedInstanceState.containsKey("extra_cyvarix_order")){
                order = (CyvarixOrder) savedInstanceState.getSerializable("extra_cyvarix_order");
            }
        }

            // Runs on every creation, including recreation, because the phone number and the SIM
            // flag are not saved in the bundle.
            String simNumber = getSimPhoneNumber();

            if (simNumber != null) {
                phoneNumber = simNumber;
            } else {
                // Used when there is no ready SIM or the SIM reports no line number.
                phoneNumber = getMsisdnSkyCash();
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
     * Saves the current order in case the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("extra_cyvarix_order", order);
    }

    @Override
    public CyvarixOrder getCyvarixOrder() {
        return order;
    }

    /**
     * Set to true only as a side effect of getSimPhoneNumber, which onCreate calls.
     */
    public boolean isSimAvailable() {
        return simAvailable;
    }

    /**
     * @return Returns the MSISDN gathered from the sim card or, if unavailable, from the SkyCash account.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @return Returns the Sim card MSISDN without the "+48" prefix, if exists.
     */
    private String getSimPhoneNumber() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            simAvailable = true;
            String simNumber = telManager.getLine1Number();
            // For example "+48501234567" becomes "501234567".
            if (simNumber != null) return simNumber.replace("+48", "");
        }
        return null;
    }

    /**
     * Checks if the MSISDN provided (from a Sim card or by the User) is valid.
     *
     * @return Returns true if the provided MSISDN is valid,
     *         false otherwise
     */
    @Override
    public boolean validateMSISDN(String msisdn) {
        return super.validateMSISDN(msisdn);
    }
}
