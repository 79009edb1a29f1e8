package pl.renririo.cyvarix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import pl.cyvarix.common.activity.ClientAccountActivity;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.renririo.cyvarix.R;

/**
 * Checks that the logged-in user's buyer data is complete and asks for the missing fields: the
 * dialog opens the account screen in its complete-data mode, for a result.
 */
public class BuyerDataHelper {

    private static BuyerDataHelper instance;

    public static synchronized BuyerDataHelper getInstance() {
        if (instance == null) {
            instance = new BuyerDataHelper();
        }
        return instance;
    }

    public boolean checkIfDataIsCorrect(Activity activity) {
        return ProfileHelper.getInstance(activity).checkBuyerDetails();
    }

    public void showFillMissingFieldsInBuyerDetailsDialog(final Activity activity, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.buyer_data_incomplete)
                .setPositiveButton(R.string.buyer_data_fill, (dialog, which) -> {
                    Intent intent = new Intent(activity, ClientAccountActivity.class);
                    intent.putExtra("complete_data", true);
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The account screen returns RESULT_OK once it saved the data; while it is still incomplete,
     * the dialog asks again.
     */
    public void onActivityResult(int resultCode, int requestCode, Intent data, Activity activity) {
        if (resultCode == Activity.RESULT_OK && !checkIfDataIsCorrect(activity)) {
            showFillMissingFieldsInBuyerDetailsDialog(activity, requestCode);
        }
    }
}
