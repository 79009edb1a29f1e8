/*
 * A lazily created singleton with stateless device checks: whether the SIM is ready, which
 * operator code the SIM reports, and whether the screen diagonal exceeds six inches.
 */
package com.futuremind.payments.utils;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;

/**
 * Sim status check: sim state, network operator; screen size check
 */
@Deprecated
public class Transformer {

    private static final String TAG = Transformer.class.getSimpleName();
    /**
     * volatile lets double-checked locking in getInstance publish a fully constructed instance to
     * other threads.
     */
    private volatile static Transformer mInstance;
    public static final String OPERATOR_TMOBILEPL = "26002";

    private Transformer() {
    }

    public static Transformer getInstance() {
        // The unlocked check skips synchronisation once the instance exists; the second check
        // inside the lock stops two racing threads from each creating one.
        if (mInstance == null) {
            synchronized (Transformer.class) {
                if (mInstance == null) {
                    mInstance = new Transformer();
                }
            }
        }
        return mInstance;
    }

    /**
     * Checks if sim is ready
     */
    public boolean isSimAvailable(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Gets SIM card network operator or blank string if sim is not readable
     */
    public String getSimOperator(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        String ret = "";
        // Any SIM state other than READY (absent, locked and so on) yields the empty string, which
        // callers can compare against.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            ret = telephonyManager.getSimOperator();
            DalmeviaLog.d(TAG, "Sim state: " + telephonyManager.getSimState()
                    + ", operator name: " + telephonyManager.getSimOperatorName()
                    + ", operator: " + telephonyManager.getSimOperator());
        } else {
            DalmeviaLog.w(TAG, "Sim state: " + telephonyManager.getSimState());
        }
        return ret;
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException.
     */
    public boolean isTablet(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by the float dpi give inches per side; 1080 by 1920 pixels at 480 dpi is
        // 2.25 by 4 inches, a diagonal of about 4.59, so false.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        return screenInches > 6.0;
    }

}
