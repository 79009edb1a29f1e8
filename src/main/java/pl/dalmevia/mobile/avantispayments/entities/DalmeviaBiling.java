/*
 * Turns each payment action into a request object and hands it, with an order-type constant, to a
 * fresh PaymentsServiceHelper whose RestResultReceiver forwards results to the caller's Receiver.
 * Instances are cached per base URL, and that URL is written into every new order. The order
 * methods differ only in the type constant, the customer token and, for the P24 path, the
 * description, redirect URLs and a wrapping receiver. The authorize methods differ in which
 * AuthorizeOrderRequest fields they fill. Authorization needs the gateway's order id, so it
 * follows an order call whose answer carried that id.
 */
package pl.dalmevia.mobile.avantispayments.entities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import pl.dalmevia.mobile.avantispayments.parser.entities.AuthorizeOrderRequest;
import pl.dalmevia.mobile.avantispayments.parser.entities.OrderGetResponse;
import pl.dalmevia.mobile.avantispayments.parser.entities.OrderNewRequest;
import pl.dalmevia.mobile.avantispayments.parser.entities.PaymentPoint;
import pl.dalmevia.mobile.avantispayments.parser.entities.Price;
import pl.dalmevia.mobile.avantispayments.parser.entities.Product;
import pl.dalmevia.mobile.avantispayments.receivers.Receiver;
import pl.dalmevia.mobile.avantispayments.receivers.RestResultReceiver;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsServiceContract;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsServiceHelper;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsServiceHelperContract;
import pl.przelewy24.p24lib.transfer.TransferActivity;

/**
 * Facade of the payment gateway. Each call builds its request and hands it to PaymentsService
 * through PaymentsServiceHelper; the receiver gets 0 (running), then 1 (answer, with "getFromServer"
 * 1 = payment points, 2 = new order, 3 = authorization, and the parsed answer under
 * BUNDLE_DATA_EXTRA) or 2 (error). The base URL is the partner's payment provider endpoint, which
 * the gateway notifies about the order (the order's NotifyUrl).
 */
public class DalmeviaBiling {

	/**
	 * The channel values are PaymentPoint's type strings, so an authorization names the same
	 * channel as the payment point type it belongs to.
	 */
	public static final String CHANNEL_DIRECT_BILLING = PaymentPoint.TYPE_DIRECT_BILLING;
	public static final String CHANNEL_SKY_CASH = PaymentPoint.TYPE_SKYCASH;
	public static final String CHANNEL_SKY_CASH_CREDIT_CARD = PaymentPoint.TYPE_SKYCASH_CCARD;

	/**
	 * Keyed by base URL and never cleared, so each distinct URL keeps one instance for the life of
	 * the process. A null URL is a valid HashMap key and shares one instance.
	 */
	private static final Map<String, DalmeviaBiling> instances = new HashMap<String, DalmeviaBiling>();

	private final String baseUrl;

