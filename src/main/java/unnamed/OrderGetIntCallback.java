/*
 * Follows the same flow as OrderGetCallback: it logs at start and finish, and on success parses
 * the body and sends the first order in the service's bundle with the success code. The difference
 * is that on success it also puts the request code given at construction into that bundle under
 * BUNDLE_INT_EXTRA. The result therefore carries the code it was requested with.
 */
package unnamed;

import java.util.List;

import android.os.ResultReceiver;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.avantispayments.parser.entities.OrderGetResponse;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsServiceContract;

public class OrderGetIntCallback extends AsyncHttpResponseHandler {
	
	public final PaymentsService service;
	public final ResultReceiver receiver;
	/**
	 * Fixed for each instance, so reporting a different code needs a separate callback.
	 */
	public final int requestCode;

	public OrderGetIntCallback(PaymentsService service, ResultReceiver receiver, final int requestCode) {
		this.service = service;
		this.receiver = receiver;
		this.requestCode = requestCode;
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
		// The body is logged twice: once within this message and once on its own by the next call.
		DalmeviaLog.i(PaymentsService.TAG, "SUCCES AsyncHttpClient " + responseBody);
		
		DalmeviaLog.i(PaymentsService.TAG, responseBody);
		
		OrderGetParser orderParser = new OrderGetParser(responseBody);
		List<OrderGetResponse> orders = orderParser.parse2();
		
		OrderGetResponse response = orders.get(0);
		service.bundle.putSerializable(PaymentsServiceContract.BUNDLE_DATA_EXTRA, response);
		// The code is written only on success; onFailure sends the bundle without setting it here.
		service.bundle.putInt(PaymentsServiceContract.BUNDLE_INT_EXTRA, requestCode);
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
