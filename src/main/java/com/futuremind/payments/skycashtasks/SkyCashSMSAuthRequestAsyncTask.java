/*
 * Builds a "loginUser" request carrying credentials, the derived id, a fixed display size, locale
 * and application type. No merchant id, request time or hash is added.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyCashSMSAuthRequestAsyncTask extends SkyCashAsyncTask {


	public SkyCashSMSAuthRequestAsyncTask(PaymentsBaseActivity activity, SkyCashResponseListener responseListener, int param){
		super(activity, responseListener, param);
	}

	@Override
	protected String createRequest(String... params) {
		/*
		 * Sky Cash Login SMS Authentication Request 
		 */
		String activationCode = params[0];
		// Parameter order is activation code first, then credentials; other params are ignored.
		String credentials = params[1];
		
		String skyCashId = createSkyCashId(activationCode, false);
		
		JSONObject json = new JSONObject();
		try {
			json.put("credentials", credentials);
			json.put("displaySize", "200x200");
			json.put("skyCashId", skyCashId);
			// Uses the key "applicationType" with a fixed value rather than the inherited appType
			// field.
			json.put("applicationType", "ANDROID");
			json.put("locale", "pl");
			json.put("procedureName", "loginUser");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}

}
