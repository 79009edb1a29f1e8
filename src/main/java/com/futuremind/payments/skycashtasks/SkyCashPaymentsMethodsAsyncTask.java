/*
 * Builds the signed "getPaymentMethods" request from an activation code and a session id. The hash
 * covers the derived id, merchantId, the request time and key, and the derived id is also sent in
 * clear. Build failures are logged and the partial body is still returned.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;

public class SkyCashPaymentsMethodsAsyncTask extends SkyCashAsyncTask {

	private static final String TAG = "SkyCashPaymentsMethodsAsyncTask";

	public SkyCashPaymentsMethodsAsyncTask(PaymentsBaseActivity activity, SkyCashResponseListener responseListener, int param){
		super(activity, responseListener, param);
	}

	@Override
	protected String createRequest(String... params) {
		
		// params[0] is an activation code, converted to the id before use, so it is never sent
		// raw.
		String skyCashId = createSkyCashId(params[0], false);
		String sessionId = params[1];
		
		JSONArray loginParameters = new JSONArray();
		JSONObject json = new JSONObject();
		// Taken before the try block and reused for both the field and the hash, which keeps them
		// consistent.
		String requestTime = getFormattedRequestTime();
		try {
			json.put("appType", appType);
			json.put("requestTime", requestTime);
			json.put("hash", calcHash(skyCashId, merchantId, requestTime, key));
			json.put("merchantId", merchantId);
			json.put("procedureName", "getPaymentMethods");
			json.put("sessionId", sessionId);
			json.put("skyCashId", skyCashId);
			loginParameters.put(json);
		} catch (JSONException e) {
			// No early return: the keys put before the failure are still serialized.
			DalmeviaLog.e(TAG, "Wrong payments methods data: ", e);
		}
		
		return json.toString();
	}
	
}
