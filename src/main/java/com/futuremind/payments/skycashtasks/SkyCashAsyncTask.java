/*
 * Base for SkyCash calls run off the UI thread. A subclass supplies either one JSON body through
 * createRequest or an ordered list through createRequests, and doInBackground posts it with
 * connect. Before the call, orientation changes are disabled on the activity and blocking tasks
 * show a progress dialog. Afterwards, onPostExecute dismisses the dialog and hands the JSON result
 * and requestTypeId to the listener. Network and parse failures inside connect come back as an
 * object holding result_error rather than as an exception.
 */
package com.futuremind.payments.skycashtasks;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.PaymentsBaseActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.cyvarix.common.views.ProgressDialog;

public abstract class SkyCashAsyncTask extends AsyncTask<String, Integer, JSONObject> {

    private static final String TAG =SkyCashAsyncTask.class.getSimpleName();

	/**
	 * Set only for blocking tasks; a null value also means no dialog is open.
	 */
	protected Dialog dialog;

	protected PaymentsBaseActivity activity;
	protected SkyCashResponseListener listener;
	protected String merchantId = "YOUR_MERCHANT_ID";
	protected String key = "YOUR_MERCHANT_KEY";
	protected String urlString = "https://mars.skycash.com/tip/merchant/request";
	protected String appType = "android";
	/**
	 * Passed back unchanged with the result, so the listener can tell which call answered.
	 */
	protected int requestTypeId;
	protected boolean blocking = true;

