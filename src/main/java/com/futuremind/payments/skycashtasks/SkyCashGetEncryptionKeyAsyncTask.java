/*
 * Builds the request body for the "getEncryptionKey" procedure, which needs only an existing
 * session id and a fixed service name. No hash, merchant id or request time is attached.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyCashGetEncryptionKeyAsyncTask extends SkyCashAsyncTask {

    public SkyCashGetEncryptionKeyAsyncTask(PaymentsBaseActivity activity, SkyCashResponseListener responseListener, int param){
        super(activity, responseListener, param);
    }

    @Override
    protected String createRequest(String... params) {
        // Only params[0] is read; any further params are ignored, and an empty call throws.
        String sessionId = params[0];
        JSONObject json = new JSONObject();
        try {
            json.put("serviceName", "centrumKart");
            json.put("sessionId", sessionId);
            json.put("procedureName", "getEncryptionKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
