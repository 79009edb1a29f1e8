/*
 * Builds the request body for the "forgotPassword" procedure from a single activation code,
 * signing it with a hash over the derived id, merchantId, the request time and key. Application
 * type fields are fixed constants, so only the activation code varies between calls.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyCashForgotPasswdAsyncTask extends SkyCashAsyncTask {

    public SkyCashForgotPasswdAsyncTask(PaymentsBaseActivity activity, SkyCashResponseListener responseListener, int param){
        super(activity, responseListener, param);
    }

    @Override
    protected String createRequest(String... params) {
        String activationCode = params[0];

        // The same false flag is used by every task in this package when deriving the id from the
        // activation code.
        String skyCashId = createSkyCashId(activationCode, false);
        // Taken once so the requestTime field and the hash input cannot differ.
        String requestTime = getFormattedRequestTime();
        JSONObject json = new JSONObject();
        try {
            json.put("businessApplicationType", "POCZTA_POLSKA");
            json.put("clientApplicationType", "ANDROID");
            json.put("skyCashId", skyCashId);
            json.put("procedureName", "forgotPassword");
            json.put("appType", appType);
            json.put("requestTime", requestTime);
            json.put("hash", calcHash(skyCashId, merchantId, requestTime, key));
            json.put("merchantId", merchantId);
        } catch (JSONException e) {
            // The partly built object is still serialized and returned below.
            e.printStackTrace();
        }
        return json.toString();
    }


}
