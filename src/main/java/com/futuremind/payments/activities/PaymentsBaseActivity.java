/*
 * Gives the payment screens shared setup. It reads the order, order process, token and payment
 * point id from the launching intent, keeps the order across recreation, and creates the
 * CustomDialog that subclasses show. Subclasses also get helpers that keep phone numbers,
 * passwords, account info and last-used card ids in one private preferences file, several of them
 * keyed per phone number. It also supplies validators for phone numbers, PINs, CVVs, passwords,
 * card numbers and expiry dates, and helpers that pick and mask cards. Orientation locking is
 * counted, so nested disable and enable calls unlock only after the last enable.
 */
package com.futuremind.payments.activities;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.futuremind.payments.R;
import com.futuremind.payments.models.CyvarixOrder;
import com.futuremind.payments.models.OrderProcess;
import com.futuremind.payments.utils.CustomDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.cyvarix.common.ApiConst;
import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.fragment.AcceptDeclineDialog;
import pl.cyvarix.common.fragment.WebViewDialogFragment;

public abstract class PaymentsBaseActivity extends CommonBaseActivity {

    private static final String TAG = PaymentsHomeActivity.class.getSimpleName();

    public static final String EXTRA_ORDER_NR = "extra_order_nr";
    public static final String EXTRA_ORDER_PROCESS = "extra_order_process";
    public static final String EXTRA_CYVARIX_ORDER = "extra_cyvarix_order";
    protected static final String EXTRA_KEY_CREDENTIALS = "credentials";
    protected static final String EXTRA_KEY_TOKEN = "token";
    protected static final String EXTRA_KEY_MSISDN = "msisdn";
    public static final String CURRENT_FRAGMENT = "current_fragment_tag";

    protected static final String EXTRA_KEY_PAYMENTPOINTID = "paymenpointid";

    protected static final String SHARED_PREFS_NAME = "skycash_sp";
    protected static final String SHARED_PREFS_KEY_CREDENTIALS = "skycash_credentials";
    protected static final String SHARED_PREFS_KEY_MSISDN = "skycash_msisdn";
    protected static final String SHARED_PREFS_KEY_MSISDN_DB = "direct_billing_msisdn";
    protected static final String SHARED_PREFS_KEY_ACCOUNT_INFO = "skycash_account_info";
    /**
     * The prefix is joined with a phone number so each number keeps its own last card id. For
     * example, 123456789 is stored under last_card_id_123456789.
     */
    protected static final String SHARED_PREFS_LAST_CARD_ID = "last_card_id_";

    protected static final String EXTRA_KEY_PAYMENT_TYPE = "payment_type";
    protected static final String EXTRA_KEY_SKYCASH_SESSIONID = "skycashsessionid";
    
    public static final int REQUEST_CODE_SMS = 346;
    public static final int CARD_TYPE_OTHER = -1;
    public static final int CARD_TYPE_VISA = 1;
    public static final int CARD_TYPE_MASTERCARD = 2;

    private OrderProcess orderProcess;
    private CyvarixOrder order;
    private int paymentPointId;
    private String partnerToken;

    public CustomDialog mCustomDialog;
    /**
     * Number of disable calls not yet matched by an enable. The screen is unlocked only when this
     * returns to zero.
     */
    private int disableChangeScreenOrientationCounter;

    private AcceptDeclineDialog exitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orderProcess = (OrderProcess) getIntent().getSerializableExtra(EXTRA_ORDER_PROCESS);
        // A fresh start reads the order from the intent. After recreation, the copy written by
        // onSaveInstanceState is used instead.
        if (savedInstanceState == null) {
            order = (CyvarixOrder) getIntent().getSerializableExtra(EXTRA_CYVARIX_ORDER);
        } else {
            order = (CyvarixOrder) savedInstanceState.getSerializable(EXTRA_CYVARIX_ORDER);
        }

        // The literal key matches EXTRA_KEY_TOKEN.
        partnerToken = getIntent().getStringExtra("token");
        // Falls back to -1 when the extra is absent.
        paymentPointId = getIntent().getIntExtra(EXTRA_KEY_PAYMENTPOINTID, -1);
        // mCustomDialog exists only after this line, so subclasses must call super.onCreate before
        // showing dialogs.
        mCustomDialog = new CustomDialog(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass onCreate has set its layout, so the consumer_info view can be
        // found.
        super.onPostCreate(savedInstanceState);
        prepareConsumerInfo();
    }

    public void prepareConsumerInfo() {
        final View consumerView = findViewById(R.id.consumer_info);
        prepareConsumerInfo(consumerView);
    }

