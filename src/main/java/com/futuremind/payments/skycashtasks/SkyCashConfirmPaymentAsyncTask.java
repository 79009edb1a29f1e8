/*
 * Builds the request body for the "confirmPayment" procedure from four positional string
 * parameters, using merchantId, appType, key and helper methods inherited from SkyCashAsyncTask.
 * The timestamp and hash are computed here, so every call produces a fresh signed request. Unlike
 * most sibling tasks, a JSON failure yields null instead of a partial body.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class SkyCashConfirmPaymentAsyncTask extends SkyCashAsyncTask {

    private static final Object TAG = SkyCashConfirmPaymentAsyncTask.class.getSimpleName();

    public SkyCashConfirmPaymentAsyncTask(PaymentsBaseActivity activity, SkyCashResponseListener responseListener, int param){
        super(activity, responseListener, param);
    }

    @Override
    protected String createRequest(String... params) {
        // Parameter order is fixed: activation code, credentials, session id, payment schedule;
        // fewer than four params throws ArrayIndexOutOfBoundsException.
        String skyCashId = createSkyCashId(params[0], false);
        String credentials = params[1];
        String sessionId = params[2];
        String paymentSchedule = params[3];

        // The time is captured once so that the sent requestTime and the value folded into the
        // hash are the same string.
        String requestTime = getFormattedRequestTime();
        JSONObject json = new JSONObject();
        try {
            json.put("paymentReference", "---");
            json.put("cmessage", paymentSchedule);
            json.put("credentials", credentials);
            json.put("merchantId", merchantId);
            json.put("appType", appType);
            json.put("requestTime", requestTime);
            json.put("hash", calcHash(skyCashId, merchantId, requestTime, key));
            json.put("sessionId", sessionId);
            json.put("procedureName", "confirmPayment");
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers receive null here rather than a partly filled object, so the result must be
            // null-checked.
            return null;
        }
        return json.toString();
    }
}
