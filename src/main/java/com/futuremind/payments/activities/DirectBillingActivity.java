/*
 * Places a direct-billing order for a phone number and then either waits for a token SMS or moves
 * straight to DirectBillingResultActivity. The number comes from a stored value, the SIM line
 * number, or an inherited fallback. simTest also sets simOk, which decides both the on-screen
 * prompt and whether an SMS token is awaited. The billing client reports back through
 * onReceiveResult: code 0 shows a progress dialog, 1 carries the server answer, 2 shows an error.
 * The SMS BroadcastReceiver created in onCreate feeds onReceive, and the result screen's outcome
 * is forwarded to the caller by onActivityResult.
 */
package com.futuremind.payments.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.futuremind.payments.ApiConst;
import com.futuremind.payments.R;
import com.futuremind.payments.models.CyvarixOrder;

import pl.dalmevia.mobile.avantispayments.entities.DalmeviaBiling;
import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.avantispayments.parser.entities.OrderGetResponse;
import pl.dalmevia.mobile.avantispayments.receivers.Receiver;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;
import pl.cyvarix.common.fragment.AcceptDialog;
import pl.cyvarix.common.views.ProgressDialog;

public class DirectBillingActivity extends PaymentsBaseActivity implements Receiver {

    private static final String TAG = "DirectBillingActivity";
    /**
     * Request code for DirectBillingResultActivity. onActivityResult forwards only results with
     * this code and non-null data.
     */
    private static final int REQUEST_AUTH = 2;

    /**
     * Only ever set to true, inside simTest, when the SIM is ready and its operator code matches.
     */
    private boolean simOk;
    private TextView msisdnTextView;
    /**
     * Most recently shown AcceptDialog; onBackPressed ignores Back while it is visible.
     */
    private AcceptDialog billingDialog;
    /**
     * Progress dialog for the running order request. It is set to null whenever it is dismissed,
     * so no branch dismisses it twice.
     */
    private Dialog dialog;
    /**
     * Created at the end of onCreate but registered only when a valid number is confirmed. Clicks
     * arrive after onCreate returns, so it is non-null by then.
     */
    private BroadcastReceiver receiver;

