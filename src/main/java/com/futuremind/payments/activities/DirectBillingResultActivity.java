/*
 * Shows the order's card count and gross price and, when the launching intent carries both an
 * MSISDN and a credentials token, asks the billing singleton to authorize a direct-billing payment
 * for that number. Without both values, the button and the back key just return RESULT_OK with a
 * copy of the launching intent. The activity passes itself as the Receiver, so onReceiveResult
 * drives the rest. Code 0 shows a progress dialog, code 2 dismisses it, and code 1 reads an order
 * status and then either returns the updated order or shows a failure or retry dialog. Every
 * orientation lock here is paired with an unlock through the base class counter.
 */
package com.futuremind.payments.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.futuremind.payments.R;
import com.futuremind.payments.models.CyvarixOrder;
import com.futuremind.payments.utils.OnDialogExitListener;

import pl.dalmevia.mobile.avantispayments.entities.DalmeviaBiling;
import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.avantispayments.parser.entities.OrderGetResponse;
import pl.dalmevia.mobile.avantispayments.receivers.Receiver;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;
import pl.cyvarix.common.views.ProgressDialog;

public class DirectBillingResultActivity extends PaymentsBaseActivity implements View.OnClickListener, Receiver {

    private static final String TAG = "DirectBillingResultActivity";

    /**
     * Progress dialog created on result code 0, then dismissed and cleared on codes 1 and 2. Null
     * means none is showing, so a later code skips the dismiss and the unlock.
     */
    private Dialog dialog;

    /**
     * Order shown on screen and sent with each authorization. Its orderStatus is overwritten when
     * a status response arrives, and it is returned to the caller on success.
     */
    private CyvarixOrder order;

    /**
     * Phone number from the launching intent. Together with token, it decides whether the screen
     * authorizes a payment or just returns.
     */
    private String msisdn;

