/*
 * Runs the three remote payment calls for intents started by PaymentsServiceHelper. onStartCommand
 * reads the request-type code stored under GET_FORM_SERVER, then takes the caller's
 * ResultReceiver, the target URL and the prepared XML body from the intent and hands them to one
 * task method. For a non-null URL, each task tags the shared bundle with its request type, reports
 * STATUS_RUNNING and posts the XML as text/xml through an AsyncHttpClient. The response callback
 * gets this service and the receiver. Payment point types can be cached in SharedPreferences as
 * JSON and read back statically by id.
 */
package pl.dalmevia.mobile.avantispayments.sevice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.avantispayments.parser.entities.PaymentPoint;
import pl.dalmevia.mobile.avantispayments.parser.entities.PaymentPointsResponse;
import pl.dalmevia.mobile.avantispayments.receivers.Receiver;

import com.loopj.android.http.AsyncHttpClient;
import unnamed.OrderGetIntCallback;
import unnamed.OrderGetCallback;
import unnamed.PaymentPointsCallback;

public class PaymentsService extends Service implements PaymentsServiceContract {
	public String text;
	/**
	 * Rebuilt by each task with its request-type code; only paymentsTask sends it, and only on an
	 * encoding failure.
	 */
	public Bundle bundle;
	/**
	 * Each start command replaces it, so it always holds the latest request's receiver.
	 */
	public ResultReceiver receiver;
	public HttpResponse response;
	public int orderType;

	public static final String TAG = "PaymentsService";
	public static final String SP_NAME_PP = "pl.dalmevia.mobile.avantispayments.sevice.pp";
	public static final String SP_KEY_PP = "pp";

