/*
 * Single-step card registration for SkyCash. createRequest builds one addCard JSON body from the
 * phone, card fields, cvv and session id, signed with a hash of the id, merchant, time and key.
 * The base task therefore takes its single-request path.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class SkyCashAddCreditCardAsyncTask extends SkyCashAsyncTask {
	private static final Object TAG = SkyCashAddCreditCardAsyncTask.class.getSimpleName();

	public SkyCashAddCreditCardAsyncTask(PaymentsBaseActivity activity,
										 SkyCashResponseListener listener, int requestTypeId) {
		super(activity, listener, requestTypeId);
	}

	//following parameters: skyCashId (phone number), cardNr, month, year, name (cvv), session id
	@Override
	protected String createRequest(String... input) {

		// Passing false means the first input is a bare phone number and gets the "phone:" prefix.
		String skyCashId = createSkyCashId(input[0], false);
		String cardNr = input[1];
		String month = input[2];
		String year = input[3];
		String name = input[4];
		String sessionId = input[5];

		// Taken once so the requestTime field and the hash use the same value.
		String formattedRequestTime = getFormattedRequestTime();

		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("skyCashId", skyCashId);
			jsonObject.put("merchantId", merchantId);
			jsonObject.put("appType", appType);
			jsonObject.put("requestTime", formattedRequestTime);
			jsonObject.put("hash", calcHash(skyCashId, merchantId, formattedRequestTime, key));
			jsonObject.put("cardNr", cardNr);
			jsonObject.put("month", month);
			jsonObject.put("year", year);
			jsonObject.put("name", name);
			jsonObject.put("sessionId", sessionId);
			jsonObject.put("procedureName", "addCard");

		} catch (JSONException e) {
			e.printStackTrace();
			// With both builders returning null, doInBackground then throws IllegalStateException.
			return null;
		}

		return jsonObject.toString();

	}


	@Override
	protected List<String> createRequests(String... strings) {
		return null;
	}
}
