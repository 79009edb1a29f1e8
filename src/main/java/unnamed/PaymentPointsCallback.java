/*
 * Handles the response to a payment-points request. On success the body is parsed by
 * PaymentPointsParser. If parsing yields nothing, the receiver gets the failure code. Otherwise
 * the single response is handed to the service through storePaymentPointTypes, put in the
 * service's bundle under BUNDLE_DATA_EXTRA, and sent with the success code. Transport failures
 * also send the failure code, and onStart and onFinish only log.
 */
package unnamed;

import java.util.List;

import android.os.ResultReceiver;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.avantispayments.parser.entities.PaymentPointsResponse;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsServiceContract;

public class PaymentPointsCallback extends AsyncHttpResponseHandler {
	
	public final PaymentsService service;
	public final ResultReceiver receiver;

	public PaymentPointsCallback(PaymentsService service, ResultReceiver receiver) {
		this.service = service;
		this.receiver = receiver;
	}

	@Override
	public void onFinish() {
		DalmeviaLog.i(PaymentsService.TAG, "FINISH AsyncHttpClient");
		super.onFinish();
	}

	@Override
	public void onStart() {
		DalmeviaLog.i(PaymentsService.TAG, "START AsyncHttpClient");
		super.onStart();
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseBody) {
		DalmeviaLog.i(PaymentsService.TAG, "SUCCES AsyncHttpClient");
		
		DalmeviaLog.i(PaymentsService.TAG, responseBody);
		
		PaymentPointsParser paymentPointsParser = new PaymentPointsParser(responseBody);
		List<PaymentPointsResponse> listPaymentPointsResponse = paymentPointsParser.parse2();
		
		// Takes the single entry parse2 produces. A body that failed to parse leaves the list
		// empty, which is reported as a failed request.
		if (listPaymentPointsResponse.isEmpty()) {
			receiver.send(2, service.bundle);
			// This early return also skips super.onSuccess, which the normal path below still
			// calls.
			return;
		}
		PaymentPointsResponse response = listPaymentPointsResponse.get(0);
		// Called before the receiver is notified, so the service has been given the response by
		// the time the receiver sees the success code.
		service.storePaymentPointTypes(response);

		service.bundle.putSerializable(PaymentsServiceContract.BUNDLE_DATA_EXTRA, response);
		// result code 1: request succeeded
		receiver.send(1, service.bundle);
		super.onSuccess(statusCode, headers, responseBody);
	}

	@Override
	public void onFailure(Throwable e, String responseBody) {
		DalmeviaLog.i(PaymentsService.TAG, "FAILURE AsyncHttpClient: " + e);
		// result code 2: request failed
		receiver.send(2, service.bundle);
		super.onFailure(e, responseBody);
	}

}
