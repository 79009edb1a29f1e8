/*
 * Builds the signed "loginUser" request from an activation code and credentials, optionally with
 * captcha text, and passes the getBack flag on to the base task. The hash covers the derived id,
 * merchantId, the request time and key. Failures while building are logged and the partial body is
 * still returned.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;

public class SkyCashLoginAsyncTask extends SkyCashAsyncTask {
	/**
	 * Holds the same text as SkyCashResponseListener.JSON_VALUE_NOT_AUTHORIZED_MSG, so either
	 * constant matches the same error.
	 */
	public static final String ERROR_NOT_AUTHORIZED = "NOT_AUTHORIZED_MSG";
	
	private static final String TAG = "SkyCashLoginAsyncTask";

	public SkyCashLoginAsyncTask(PaymentsBaseActivity activity,
			SkyCashResponseListener responseListener, int param, boolean getBack) {
		// This is the only task here that uses the four-argument base constructor with getBack.
		super(activity, responseListener, param, getBack);
	}

	@Override
	protected String createRequest(String... params) {
		String activationCode = params[0];
		String credentials = params[1];

		String skyCashId = createSkyCashId(activationCode, false);

		JSONArray loginParameters = new JSONArray();
		JSONObject json = new JSONObject();
		try {
			json.put("credentials", credentials);
			json.put("displaySize", "200x200");
			json.put("skyCashId", skyCashId);
			// Captcha text is taken from params[3] only when at least four params are given;
			// params[2] is never read, so callers must keep that slot filled.
			if (params.length > 3) {
				json.put("captchaText", params[3]);
			}
			json.put("locale", "pl");
			json.put("appType", appType);
			json.put("merchantId", merchantId);
			// Computed once so the requestTime field and the hash input match exactly.
			String requestTime = getFormattedRequestTime();
			json.put("requestTime", requestTime);
			json.put("hash", calcHash(skyCashId, merchantId, requestTime, key));
			json.put("procedureName", "loginUser");
			loginParameters.put(json);
		} catch (JSONException e) {
			// Errors go to DalmeviaLog instead of the stack trace, and the method still returns
			// the keys put so far.
			DalmeviaLog.e(TAG, "Wrong login data: ", e);
		}
		
		return json.toString();
	}

}
