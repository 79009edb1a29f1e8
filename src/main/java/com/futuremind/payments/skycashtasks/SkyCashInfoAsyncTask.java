/*
 * Builds the request body for the "getInfo" procedure from an activation code and a session id,
 * and points this task at its own endpoint.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyCashInfoAsyncTask extends SkyCashAsyncTask {

    public SkyCashInfoAsyncTask(PaymentsBaseActivity activity, SkyCashResponseListener responseListener, int param){
        super(activity, responseListener, param);
        // Assigned after super(...) returns, so this value replaces anything the base constructor
        // stored in urlString, for this task only.
        this.urlString = "https://pluto.skycash.com/tip/request";
    }

    @Override
    protected String createRequest(String... params) {
        String activationCode = params[0];
        String sessionId = params[1];

        // The derived id, not the raw activation code, is what the request carries.
        String skyid = createSkyCashId(activationCode, false);
        JSONObject json = new JSONObject();
        try {
            json.put("skyCashId", skyid);
            json.put("sessionId", sessionId);
            json.put("procedureName", "getInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