	public void setKeepAlive(HttpURLConnection urlConnection) {
		// From Ice Cream Sandwich on, requests send Connection: close; older releases ask for
		// keep-alive with a five-second timeout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			urlConnection.setRequestProperty("Connection", "close");
		} else {
			urlConnection.setRequestProperty("Connection", "keep-alive");
			urlConnection.setRequestProperty("Keep-Alive", "timeout=5");
		}
	}

	public SkyCashAsyncTask(PaymentsBaseActivity activity,
							SkyCashResponseListener listener, int requestTypeId, boolean blocking) {
		this.activity = activity;
		this.listener = listener;
		this.requestTypeId = requestTypeId;
		this.blocking = blocking;
	}

	public SkyCashAsyncTask(PaymentsBaseActivity activity,
			SkyCashResponseListener listener, int requestTypeId) {
		this(activity, listener, requestTypeId, true);
	}


	/**
	 * Both builders return null by default; a subclass overrides one of them, and doInBackground
	 * tries createRequest first.
	 */
	protected String createRequest(String ... input){
		return null;
	}

	protected List<String> createRequests(String... input){
		return null;
	}

	/**
	 * Posts one JSON body and returns the reply as an object. Any failure becomes {"result_error":
	 * message}, with the message taken from the string resource chosen on that path.
	 */
	protected JSONObject connect(String jsonRequest) {
		URL url = null;
		HttpsURLConnection urlConnection = null;
		int skycash_error_wrong_serwer_response = 0;
		InputStream is = null;

		try {
			url = new URL(urlString);
			
			// the request body carries card data and passwords, so only its size is logged
			DalmeviaLog.d(TAG, "request length: " + jsonRequest.length());
			byte[] postData = jsonRequest.getBytes("UTF-8");

			urlConnection = (HttpsURLConnection) url.openConnection();

			urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			urlConnection.setFixedLengthStreamingMode(postData.length);
			urlConnection.setConnectTimeout(20*1000);
			urlConnection.setReadTimeout(30*1000);
			setKeepAlive(urlConnection);
			urlConnection.setRequestMethod("POST");

			urlConnection.setDoOutput(true);
			urlConnection.setInstanceFollowRedirects(true);

			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			out.write(postData);
			out.flush();

			int code = urlConnection.getResponseCode();
			// Any status other than 200 skips reading the body and falls through to the error
			// object below.
			if (code !=  200) {
				DalmeviaLog.e(TAG, activity.getString(R.string.skycash_error_wrong_serwer_response) 
						+ " code:" + code);
				skycash_error_wrong_serwer_response = R.string.skycash_error_wrong_serwer_response;
			} else {
				is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			    StringBuilder sb = new StringBuilder();
			    String line = null;
			    while ((line = reader.readLine()) != null) {
			      sb.append(line);
			    }
			    
				// An array reply such as [{...},{...}] is returned as {"result": [...]};
				// SkyCashChangePasswordAsyncTask reads that key.
				if((sb.length() > 0) && (sb.charAt(0) == '[')){
					JSONObject json = new JSONObject();
					JSONArray jarr = new JSONArray(sb.toString());
					json.put("result", jarr);
					return json;
				}else{
					return new JSONObject(sb.toString());
				}
			}
		} catch (IOException e) {
			skycash_error_wrong_serwer_response = R.string.skycash_error_io_exception;
		} catch (Exception e) {
			DalmeviaLog.e(TAG, "skycash request", e);
			skycash_error_wrong_serwer_response = R.string.skycash_error_processing_error;
		} finally {
			// Also runs on the success return, so the stream and connection are released on every
			// path.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		try {
			return new JSONObject().put("result_error", activity.getString(skycash_error_wrong_serwer_response));
		} catch (JSONException e) {
		}

		return null;
	}

	@Override
	protected void onPreExecute() {
		activity.disableChangeScreenOrientation();
		if (blocking) {
			dialog = new ProgressDialog(activity);
			dialog.show();	
		}
	}

	@Override
	protected JSONObject doInBackground(String... input) {
		
		// createRequest is called a second time to get the body that is sent, so that body carries
		// a fresh requestTime.
		if (createRequest(input) != null) {
			return connect(createRequest(input));
		} else if (createRequests(input) != null) {
			// Requests run in list order. A reply whose result equals Ok, ignoring case, lets the
			// next one run; a missing result key counts as failure.
			List<String> requests = createRequests(input);
			JSONObject result = null;
			for (int i = 0; i < requests.size(); i++) {
				result = connect(requests.get(i));
				try {
					if ("Ok".equalsIgnoreCase(result.getString("result"))) {
						continue;
					}
				} catch (JSONException e) {
				}
				// stop at the first request that did not succeed
				return result; 
			}
			// Reached only when every reply was Ok, and returns the last one; an empty list
			// returns null.
			return result;
		} else {
			// Thrown both when no builder is overridden and when a builder failed and returned
			// null.
			throw new IllegalStateException("No requests were provided for the task to be executed.");
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		DalmeviaLog.d(TAG, result+"");
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			activity.enableChangeScreenOrientation();
		}
		if (listener != null) {
			listener.setResponse(result, requestTypeId);
		}
	}

	@Override
	protected void onCancelled() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			activity.enableChangeScreenOrientation();
		}
	}
	
	/**
	 * With hasSkyCashId set, the value passes through unchanged. Otherwise an 11-character number
	 * only gets "phone:", and any other length also gets "48", so "123456789" becomes
	 * "phone:48123456789".
	 */
	protected String createSkyCashId(String phone, boolean hasSkyCashId) {
		
		if(hasSkyCashId)
			return phone;
		
		if(phone.length() == 11)
			return "phone:" + phone;
		else
			return "phone:" + "48" + phone;
	}
	
	/**
	 * Joins the four parts with no separator and returns their MD5 as lowercase hex.
	 */
	public static  String calcHash(String phone, String merchant, String requestTime, String key){
		
		String hash=phone+merchant+requestTime+key;
		String md5 =(md5(hash));
		return md5;
	
	}
	
	public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking makes the byte unsigned and padding keeps two digits, so 0x0a gives "0a"
                // and a successful digest yields 32 characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable, leaving the hash empty.
        return "";
    }
	
	protected String getFormattedRequestTime() {
		long requestTime = System.currentTimeMillis();
		// Uses the device time zone and a 24-hour clock, giving 14 digits with the year first.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(requestTime));
	}
	
}