    public void prepareConsumerInfo(final View consumerView) {
        // Layouts without a consumer_info view are skipped silently.
        if (consumerView == null) {
            return;
        }
        // A tap opens the consumer information page in a web view dialog fragment.
        consumerView.setOnClickListener(v -> {
            WebViewDialogFragment dialogFragment = WebViewDialogFragment.newInstance(ApiConst.CONSUMER_INFO_URL_4);
            dialogFragment.show(getSupportFragmentManager(), WebViewDialogFragment.class.getSimpleName());
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public String getLastCardId(String msisdn) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        // A null msisdn is concatenated as the text null, so a lookup without a stored number uses
        // the key last_card_id_null.
        return sp.getString(SHARED_PREFS_LAST_CARD_ID + msisdn, null);
    }

    public void storeLastCardId(String msisdn, String lastCardId) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        // apply writes in the background, unlike the commit calls below, which write
        // synchronously.
        sp.edit().putString(SHARED_PREFS_LAST_CARD_ID + msisdn, lastCardId).apply();
    }

    protected void storeSkyCashCredentials(String msisdn, String password) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        // A null or empty number wipes the whole preferences file, including last card ids,
        // account info and the direct billing number, not just the credentials.
        if (msisdn == null || msisdn.length() == 0) {
            sp.edit().clear().commit();
        } else {
            sp.edit().putString(SHARED_PREFS_KEY_MSISDN, msisdn).commit();
            // The password is kept per number. A null password removes only that number's entry.
            if (password == null) {
                sp.edit().remove(SHARED_PREFS_KEY_CREDENTIALS + msisdn).commit();
            } else {
                sp.edit().putString(SHARED_PREFS_KEY_CREDENTIALS + msisdn, password).commit();
            }
        }
    }