	private DalmeviaBiling(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Synchronized so that two threads asking for a new URL at once cannot create two instances
	 * for it.
	 */
	public static synchronized DalmeviaBiling getInstance(String baseUrl) {
		DalmeviaBiling instance = instances.get(baseUrl);
		if (instance == null) {
			instance = new DalmeviaBiling(baseUrl);
			instances.put(baseUrl, instance);
		}
		return instance;
	}

	/**
	 * Each call gets its own receiver and helper, so concurrent calls report to their own
	 * Receiver. The Handler is bound to the main looper, which the P24 wrapper relies on when it
	 * starts an activity.
	 */
	private PaymentsServiceHelper helper(Context context, Receiver receiver) {
		RestResultReceiver resultReceiver = new RestResultReceiver(new Handler(Looper.getMainLooper()));
		resultReceiver.setCallback(receiver);
		return new PaymentsServiceHelper(context, resultReceiver);
	}

	/**
	 * Asks for the payment points available for the product at the given price. The answer arrives
	 * with getFromServer 1.
	 */
	public void getPaymentsPoints(Context context, String productName, Price price, Receiver receiver) {
		helper(context, receiver).getPayments(productName, price);
	}

	/**
	 * OrderNewRequest's fields are written by PaymentsServiceHelper under other element names:
	 * partnerToken is the PartnerTransactionId (the partner's order id), amount the PaymentPointId,
	 * customerName the OrderDescription, customerEmail the PartnerToken, customerCity the
	 * CustomerToken, customerZipCode the Msisdn, description the NotifyUrl and notificationUrl the
	 * TransactionId; they are filled here accordingly.
	 */
	private OrderNewRequest orderRequest(String msisdn, String partnerOrderId, int paymentPointId,
			String productName, String orderDescription, Price price, String partnerToken, String customerToken) {
		// The fourth argument is always null here. The base URL goes last, which the helper writes
		// as the NotifyUrl.
		return new OrderNewRequest(partnerOrderId, paymentPointId, new Product(productName, price, null), null,
				orderDescription, partnerToken, customerToken, msisdn, baseUrl);
	}

	/**
	 * The product name is also used as the order description. The customer token is null, and
	 * simOk does not take part in the request.
	 */
	public void orderByDirectBilling(Context context, String msisdn, String partnerOrderId, int paymentPointId,
			String productName, Price price, String partnerToken, boolean simOk, Receiver receiver) {
		helper(context, receiver).commandOrderNewRequest(
				orderRequest(msisdn, partnerOrderId, paymentPointId, productName, productName, price, partnerToken, null),
				PaymentsServiceHelperContract.ORDER_NEW_REQUEST_TYPE_DIRECT);
	}

	public void orderBySMSPremium(Context context, String msisdn, String partnerOrderId, int paymentPointId,
			String productName, Price price, String partnerToken, boolean simAvailable, String customerToken,
			Receiver receiver) {
		// The only order variant among these that passes a customer token.
		helper(context, receiver).commandOrderNewRequest(
				orderRequest(msisdn, partnerOrderId, paymentPointId, productName, productName, price, partnerToken, customerToken),
				PaymentsServiceHelperContract.ORDER_NEW_REQUEST_TYPE_SMS);
	}

	public void orderBySkyCashWallet(Context context, String msisdn, String partnerOrderId, int paymentPointId,
			String productName, Price price, String partnerToken, Receiver receiver) {
		helper(context, receiver).commandOrderNewRequest(
				orderRequest(msisdn, partnerOrderId, paymentPointId, productName, productName, price, partnerToken, null),
				PaymentsServiceHelperContract.ORDER_NEW_REQUEST_TYPE_SKYCASHE_WALLET);
	}

	public void orderBySkyCashCreditCard(Context context, String msisdn, String partnerOrderId, int paymentPointId,
			String productName, Price price, String partnerToken, Receiver receiver) {
		helper(context, receiver).commandOrderNewRequest(
				orderRequest(msisdn, partnerOrderId, paymentPointId, productName, productName, price, partnerToken, null),
				PaymentsServiceHelperContract.ORDER_NEW_REQUEST_TYPE_SKYCASHE_CREDITCARD);
	}

	/**
	 * Creates the order at the gateway; once it is registered (an order id and no rejection), the
	 * Przelewy24 transfer screen is started on the activity for requestCode, which receives its
	 * result. Every answer is also handed to the receiver.
	 */
	public void orderByP24(final Context activity, String partnerOrderId, int paymentPointId, String productName,
			String description, String partnerToken, String successUrl, String failureUrl, final int requestCode,
			Price price, P24Info customer, final Receiver receiver) {
		// No MSISDN is sent for this channel, and the caller's description replaces the product
		// name as the order description.
		OrderNewRequest request = orderRequest(null, partnerOrderId, paymentPointId, productName, description, price,
				partnerToken, null);
		request.setSuccessUrl(successUrl);
		request.setFailureUrl(failureUrl);
		// Captured for the callback as the fallback e-mail for the transfer screen. Without a
		// customer it is null.
		final String email = customer != null ? customer.getClientEmail() : null;
		helper(activity, new Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// Only a finished answer whose payload is an OrderGetResponse can start the
				// transfer. Running (0) and error (2) results, or other payloads, skip straight to
				// the forwarding below.
				if (resultCode == Receiver.STATUS_FINISHED
						&& resultData.getSerializable(PaymentsServiceContract.BUNDLE_DATA_EXTRA) instanceof OrderGetResponse) {
					OrderGetResponse order = (OrderGetResponse) resultData.getSerializable(PaymentsServiceContract.BUNDLE_DATA_EXTRA);
					// An order counts as registered when it has an id, no error and a status other
					// than "ORDER_REJECTED". For example, an answer with an id but the status
					// "ORDER_REJECTED" does not start the screen.
					if (order.getOrderId() != null && order.getError() == null
							&& !"ORDER_REJECTED".equals(order.getOrderStatus())) {
						Intent transfer = new Intent(activity, TransferActivity.class);
						transfer.putExtra("orderId", order.getOrderId());
						transfer.putExtra("merchantId", order.getP24Merchantid());
						transfer.putExtra("crc", order.getP24Crc());
						// The e-mail the gateway returns wins over the customer's own.
						transfer.putExtra("email", order.getP24Email() != null ? order.getP24Email() : email);
						((Activity) activity).startActivityForResult(transfer, requestCode);
					}
				}
				// Runs after any launch and for every status, so the caller sees each result
				// exactly as the helper delivered it.
				receiver.onReceiveResult(resultCode, resultData);
			}
		}).commandOrderNewRequest(request, PaymentsServiceHelperContract.ORDER_NEW_REQUEST_TYPE_P24);
	}

	public void authorizeDirectBilling(Context context, String msisdn, String gatewayOrderId, String partnerOrderId,
			String smsToken, Receiver receiver) {
		// Direct billing authorizes by PIN only, using the token received by SMS, so
		// isPinAuthorization is true and no credentials are set.
		AuthorizeOrderRequest request = new AuthorizeOrderRequest(gatewayOrderId, CHANNEL_DIRECT_BILLING,
				partnerOrderId, msisdn);
		request.setPin(smsToken);
		helper(context, receiver).commandAuthorizeOrderRequest(request);
	}

	public void authorizeSkyCashWalletPayment(Context context, String msisdn, String pin, String password,
			String gatewayOrderId, String partnerOrderId, Receiver receiver) {
		AuthorizeOrderRequest request = new AuthorizeOrderRequest(gatewayOrderId, CHANNEL_SKY_CASH, partnerOrderId,
				msisdn);
		// Note the argument order: the password becomes the credentials and the PIN becomes the
		// credentials PIN.
		request.setCredentials(password, pin);
		helper(context, receiver).commandAuthorizeOrderRequest(request);
	}

	public void authorizeSkyCashCreditCardPayment(Context context, String msisdn, String cvv, String cardId,
			String password, String gatewayOrderId, String partnerOrderId, Receiver receiver) {
		AuthorizeOrderRequest request = new AuthorizeOrderRequest(gatewayOrderId, CHANNEL_SKY_CASH_CREDIT_CARD,
				partnerOrderId, msisdn);
		// The card path sends an empty credentials PIN rather than null, next to the card id and
		// CVV.
		request.setCredentials(password, "");
		request.setCreditCard(cardId, cvv);
		helper(context, receiver).commandAuthorizeOrderRequest(request);
	}
}
