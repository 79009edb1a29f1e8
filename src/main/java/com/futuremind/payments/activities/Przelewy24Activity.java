/*
 * Hosts the Przelewy24 transfer flow: onCreate sets up the toolbar and places a Przelewy24Fragment
 * in the container, and onActivityResult handles the result of the library's TransferActivity when
 * it comes back under TRANSFER_ACTIVITY_REQUEST_CODE. A successful transfer returns the order from
 * getCyvarixOrder to the caller with RESULT_OK and finishes. A failed transfer or an unexpected
 * result code shows a toast, and RESULT_BACK triggers the back action.
 */
package com.futuremind.payments.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.futuremind.payments.R;
import com.futuremind.payments.fragments.Przelewy24Fragment;

import pl.przelewy24.p24lib.transfer.TransferActivity;
import pl.przelewy24.p24lib.transfer.TransferResult;

public class Przelewy24Activity extends PaymentsBaseActivity {

    public final static int TRANSFER_ACTIVITY_REQUEST_CODE = 997;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_base);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setIcon(android.R.color.transparent);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing fragment and adding it again would stack a second copy.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new Przelewy24Fragment())
                    .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TRANSFER_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                TransferResult transferResult = (TransferResult) TransferActivity.parseResult(data);
                if (transferResult.isSuccess()) {
                    proceedWithSuccess();
                } else {
                    // This toast shows the library's error code for a transfer that came back with
                    // RESULT_OK but did not succeed.
                    Toast.makeText(this, transferResult.getErrorCode(), Toast.LENGTH_LONG).show();
                }
            } else if (resultCode == RESULT_BACK) {
                // RESULT_BACK is 0, the same value as RESULT_CANCELED, so a transfer screen closed
                // without a result also lands here and leaves through the back action.
                onBackPressed();
            } else {
                Toast.makeText(this, R.string.payments_error_other, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The caller receives the order under "extra_cyvarix_order" together with RESULT_OK.
     */
    private void proceedWithSuccess() {
        Intent intent = new Intent();
        intent.putExtra("extra_cyvarix_order", getCyvarixOrder());
        setResult(RESULT_OK, intent);
        finish();
        enableChangeScreenOrientation();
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

    public static final int RESULT_BACK = 0;

}