	/**
	 * The service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		DalmeviaLog.i("PaymentsService", "Start service");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		DalmeviaLog.i("PaymentsService", "End service");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With the default return value the system may restart the service with a null intent, so
		// the intent is checked before any extra is read.
		if (intent != null) {
			
			// A missing extra gives -1, which falls to default, so the intent is ignored.
			int getFromServer = intent.getIntExtra(
					PaymentsServiceHelper.GET_FORM_SERVER, -1);
			switch (getFromServer) {
			case PaymentsServiceHelperContract.EXTRA_GET_PAYMENTS_POINTS:
				// The parceled ResultReceiver forwards send() back to the caller's
				// RestResultReceiver.
				receiver = intent
						.getParcelableExtra(SERVICE_CALLBACK_EXTRA);
				String commandGetPaymentsPoint = intent
						.getStringExtra(COMMAND_EXTRA);
				String xmlGetPaymnetsPoint = intent
						.getStringExtra(PaymentsServiceHelperContract.EXTRA_XML_PAYMENTS_POINT);

				// Without SERVICE_CALLBACK_EXTRA the receiver is null and the request is not sent
				// at all, because every task reports through it.
				if (receiver != null)
					paymentsTask(receiver, commandGetPaymentsPoint,
							xmlGetPaymnetsPoint);
				break;
			case PaymentsServiceHelperContract.EXTRA_ORDER_NEW_REQUEST:
				receiver = intent
						.getParcelableExtra(SERVICE_CALLBACK_EXTRA);
				String commandPaymentsPoint = intent
						.getStringExtra(COMMAND_EXTRA);
				String argXMLorderRequest = intent
						.getStringExtra(PaymentsServiceHelperContract.EXTRA_XML_ORDER_NEW_REQUEST);
				// An absent type reads as -1 and is still forwarded to OrderGetIntCallback
				// unchanged.
				int argXmlOrderRequestType = intent
						.getIntExtra(
								PaymentsServiceHelperContract.EXTRA_ORDER_NEW_REQUEST_TYPE,
								-1);
				// The request carries partner and customer tokens, so its content is not logged
				DalmeviaLog.i("PaymentsService", "Order new request");
				if (receiver != null)
					orderNeRequestTask(receiver, commandPaymentsPoint,
							argXMLorderRequest, argXmlOrderRequestType);
				break;
			case PaymentsServiceHelperContract.EXTRA_AUTH_REQUEST:
				receiver = intent
						.getParcelableExtra(SERVICE_CALLBACK_EXTRA);
				String commandAuthRequest = intent
						.getStringExtra(COMMAND_EXTRA);
				String argXMLAuthRequest = intent
						.getStringExtra(PaymentsServiceHelperContract.EXTRA_XML_AUTH_REQUEST);
				// The request carries PIN and card data, so its content is not logged
				DalmeviaLog.i("PaymentsService", "Authorize order request");
				if (receiver != null)
					orderAuthorizeOrdertTask(receiver, commandAuthRequest,
							argXMLAuthRequest);
				break;

			default:

				break;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Posts the authorization XML to url; OrderGetCallback handles the response and the final
	 * status.
	 */
	private void orderAuthorizeOrdertTask(ResultReceiver receiver, String url,
			String requestContent) {
		DalmeviaLog.d(TAG, "orderAuthorizeOrdertTask");
		bundle = new Bundle();
		bundle.putInt(PaymentsServiceHelper.GET_FORM_SERVER,
				PaymentsServiceHelperContract.EXTRA_AUTH_REQUEST);
		if (url == null) {
		} else {
			// The caller sees STATUS_RUNNING before the request starts.
			receiver.send(Receiver.STATUS_RUNNING, Bundle.EMPTY);
			AsyncHttpClient client = new AsyncHttpClient();
			// The timeout is in milliseconds, so 25000 means 25 seconds.
			client.setTimeout(25000);
			DalmeviaLog.i(TAG, url);

			// Post the authorize request
			StringEntity postEntity;
			try {
				postEntity = new StringEntity(requestContent, "UTF-8");
			

			client.post(getApplicationContext(), url, postEntity,
					"text/xml", new OrderGetCallback(this, receiver));
			} catch (Exception e) { // the encoding failure: UnsupportedEncodingException on Android, unchecked with httpcore 4.4
			
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Same flow as the authorize task, except that the order type is passed on to
	 * OrderGetIntCallback along with the receiver.
	 */
	private void orderNeRequestTask(ResultReceiver receiver, String url,
			String requestBody, int orderTypeRequest) {
	
		bundle = new Bundle();
		bundle.putInt(PaymentsServiceHelper.GET_FORM_SERVER,
				PaymentsServiceHelperContract.EXTRA_ORDER_NEW_REQUEST);

		if (url == null) {

		} else {
			receiver.send(Receiver.STATUS_RUNNING, Bundle.EMPTY);
			// Create the HTTP client
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(25000);

			// Post new orderRequest
			try {
				StringEntity postEntity = new StringEntity(requestBody, "UTF-8");
				client.post(getApplicationContext(), url, postEntity, "text/xml",
						new OrderGetIntCallback(this, receiver, orderTypeRequest));
			} catch (Exception e) { // the encoding failure: UnsupportedEncodingException on Android, unchecked with httpcore 4.4
				e.printStackTrace();
			}

		}

	}

	/**
	 * Unlike the other two tasks, this one keeps the client's default timeout and reports a
	 * body-encoding failure to the receiver.
	 */
	private void paymentsTask(ResultReceiver receiver, String url,
			String requestContent) {
		bundle = new Bundle();
		bundle.putInt(PaymentsServiceHelper.GET_FORM_SERVER,
				PaymentsServiceHelperContract.EXTRA_GET_PAYMENTS_POINTS);

		if (url == null) {
		} else {
			receiver.send(Receiver.STATUS_RUNNING, Bundle.EMPTY);
			AsyncHttpClient client = new AsyncHttpClient();
			StringEntity postEntity;
			// Create String Body
			try {
				postEntity = new StringEntity(requestContent, "UTF-8");
			} catch (Exception e) {
				// The message is stored next to the request type put in the bundle above; the
				// return stops the post, because postEntity was never assigned.
				bundle.putSerializable(BUNDLE_TEXT_EXTRA, e.getMessage());
				receiver.send(Receiver.STATUS_ERROR, bundle);
				e.printStackTrace();
				return;
			}
			client.post(getApplicationContext(), url, postEntity, "text/xml",
					new PaymentPointsCallback(this, receiver));
		}
	}

	/**
	 * Maps each payment point id, as a string, to its payment type and replaces the whole stored
	 * value with that map; for example, points 5 and 9 give keys "5" and "9". A repeated id keeps
	 * its last type. commit() writes synchronously. If an exception occurs, it is only printed and
	 * the previous value stays stored.
	 */
	public final void storePaymentPointTypes(PaymentPointsResponse response) {
		try {
			JSONObject types = new JSONObject();
			for (PaymentPoint point : response.getPaymnetPoints()) {
				types.put(
						String.valueOf(point.getPaymentPointId()),
						point.getPaymentType()
						);
			}
			
			getSharedPreferences(SP_NAME_PP, MODE_PRIVATE)
					.edit()
					.putString(SP_KEY_PP, types.toString())
					.commit();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads back the map written by storePaymentPointTypes. Before anything is stored, the empty
	 * default cannot be parsed, so the JSONException path returns null. An id that is not in the
	 * map yields "" from optString; for example, after storing id 5, i=5 gives its type and i=6
	 * gives "".
	 */
	public static String getPaymentPointType(Context context,
			int i) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(SP_NAME_PP, MODE_PRIVATE);
			JSONObject types = new JSONObject(prefs.getString(SP_KEY_PP, ""));
			return types.optString(String.valueOf(i));			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Reads the whole entity in 4096-char chunks, decoding the stream with the platform default
	 * charset.
	 */
	public String getASCIIContentFromEntity(HttpEntity entity)
			throws IOException {
		// The stream is read to its end but is not closed here.
		InputStream in = entity.getContent();
		InputStreamReader reader = new InputStreamReader(in);
		StringBuffer out = new StringBuffer();
		int n = 1;
		// read() returns -1 at end of stream, which ends the loop; n starts at 1 only so the loop
		// is entered.
		while (n > 0) {
			char[] b = new char[4096];
			n = reader.read(b);
			if (n > 0)
				out.append(b, 0, n);
		}
		return out.toString();
	}
}
