/*
 * Builds the "activationPhraseRequest" body from an activation code, with optional captcha text.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyCashPhoneNumberTestAsyncTask extends SkyCashAsyncTask {

    public SkyCashPhoneNumberTestAsyncTask(PaymentsBaseActivity activity, SkyCashResponseListener responseListener, int param) {
        super(activity, responseListener, param);
    }

    @Override
    public String createRequest(String... params) {
        String activationCode = params[0];
        String skyCashId = createSkyCashId(activationCode, false);
        JSONObject json = new JSONObject();
        try {
            // Captcha is read from params[1] only when more than one param is given; with just the
            // activation code the key is omitted entirely.
            if (params.length > 1) {
                json.put("captchaText", params[1]);
            }
            json.put("skyCashId", skyCashId);
            json.put("procedureName", "activationPhraseRequest");

        } catch (JSONException e) {

            e.printStackTrace();
        }
        return json.toString();
    }

}
