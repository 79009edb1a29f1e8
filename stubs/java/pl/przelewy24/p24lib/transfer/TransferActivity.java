/*
 * Stand-in for the Przelewy24 payment SDK, which no registry serves: billing is not available,
 * so a transfer started through this activity never takes a payment. It finishes at once with
 * RESULT_OK and a TransferResult that is not a success (error code ERROR_PAYMENT_UNAVAILABLE),
 * which parseResult reads back.
 */
package pl.przelewy24.p24lib.transfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TransferActivity extends Activity {

    public static final String ERROR_PAYMENT_UNAVAILABLE = "PAYMENT_UNAVAILABLE";

    private static final String EXTRA_SUCCESS = "pl.przelewy24.p24lib.transfer.SUCCESS";
    private static final String EXTRA_ERROR_CODE = "pl.przelewy24.p24lib.transfer.ERROR_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra(EXTRA_SUCCESS, false);
        data.putExtra(EXTRA_ERROR_CODE, ERROR_PAYMENT_UNAVAILABLE);
        setResult(RESULT_OK, data);
        finish();
    }

    /** Reads the result this activity returned; a missing result counts as not paid. */
    public static TransferResult parseResult(Intent data) {
        if (data == null) {
            return new TransferResult(false, ERROR_PAYMENT_UNAVAILABLE);
        }
        String errorCode = data.getStringExtra(EXTRA_ERROR_CODE);
        return new TransferResult(data.getBooleanExtra(EXTRA_SUCCESS, false),
                errorCode != null ? errorCode : ERROR_PAYMENT_UNAVAILABLE);
    }
}