    public void storeSkyCashAccountInfo(String accountInfo) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        sp.edit().putString(SHARED_PREFS_KEY_ACCOUNT_INFO, accountInfo).commit();
    }

    public String getSkyCashAccountInfo() {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        return sp.getString(SHARED_PREFS_KEY_ACCOUNT_INFO, null);
    }

    public String getSkyCashPassword(String msisdn) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        return sp.getString(SHARED_PREFS_KEY_CREDENTIALS + msisdn, null);
    }

    public String getMsisdnSkyCash() {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        return sp.getString(SHARED_PREFS_KEY_MSISDN, null);
    }

    protected String restoreMsisdnDirectBilling() {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        return sp.getString(SHARED_PREFS_KEY_MSISDN_DB, null);
    }

    protected void storeMsisdnDirectBilling(String password) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        // The parameter holds the value stored under the direct billing number key. A null or
        // empty value first clears every key in the file, and then the value is written anyway.
        if (password == null || password.length() == 0) {
            sp.edit().clear().commit();
        }
        sp.edit().putString(SHARED_PREFS_KEY_MSISDN_DB, password).commit();
    }

    public boolean validateMSISDN(String msisdn) {
        // matches() requires the whole string to fit. 123456789 and 48123456789 pass, while
        // +48123456789 and 12345678 fail. msisdn must be non-null.
        Pattern patternVariant1 = Pattern.compile("\\d{9}");
        Pattern patternVariant2 = Pattern.compile("48\\d{9}");

        return patternVariant1.matcher(msisdn).matches() || patternVariant2.matcher(msisdn).matches();
    }

    public boolean validatePIN(String pin, boolean isFirst) {
        // The first entry only checks the format: exactly four digits.
        if (isFirst) {
            Pattern pattern = Pattern.compile("\\d{4}");
            return pattern.matcher(pin).matches();
        } else {
            // rejects the last four digits when they are equal or form a run with step 1
            int value = Integer.parseInt(pin);
            // Traces: 1234 gives steps of -1 throughout and is rejected. 1357 has equal steps of
            // -2, but absDiff is 2, so it passes. 0123 parses to 123, the missing leading digit
            // reads as 0, and it is rejected as a run. This branch does not check the length, so
            // only the last four digits count, and non-numeric input throws NumberFormatException.
            int digit0 = value % 10;
            value /= 10;
            int digit1 = value % 10;
            value /= 10;
            int digit2 = value % 10;
            int diff = value / 10 % 10 - digit2;
            int absDiff = Math.abs(diff);
            if (diff != digit2 - digit1 || diff != digit1 - digit0 || !(absDiff == 1 || absDiff == 0)) {
                return true;
            }
        }
        return false;
    }

    public boolean validateCVV(String CVV) {
        // Exactly three or four digits; anything else, including spaces, fails.
        return Pattern.compile("\\d{3,4}").matcher(CVV).matches();
    }

    public boolean validatePassword(String password) {
        // Six to twelve characters in total, with at least one digit and one ASCII letter. The
        // lookaheads scan the whole string because matches() anchors it.
        return Pattern.compile("((?=.*\\d)(?=.*[a-zA-Z]).{6,12})").matcher(password).matches();
    }

    protected boolean validateCardNumber(String numberCard) {
        // Non-digits and the empty string fail here, which also keeps parseInt below from
        // throwing.
        if (!Pattern.compile("\\d+").matcher(numberCard).matches()) {
            return false;
        }
        int sum = 0;
        boolean alternate = false;
        // Luhn checksum from the rightmost digit: every second digit is doubled, and a result over
        // 9 becomes n % 10 + 1, its digit sum for 10 to 18. Example 79927398713: undoubled digits
        // sum to 42 and doubled ones to 28, so the total is 70 and the number is valid.
        for (int i = numberCard.length() - 1; i >= 0; i--) {
            int n = Integer.parseInt(numberCard.substring(i, i + 1));
            if (alternate) {
                n *= 2;
                if (n > 9) {
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }

        return sum % 10 == 0;
    }

    protected boolean validateCardExpires(String marchValue, String yearValue) {
        try {
            // The year and month strings are joined and read as yyyyMM, which yields the
            // first day of that month at midnight. A card counts as expired once that moment has
            // passed, and an unparsable string returns false.
            CharSequence serverDateMonth = yearValue + marchValue;
            // SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls
            // into the following year instead of failing to parse.
            Date serverDateFormat = new SimpleDateFormat("yyyyMM").
                    parse((String) serverDateMonth);
            return serverDateFormat.after(new Date());
        } catch (ParseException e) {
            DalmeviaLog.w(TAG, "Wrong date format");
        }
        return false;
    }

    public int getCardType(JSONObject jsonObject) throws JSONException {
        // Matching is a case-insensitive substring test on shortCardNumber, and visa is checked
        // first. A missing key throws JSONException.
        if (jsonObject.getString("shortCardNumber").toLowerCase().contains("visa")) {
            return CARD_TYPE_VISA;
        } else if (jsonObject.getString("shortCardNumber").toLowerCase().contains("mastercard")) {
            return CARD_TYPE_MASTERCARD;
        } else {
            return CARD_TYPE_OTHER;
        }
    }

    public JSONObject getDefaultCard(JSONArray creditCardsArray) throws JSONException {
        // A null or empty array gives null.
        if (creditCardsArray == null || creditCardsArray.length() < 1) {
            return null;
        }
        // Uses the last card id saved for the stored number. When none is saved, or no card's
        // lnodeInternalCardId matches it, the first card is returned.
        String lastId = getLastCardId(getMsisdnSkyCash());
        for (int i = 0; i < creditCardsArray.length(); i++) {
            JSONObject jsonObject = creditCardsArray.getJSONObject(i);
            if (jsonObject.getString("lnodeInternalCardId").equals(lastId)) {
                return jsonObject;
            }
        }
        return creditCardsArray.getJSONObject(0);
    }

    public static String formatCreditCardNumber(String number) {
        // Values shorter than four characters come back unchanged. Longer ones keep only the last
        // four, so 1234567812345678 becomes **** 5678.
        if (number.length() < 4) {
            return number;
        }

        return "**** " + number.substring(number.length() - 4, number.length());
    }

    public String getPartnerToken() {
        return partnerToken;
    }

    public int getPaymentPointId() {
        return paymentPointId;
    }

    public CyvarixOrder getCyvarixOrder() {
        return order;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes this class's order field, which onCreate reads back under the same key after
        // recreation.
        outState.putSerializable(EXTRA_CYVARIX_ORDER, order);
    }

    public void enableChangeScreenOrientation() {
        // Clamps at zero so unmatched enable calls cannot drive the counter negative. For example,
        // two disables followed by three enables give 2, 1, 0, 0, and orientation returns to the
        // sensor at 0.
        disableChangeScreenOrientationCounter -= 1;
        if (disableChangeScreenOrientationCounter <= 0) {
            disableChangeScreenOrientationCounter = 0;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public void disableChangeScreenOrientation() {
        // Locks to the orientation that matches the current display rotation and configuration.
        // For example, rotation 270 in landscape locks reverse landscape, and rotation 0 in
        // portrait locks portrait.
        int orient = getResources().getConfiguration().orientation;

        int or = ((WindowManager) getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (or) {
            case Surface.ROTATION_270:
                if (orient == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (orient == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_90:
                if (orient == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            default:
                if (orient == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
        // Every call counts, even one made while already locked, so each call needs its own
        // enable.
        disableChangeScreenOrientationCounter += 1;
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller receives RESULT_CANCELED unless a
        // result was set earlier.
        finish();
    }
}
