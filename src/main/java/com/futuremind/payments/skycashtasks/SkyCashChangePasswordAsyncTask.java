/*
 * Changes a SkyCash password in one POST whose body is a JSON array. The array holds a login
 * request built by SkyCashLoginAsyncTask, then a changePassword request with the new password and
 * the writeCreds flag. The reply array is folded into one object: the login entry's sessionId and
 * errorMessage are copied onto the change entry, which goes to the listener.
 */
package com.futuremind.payments.skycashtasks;

import android.app.Dialog;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;

public class SkyCashChangePasswordAsyncTask extends SkyCashAsyncTask {
	
	private static final Object TAG = SkyCashChangePasswordAsyncTask.class.getSimpleName();

	public SkyCashChangePasswordAsyncTask(PaymentsBaseActivity activity,
			SkyCashResponseListener listener, int requestTypeId) {
		super(activity, listener, requestTypeId);
	}

	@Override
	protected String createRequest(String... input) {
		
		// Inputs in order: phone, current password, new password, writeCreds.
		String phone = createSkyCashId(input[0], false);
		String password = input[1];
		String newPassword = input[2];
		String writeCreds = input[3];
		
		JSONObject jsonObjectLogin = new JSONObject();
		try {
			// The login task is used only to build its body, so it gets no activity or listener
			// and is not blocking; if its output fails to parse, an empty object takes the first
			// slot.
			jsonObjectLogin = new JSONObject(new SkyCashLoginAsyncTask(null, null, 0, false).createRequest(input[0], password));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(jsonObjectLogin);
		
		JSONObject jsonObject = new JSONObject();
		try {
			
			String formattedRequestTime = getFormattedRequestTime();
			
			jsonObject.put("newPassword", newPassword);
			jsonObject.put("writeCreds", writeCreds);
			jsonObject.put("merchantId", merchantId);
			jsonObject.put("appType", appType);
			jsonObject.put("requestTime", formattedRequestTime);
			jsonObject.put("hash", calcHash(phone, merchantId, formattedRequestTime, key));
			jsonObject.put("skyCashId", phone);
			jsonObject.put("procedureName", "changePassword");
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		jsonArray.put(jsonObject);
		
		return jsonArray.toString();
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		DalmeviaLog.d(TAG, result+"");
		Dialog dialog = this.dialog;
		if (dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
			activity.enableChangeScreenOrientation();
		}
		try {
			
			// connect wraps an array reply under result. An error object from connect has no such
			// key, so it ends up in the catch below.
			JSONArray results = result.getJSONArray("result");
			
			JSONObject jsonLoginObject = results.getJSONObject(0);
			
			String errorMessage = null;
			if(jsonLoginObject.has("errorMessage"))errorMessage = jsonLoginObject.getString("errorMessage");
		
			String sessionId = null;
			if(jsonLoginObject.has("sessionId")) sessionId = jsonLoginObject.getString("sessionId");
			
			// A missing second entry is replaced by an empty object, so the login fields still
			// reach the listener.
			JSONObject jsonChangePwdObject = results.optJSONObject(1);
			if (jsonChangePwdObject == null) jsonChangePwdObject = new JSONObject();
			jsonChangePwdObject.put("sessionId", sessionId);
			if(errorMessage != null) jsonChangePwdObject.put("errorMessage", errorMessage);
			
			if (listener != null) {
				listener.setResponse(jsonChangePwdObject, requestTypeId);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			if (listener != null) {
				try {
					// Any parse failure reaches the listener as an object holding only
					// errorMessage.
					listener.setResponse(new JSONObject().put("errorMessage", String.valueOf(e.getMessage())), requestTypeId);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}
