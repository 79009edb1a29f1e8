/*
 * Builds the request body for the "selfRegister" procedure from four positional string parameters:
 * session id, account name, email and write credentials. No request time or hash is added, and
 * locale and the welcome-SMS flag are fixed values.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyCashCreateAccountAsyncTask extends SkyCashAsyncTask {

    public SkyCashCreateAccountAsyncTask(PaymentsBaseActivity activity, SkyCashResponseListener responseListener, int param){
        super(activity, responseListener, param);
    }

    @Override
    protected String createRequest(String... params) {
        String sessionId = params[0];
        String accountName = params[1];
        String email = params[2];
        String writeCredentials = params[3];

        JSONObject json = new JSONObject();
        try {
            json.put("accountName", accountName);
            json.put("email", email);
            json.put("locale", "pl");
            json.put("writeCredentials", writeCredentials);
            // Sent as the string "false", not a JSON boolean.
            json.put("sendWelcomeSms", "false");
            json.put("appType", appType);
            json.put("sessionId", sessionId);
            json.put("procedureName", "selfRegister");
        } catch (JSONException e) {
            // Execution falls through, so whatever keys were put before the failure are still
            // returned as the request.
            e.printStackTrace();
        }
        return json.toString();
    }
}