    /**
     * Taken from the saved bundle on recreation, otherwise from the launching intent, under the
     * same key. onReceiveResult writes the server's status and order id into it.
     */
    private CyvarixOrder order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direct_billing_2_1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // The action bar is dereferenced unconditionally, so the toolbar or the theme must supply
        // one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        msisdnTextView = (TextView) findViewById(R.id.direct_billing_msisdn);
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_cyvarix_order")) {
            order = (CyvarixOrder) savedInstanceState.getSerializable("extra_cyvarix_order");
        } else {
            order = (CyvarixOrder) getIntent().getSerializableExtra("extra_cyvarix_order");
        }

        // a stored number wins over the SIM number; SkyCash number is the last fallback
        String msisdn = simTest();
        String msisdnStored = restoreMsisdnDirectBilling();
        if (msisdnStored != null) {
            msisdn = msisdnStored;
        } else if (msisdn == null) {
            msisdn = getMsisdnSkyCash();
        }
        // If every source is null, the field keeps whatever text the layout gave it.
        if (msisdn != null) {
            msisdnTextView.setText(msisdn);
        }

        TextView msisdnMonit = (TextView) findViewById(R.id.direct_billing_msisdn_monit);
        if (simOk) {
            msisdnMonit.setText(R.string.direct_billing_msisdn_monit);
        } else {
            msisdnMonit.setText(R.string.direct_billing_msisdn_monit_nosim);
        }

        findViewById(R.id.direct_billing_number_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String number = msisdnTextView.getText().toString();
                // Only a number accepted by the inherited validateMSISDN is stored, listened for
                // and ordered.
                if (validateMSISDN(number)) {

                    storeMsisdnDirectBilling(number);

                    // Registering before the order call means an SMS that arrives during the
                    // request is still caught.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
                    registerReceiver(receiver, intentFilter);

                    // Numbers that are not 11 characters long get "48" prepended: "123456789" (9
                    // chars) becomes "48123456789", while an 11-character input is sent unchanged.
                    // The stored value keeps the number as typed.
                    if (number.length() != 11) {
                        number = "48" + number;
                    }

                    // Sends the order id, the payment point id from the intent (-1 if absent), the
                    // name, price, intent token and simOk. This activity is passed both as context
                    // and as the Receiver whose onReceiveResult gets the progress codes.
                    DalmeviaBiling apiInstance = DalmeviaBiling.getInstance(ApiConst.BILLING_URL);
                    apiInstance.orderByDirectBilling(DirectBillingActivity.this, number, order.id,
                            getIntent().getIntExtra("paymenpointid", -1),
                            order.name,
                            order.selectedPaymentMethod.getDalmeviaBillingPrice(),
                            getIntent().getStringExtra("token"), simOk,
                            DirectBillingActivity.this);
                } else {
                    // Invalid format: only a dialog is shown, and no receiver is registered.
                    billingDialog = AcceptDialog.newInstance(getString(R.string.payments_wrong_phone_number_format_title), getString(R.string.payments_wrong_phone_number_format), getString(R.string.payments_btn_ok), 0);
                    billingDialog.show(getSupportFragmentManager(), "AcceptDeclineOnBilling");
                }
            }
        });

        // Thin wrapper that forwards each broadcast to the activity's own onReceive.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DirectBillingActivity.this.onReceive(context, intent);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // for example when no valid number was confirmed; the catch absorbs that.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the order, including any status written by onReceiveResult, so onCreate prefers it
        // over the intent copy.
        outState.putSerializable("extra_cyvarix_order", order);
    }

    /**
     * Returns the line number only when the device has a phone radio, the SIM is ready and its
     * operator code is "26002"; otherwise it returns null. getLine1Number may itself be null, in
     * which case null is returned but simOk is still set.
     */
    String simTest() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            int simState = tm.getSimState();
            switch (simState) {
                case TelephonyManager.SIM_STATE_READY:
                    String naetwork = tm.getNetworkOperatorName();
                    String tele = tm.getLine1Number();
                    DalmeviaLog.d(TAG, naetwork + ", tele: " + tele + ", IMSI: " + tm.getSimOperator() + " opcode: " + tm.getSimOperator());
                    if ("26002".equals(tm.getSimOperator())) {
                        simOk = true;
                        // Strips the prefix, for example "+48123456789" becomes "123456789".
                        if (tele != null) {
                            tele = tele.replace("+48", "");
                        }
                        return tele;
                    }

                    break;
            }
        }
        return null;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        DalmeviaLog.d(TAG, resultCode + " " + resultData.toString());
        String er;
        switch (resultCode) {
            // Locks orientation and shows a progress dialog until code 1 or 2 arrives, or until
            // onStop dismisses it.
            case 0:
                disableChangeScreenOrientation();
                dialog = new ProgressDialog(this);
                dialog.show();

                break;

            case 1:
                // Only a "getFromServer" value of 2 with a data extra is examined; any other
                // value, or missing data, leads to the error dialog.
                int type = resultData.getInt("getFromServer", -1);

                if (2 == type) {
                    if (resultData.containsKey(PaymentsService.BUNDLE_DATA_EXTRA)) {
                        OrderGetResponse get = (OrderGetResponse) resultData.getSerializable(PaymentsService.BUNDLE_DATA_EXTRA);
                        order.orderStatus = get.getOrderStatus();
                        order.orderId = get.getOrderId();
                        // Success needs both a non-null order id and the status "ORDER_ACCEPTED".
                        // Otherwise the response's error text is passed to showErrorDialog.
                        if (order.orderId != null && "ORDER_ACCEPTED".equals(order.orderStatus)) {
                            // With a matching SIM the activity waits for the token SMS behind a
                            // non-cancelable dialog whose button cancels the payment. Without one
                            // it goes straight to the result screen with no credential.
                            if (simOk) {
                                disableChangeScreenOrientation();
                                billingDialog = AcceptDialog.newInstance(getString(R.string.payments_direct_billing_dialog_wait_for_token_title), getString(R.string.payments_direct_billing_dialog_wait_for_token), getString(R.string.payments_direct_billing_dialog_break), 0);
                                billingDialog.setCancelable(false);
                                billingDialog.setAcceptListener(new AcceptDialog.AcceptListener() {
                                    @Override
                                    public void setAcceptResult(int result) {
                                        DirectBillingActivity.this.setResult(RESULT_CANCELED, getIntent());
                                        finish();
                                        enableChangeScreenOrientation();
                                    }
                                });
                                billingDialog.show(getSupportFragmentManager(), "AcceptDeclineOnBilling");
                            } else {
                                showNextIntend(null);
                            }
                        } else {
                            er = get.getError();
                            showErrorDialog(er);
                        }
                    } else {
                        showErrorDialog(null);
                    }
                } else {
                    showErrorDialog(null);
                }
                // Dismisses the code-0 progress dialog if it still exists. Setting it to null also
                // tells onStop there is nothing left to dismiss.
                if (dialog != null) {
                    dialog.dismiss();
                    enableChangeScreenOrientation();
                }
                dialog = null;
                break;

            case 2:
                // Code 2: closes the progress dialog and shows the generic error.
                if (dialog != null) {
                    dialog.dismiss();
                    enableChangeScreenOrientation();
                }
                dialog = null;
                er = null;
                showErrorDialog(er);
                break;

        }
    }

    /**
     * Every call shows the same unknown-response dialog. Accepting it returns RESULT_CANCELED with
     * a copy of the launching intent and finishes the activity.
     */
    private void showErrorDialog(String er) {
        billingDialog = AcceptDialog.newInstance(getString(R.string.payments_dialog_warn_title), getString(R.string.payments_dialog_unknown_response), getString(R.string.payments_dialog_unknown_response_btn_ok), 0);
        billingDialog.setCancelable(false);
        disableChangeScreenOrientation();
        billingDialog.setAcceptListener(new AcceptDialog.AcceptListener() {
            @Override
            public void setAcceptResult(int result) {
                DirectBillingActivity.this.setResult(RESULT_CANCELED, new Intent(getIntent()));
                finish();
                enableChangeScreenOrientation();
            }
        });
        billingDialog.show(getSupportFragmentManager(), "AcceptDeclineOnBilling");

    }

    /**
     * Passes the token, the SMS body as credentials (null when no SMS is awaited), the displayed
     * number and the order. The result comes back through onActivityResult.
     */
    private void showNextIntend(String credential) {
        Intent intent = new Intent(DirectBillingActivity.this, DirectBillingResultActivity.class);
        intent.putExtra("token", getIntent().getStringExtra("token"));
        intent.putExtra("credentials", credential);
        intent.putExtra("msisdn", msisdnTextView.getText().toString());
        intent.putExtra("extra_cyvarix_order", order);
        startActivityForResult(intent, REQUEST_AUTH);
    }

    /**
     * Handles SMS_RECEIVED by decoding each PDU. Each message whose sender contains "80460" passes
     * its body as the credential to showNextIntend, so several matching messages launch the result
     * screen several times.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A multi-part SMS yields several PDUs, and each one is decoded and checked on its
                // own.
                final Object[] pdus = (Object[]) bundle.get("pdus");
                final SmsMessage[] messages = new SmsMessage[pdus.length];
                for (int i = 0; i < messages.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    String from = messages[i].getOriginatingAddress();
                    DalmeviaLog.w(TAG, "MSG FROM:" + from + " " + messages[i] + " " + i + " " + messages.length);
                    if (from.toLowerCase().contains("80460".toLowerCase())) {
                        String token = messages[i].getMessageBody();
                        DalmeviaLog.w(TAG, "TOKEN received");
                        showNextIntend(token);
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground dismisses the progress dialog and unlocks orientation. A later
        // code 1 or 2 then finds dialog null and skips the dismissal.
        if (dialog != null) {
            enableChangeScreenOrientation();
            dialog.dismiss();
        }
        dialog = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the result screen that carry data are passed to the caller, which ends
        // this activity. A return with null data leaves the user here.
        if (requestCode == REQUEST_AUTH && data != null) {
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the last AcceptDialog is visible, so the non-cancelable dialogs
        // stay in control. Otherwise the activity finishes without setting a result.
        if (billingDialog == null || !billingDialog.isVisible()) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();
        // The up arrow only finishes this activity, like Back; every other item returns false.
        if (menuItemId == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

}
