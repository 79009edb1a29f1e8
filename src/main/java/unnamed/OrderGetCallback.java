/*
 * Turns the HTTP response for an order request into a result for a ResultReceiver. The async HTTP
 * client calls onStart, then onSuccess or onFailure, then onFinish, and the start and finish hooks
 * only log. On success the body is parsed by OrderGetParser, and the first order is stored in the
 * service's bundle under BUNDLE_DATA_EXTRA. That bundle is then sent to the receiver. On failure
 * the same bundle is sent with the failure code.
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

public class OrderGetCallback extends AsyncHttpResponseHandler {
	
	/**
	 * Supplies the bundle that every result is written into and sent; this callback never creates
	 * a bundle of its own.
	 */
	public final PaymentsService service;
	public final ResultReceiver receiver;

	public OrderGetCallback(PaymentsService service, ResultReceiver receiver) {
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
		
		OrderGetParser orderParser = new OrderGetParser(responseBody);
		List<OrderGetResponse> orders = orderParser.parse2();
		
		// Only the first parsed order is passed on; any later entries in the list are dropped.
		OrderGetResponse response = orders.get(0);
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