    /**
     * Credentials string from the intent, passed unchanged to both authorization calls.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direct_billing_2_2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The saved state is preferred on recreation. That bundle entry is written by the base
        // class's onSaveInstanceState from the base class's own order field.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CYVARIX_ORDER)) {
            order = (CyvarixOrder) savedInstanceState.getSerializable(EXTRA_CYVARIX_ORDER);
        } else {
            order = (CyvarixOrder) getIntent().getSerializableExtra(EXTRA_CYVARIX_ORDER);
        }

        msisdn = getIntent().getStringExtra(EXTRA_KEY_MSISDN);
        // A known number is formatted into the subtitle, and the start button gets the buy label.
        // Otherwise the layout's texts stay.
        if (msisdn != null) {
            ((TextView) findViewById(R.id.direct_billing_order_subtitle)).setText(getString(R.string.direct_billing_order_subtitle, msisdn));
            ((TextView) findViewById(R.id.direct_billing_start_transaction)).setText(R.string.direct_billing_btn_buy);
        }
        token = getIntent().getStringExtra(EXTRA_KEY_CREDENTIALS);

        // Card count, gross price and currency come from the order, and the price line needs
        // selectedPaymentMethod to be non-null. With no order, the default texts remain.
        if (order != null) {
            ((TextView) findViewById(R.id.direct_billing_card_count)).setText(getString(R.string.skycash_card_count, order.cardCount));
            ((TextView) findViewById(R.id.direct_billing_price)).setText(getString(R.string.skycash_monit_transaction_amount, order.selectedPaymentMethod.gross, order.selectedPaymentMethod.currency));
        }

        View btnBuy = findViewById(R.id.direct_billing_start_transaction);
        btnBuy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both values are needed to authorize, and order must be non-null here. Example of the
        // number rule: a nine-digit 123456789 is sent as 48123456789, while an 11-digit number is
        // sent as it is.
        if (msisdn != null && token != null) {
            // numbers without the 11-digit country prefix get "48" prepended
            DalmeviaBiling.getInstance("https://payments.example/scipg/directpayPaymentProvider").authorizeDirectBilling(this, msisdn.length() == 11 ? msisdn : "48" + msisdn, order.orderId, order.id, token, this);
        } else {
            // With no number or no token nothing is charged, and the caller gets RESULT_OK with
            // the launching intent's extras.
            Intent intent = new Intent(getIntent());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Dialog dialog;
        // resultData must be non-null for every result code because toString is called on it here.
        DalmeviaLog.d(TAG,resultCode+" "+resultData.toString());
        switch (resultCode) {
            case 1:
                // Within code 1, the bundle's getFromServer value selects the response kind. Only
                // 3 is handled; any other value, including a missing key read as -1, only
                // dismisses the progress dialog below.
                switch (resultData.getInt("getFromServer", -1)) {
                    case 3:
                        //ORDER_GET
                        if (resultData.containsKey(PaymentsService.BUNDLE_DATA_EXTRA)) {
                            OrderGetResponse getOrder = (OrderGetResponse) resultData.getSerializable(PaymentsService.BUNDLE_DATA_EXTRA);
                            // The status is copied onto the order before branching, so the order
                            // returned on success carries it.
                            order.orderStatus = getOrder.getOrderStatus();
                            // Accepted and pending both count as success. The break leaves only
                            // the inner switch, so the progress dialog is still dismissed after
                            // finish().
                            if ("ORDER_ACCEPTED".equals(getOrder.getOrderStatus()) || "ORDER_PENDING".equals(getOrder.getOrderStatus())) {
                                Intent intent = new Intent();
                                intent.putExtra(PaymentsBaseActivity.EXTRA_CYVARIX_ORDER, order);
                                setResult(Activity.RESULT_OK, intent);
                                finish();

                                break;
                            } else {
                                // A rejected order gets the bad-request text. Any other status,
                                // including a null one, gets the generic failure text.
                                int message;
                                if ("ORDER_REJECTED".equals(getOrder.getOrderStatus())) {
                                    message = R.string.payments_dialog_warn_paymentfail_badrequest;
                                } else {
                                    message = R.string.payments_dialog_warn_paymentfail;
                                }
                                // Trace of the lock counter: code 0 left it at 1, this lock raises
                                // it to 2, and dismissing the progress dialog below drops it to 1.
                                // The button press then brings it to 0, which unlocks the screen.
                                disableChangeScreenOrientation();
                                mCustomDialog.showTextDialog(R.string.payments_dialog_warn_paymentfail_title
                                        , 0
                                        , R.string.payments_dialog_warn_paymentfail_btn_ok
                                        , message);
                                mCustomDialog.setCancelable(false);
                                mCustomDialog.setOnDialogExitListener(new OnDialogExitListener() {
                                    @Override
                                    public void onInsertTextExit(int id, String text) {
                                    }

                                    @Override
                                    public void onInsertTextExit(int dialogID, String editText, int buttonType) {
                                        // The dialog's only button returns RESULT_CANCELED with
                                        // the launching intent, whatever the failing status was.
                                        Intent intent = new Intent(getIntent());
                                        setResult(Activity.RESULT_CANCELED, intent);
                                        finish();
                                        enableChangeScreenOrientation();
                                    }

                                    @Override
                                    public void onChooseColorExit(int dialogID, int color, int buttonType) {
                                    }

                                    @Override
                                    public void onSetFromEditText(int dialogID, String[] label, int buttonType) {
                                    }
                                });
                            }
                        } else {
                            // A status response without data shows a retry dialog. Button 0
                            // cancels with RESULT_CANCELED, and button 1 repeats the authorization
                            // with the same number rule and order ids.
                            disableChangeScreenOrientation();
                            mCustomDialog.showTextDialog(R.string.payments_dialog_warn_title
                                    , R.string.payments_dialog_unknown_response_btn_cancel
                                    , R.string.payments_dialog_unknown_response_btn_repeat
                                    , R.string.payments_dialog_unknown_response);
                            mCustomDialog.setCancelable(false);
                            mCustomDialog.setOnDialogExitListener(new OnDialogExitListener() {
                                @Override
                                public void onInsertTextExit(int id, String text) {
                                }

                                @Override
                                public void onInsertTextExit(int dialogID, String text, int buttonType) {
                                    if (buttonType == 0) {
                                        Intent intent = new Intent(getIntent());
                                        setResult(Activity.RESULT_CANCELED, intent);
                                        finish();
                                    } else if (buttonType == 1) {
                                        DalmeviaBiling.getInstance("https://payments.example/scipg/directpayPaymentProvider").authorizeDirectBilling(DirectBillingResultActivity.this, msisdn.length() == 11 ? msisdn : "48" + msisdn, order.orderId, order.id, token, DirectBillingResultActivity.this);
                                    }
                                    // The unlock runs after any button, balancing the lock taken
                                    // before this dialog was shown.
                                    enableChangeScreenOrientation();
                                }

                                @Override
                                public void onChooseColorExit(int dialogID, int color, int buttonType) {
                                }

                                @Override
                                public void onSetFromEditText(int dialogID, String[] label, int buttonType) {
                                }
                            });
                        }
                    // Case 3 has no break, so it falls through here, and every getFromServer value
                    // reaches the dismissal below.
                    default:
                        break;
                }
                // Releases the lock taken for code 0. Clearing the field keeps a later code 1 or 2
                // from dismissing and unlocking a second time.
                dialog = this.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                    enableChangeScreenOrientation();
                }
                this.dialog = null;
                break;
            case 0:
                // Each code 0 creates a new progress dialog and overwrites the field, so only the
                // latest one can be dismissed by codes 1 and 2.
                this.dialog = new ProgressDialog(this);
                disableChangeScreenOrientation();
                this.dialog.show();
                break;
            // Code 2 only dismisses the progress dialog and releases its lock; the activity stays
            // open.
            case 2:
                dialog = this.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                    enableChangeScreenOrientation();
                }
                this.dialog = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While a payment can be authorized, back asks for confirmation. Button 1 finishes with
        // RESULT_CANCELED and no data, and any other button keeps the screen. No orientation lock
        // is taken for this dialog.
        if (msisdn != null && token != null) {
            mCustomDialog.showTextDialog(R.string.payments_dialog_warn_title
                    , R.string.payments_dialog_exit_warn_btn_cancel
                    , R.string.payments_dialog_break_warn_btn_ok
                    , R.string.payments_dialog_break_warn);
            mCustomDialog.setOnDialogExitListener(new OnDialogExitListener() {
                @Override
                public void onInsertTextExit(int id, String text) {
                }

                @Override
                public void onInsertTextExit(int dialogID, String text, int buttonType) {
                    if (buttonType == 1) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }

                @Override
                public void onChooseColorExit(int dialogID, int color, int buttonType) {
                }

                @Override
                public void onSetFromEditText(int dialogID, String[] label, int buttonType) {
                }
            });
        } else {
            // With no number or no token, back acts like the start button and returns RESULT_OK
            // with the launching intent.
            Intent intent = new Intent(getIntent());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
