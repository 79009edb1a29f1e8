/*
 * Hosts the postpaid payment fragment and places the order through the OrderProcess passed in the
 * launching intent. makeOrder shows a progress dialog and starts the order. The callback then
 * either writes the returned id onto the order and returns it with RESULT_OK, or shows an error
 * dialog. The back key and the toolbar home button both ask for confirmation, and accepting
 * cancels the payment and finishes with RESULT_CANCELED.
 */
package com.futuremind.payments.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.futuremind.payments.R;
import com.futuremind.payments.fragments.PostpaidFragment;
import com.futuremind.payments.models.CyvarixOrder;
import com.futuremind.payments.models.OrderProcess;

import pl.cyvarix.common.fragment.AcceptDeclineDialog;
import pl.cyvarix.common.fragment.AcceptDialog;
import pl.cyvarix.common.views.ProgressDialog;

public class PostpaidActivity extends PaymentsBaseActivity {

    private AcceptDialog errorDialog;
    private AcceptDeclineDialog errorChoiceDialog;
    private ProgressDialog progressDialog;

    /**
     * These fields are read from the intent separately from the base class's private fields of the
     * same kind.
     */
    private CyvarixOrder cyvarixOrder;
    private OrderProcess orderProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payments_base);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.postpaid_screen_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment, so adding it again would
        // duplicate it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                .replace(R.id.container, new PostpaidFragment(), CURRENT_FRAGMENT)
                .commit();
        }

        progressDialog = new ProgressDialog(this);

        cyvarixOrder = (CyvarixOrder) getIntent().getSerializableExtra(EXTRA_CYVARIX_ORDER);
        orderProcess = (OrderProcess) getIntent().getSerializableExtra(EXTRA_ORDER_PROCESS);
        // orderProcessCallback is set by a field initializer, so it already exists when onCreate
        // passes it here. The intent must carry an order process, or this call throws.
        orderProcess.prepare(this, contentManager, orderProcessCallback);
    }

    private void prepareErrorDialog(String body) {
        String acceptButton = getString(R.string.payments_dialog_exit_warn_btn_ok);
        // strip the generic error code prefix
        body = body.replaceFirst("Error \\(-?[0-9]*\\): ", "");
        // For example, Error (-12): Card declined is shown as Card declined. The dialog has an
        // empty title, and its only button dismisses it without finishing.
        errorDialog = AcceptDialog.newInstance("", body, acceptButton, 0);
        errorDialog.setAcceptListener(new AcceptDialog.AcceptListener() {
            @Override
            public void setAcceptResult(int button_id) {
                errorDialog.dismiss();
            }
        });

        errorDialog.show(getSupportFragmentManager(), "AcceptOnError");
    }

    private void prepareChoiceErrorDialog(String message) {
        String cancelButton = getString(R.string.payments_dialog_exit_warn_btn_cancel);
        String acceptButton = getString(R.string.payments_dialog_exit_warn_btn_ok);
        errorChoiceDialog = AcceptDeclineDialog.newInstance(message, acceptButton, cancelButton, 0);
        errorChoiceDialog.setAcceptListener(new AcceptDeclineDialog.AcceptListener() {
            @Override
            public void setAcceptResult(boolean isAccept, int id) {
                // Accepting tells the order process the payment was canceled, then finishes with
                // RESULT_CANCELED. Declining only closes the dialog.
                if (isAccept) {
                    orderProcess.onPaymentCanceled();
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    errorChoiceDialog.dismiss();
                }
            }
        });

        errorChoiceDialog.show(getSupportFragmentManager(), "AcceptDeclineError");
    }

    public void makeOrder() {
        // The progress dialog stays up until one of the callback methods dismisses it.
        progressDialog.show();
        orderProcess.makeOrder(cyvarixOrder.selectedPaymentMethod);
    }

    public String getPrice() {
        return cyvarixOrder.selectedPaymentMethod.getDalmeviaBillingPrice().getPriceGross();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through the same confirmation as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        prepareChoiceErrorDialog(getString(R.string.payments_dialog_exit_warn));
    }

    private OrderProcess.OrderProcessCallback orderProcessCallback = new OrderProcess.OrderProcessCallback() {
        @Override
        public void onOrderSuccess(String orderID) {
            progressDialog.dismiss();
            // The returned id is written onto the order, which goes back to the caller in the
            // result intent.
            cyvarixOrder.id = orderID;
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CYVARIX_ORDER, cyvarixOrder);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onOrderError(Exception ex) {
            ex.printStackTrace();
            progressDialog.dismiss();
            // A cause with a message shows that message in a single-button dialog. Otherwise the
            // generic order error uses the choice dialog, where accepting cancels the payment.
            if (ex.getCause() != null && ex.getCause().getMessage() != null) {
                prepareErrorDialog(ex.getCause().getMessage());
            } else {
                prepareChoiceErrorDialog(getString(R.string.order_creating_error));
            }
        }
    };
}
