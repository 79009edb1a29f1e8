/*
 * Builds a "loginUser" request with the same keys and fixed values as
 * SkyCashSMSAuthRequestAsyncTask, so both produce identical bodies for the same params. Only the
 * task class and the int given to the constructor set them apart.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyCashSmsTokenVerifyAsyncTask extends SkyCashAsyncTask {

	public SkyCashSmsTokenVerifyAsyncTask(PaymentsBaseActivity activity, SkyCashResponseListener responseListener, int param){
		super(activity, responseListener, param);
	}

	@Override
	protected String createRequest(String... params) {
		String activationCode = params[0];
		// Expects at least two params, activation code then credentials; any extra params are
		// ignored.
		String credentials = params[1];

		String skyCashId = createSkyCashId(activationCode, false);
		
		JSONObject json = new JSONObject();
		try {
			json.put("credentials", credentials);
			json.put("displaySize", "200x200");
			json.put("skyCashId", skyCashId);
			json.put("applicationType", "ANDROID");
			json.put("locale", "pl");
			// Same procedure name as the other login tasks, so the server sees this as a login
			// call.
			json.put("procedureName", "loginUser");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}

}
