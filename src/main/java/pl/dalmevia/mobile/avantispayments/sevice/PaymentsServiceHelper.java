/*
 * Client-side entry point for the payments service. Each public command method serializes a
 * request object to an XML string and puts it into an Intent along with the request-type code
 * under GET_FORM_SERVER, the target URL under COMMAND_EXTRA and the RestResultReceiver. It then
 * starts PaymentsService. The three private builders share one XmlSerializer pattern that writes
 * UTF-8 with a standalone declaration, and they turn any serializer failure into a
 * RuntimeException, so a request that fails to serialize throws from the public method before an
 * intent is sent. Results arrive later through the RestResultReceiver passed to the constructor.
 */
package pl.dalmevia.mobile.avantispayments.sevice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import pl.dalmevia.mobile.avantispayments.parser.entities.AuthorizeOrderRequest;
import pl.dalmevia.mobile.avantispayments.parser.entities.OrderNewRequest;
import pl.dalmevia.mobile.avantispayments.parser.entities.PaymentPointInfoRequest;
import pl.dalmevia.mobile.avantispayments.parser.entities.Price;
import pl.dalmevia.mobile.avantispayments.parser.entities.Product;
import pl.dalmevia.mobile.avantispayments.receivers.RestResultReceiver;

/**
 * Implements both contracts so their constants can be used unqualified.
 */
public class PaymentsServiceHelper implements PaymentsServiceHelperContract, PaymentsServiceContract {
	public Context mContext;
	public RestResultReceiver restServiceCallback;
	/**
	 * Hides the TAG inherited from PaymentsServiceContract.
	 */
	public static final String TAG = "PaymentsServiceHelper";
	
	/**
	 * Intent key for the request-type code; PaymentsService switches on its value.
	 */
	public static final String GET_FORM_SERVER = "getFromServer";

	/**
	 * restServiceCallback may be null, but then the service drops every request from this helper,
	 * because it only runs tasks that have a receiver.
	 */
	public PaymentsServiceHelper(Context mContext,
			RestResultReceiver restServiceCallback) {
		super();
		this.mContext = mContext;
		this.restServiceCallback = restServiceCallback;
	}


	/**
	 * Always writes the Order block, followed by at most one AuthorizationData block. PIN mode is
	 * checked first, so when both flags are set only Pin is written. Otherwise, credentials mode
	 * writes Credentials and the credentials PIN, plus CreditCardId and Cvv when a card is
	 * present. With neither flag set, AuthorizationData is left out.
	 */
	private String createAuthorizeOrderRequestXML(
			AuthorizeOrderRequest authorizeOrderRequest) {

		// Create a new XmlSerializer object.
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		String xmlString = null;
		try {
			xmlSerializer.setOutput(writer);
			// Writes the XML declaration with UTF-8 encoding and standalone set; the empty
			// namespace used for every tag leaves tags unprefixed.
			xmlSerializer.startDocument(ENCODING, true);
			xmlSerializer.startTag("", "AuthorizeOrderRequest");

			xmlSerializer.startTag("", "Order");
			xmlSerializer.startTag("", "OrderId");
			xmlSerializer.text(authorizeOrderRequest.getOrderId());
			xmlSerializer.endTag("", "OrderId");
			xmlSerializer.startTag("", "AuthorizationChannel");
			xmlSerializer.text(authorizeOrderRequest.getAuthorizationChannel());
			xmlSerializer.endTag("", "AuthorizationChannel");
			xmlSerializer.startTag("", "PartnerTransactionId");
			xmlSerializer.text(authorizeOrderRequest
					.getPartnerTransactionId());
			xmlSerializer.endTag("", "PartnerTransactionId");
			xmlSerializer.startTag("", "Msisdn");
			xmlSerializer.text(authorizeOrderRequest.getMsisdn());
			xmlSerializer.endTag("", "Msisdn");
			xmlSerializer.endTag("", "Order");

			if (authorizeOrderRequest.isPinAuthorization()) {
				xmlSerializer.startTag("", "AuthorizationData");

				xmlSerializer.startTag("", "Pin");
				xmlSerializer.text(authorizeOrderRequest.getPin());
				xmlSerializer.endTag("", "Pin");

				xmlSerializer.endTag("", "AuthorizationData");
			} else if (authorizeOrderRequest.isCredentialsAuthorization()) {
					xmlSerializer.startTag("", "AuthorizationData");

					xmlSerializer.startTag("", "Credentials");
					xmlSerializer.text(authorizeOrderRequest.getCredentials());
					xmlSerializer.endTag("", "Credentials");
					xmlSerializer.startTag("", "Pin");
					xmlSerializer.text(authorizeOrderRequest
							.getCredentialsPin());
					xmlSerializer.endTag("", "Pin");
					if (authorizeOrderRequest.hasCreditCard()) {
						xmlSerializer.startTag("", "CreditCardId");
						xmlSerializer.text(authorizeOrderRequest
								.getCreditCardId());
						xmlSerializer.endTag("", "CreditCardId");
						xmlSerializer.startTag("", "Cvv");
						xmlSerializer.text(authorizeOrderRequest.getCvv());
						xmlSerializer.endTag("", "Cvv");
				}
				xmlSerializer.endTag("", "AuthorizationData");
			}

			xmlSerializer.endTag("", "AuthorizeOrderRequest");
			xmlSerializer.endDocument();

			xmlString = writer.toString();

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown, so commandAuthorizeOrderRequest throws and never starts the service for
			// this request.
			throw new RuntimeException(e);
		}

		return xmlString;
	}
	
	/**
	 * Writes Login, Password, then a Product element holding Name and a Price block of Net, Gross,
	 * Tax, TaxRate and Currency, all taken from the request's product. Every element is always
	 * written, so a null product or price ends in the RuntimeException below.
	 */
	private String createGetPaymentsPointsXML(
			PaymentPointInfoRequest paymentPointRequest) {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		String xmlString = null;
		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument(ENCODING, true);
			xmlSerializer.startTag("", "PaymentPointInfoRequest");

			xmlSerializer.startTag("", "Login");
			xmlSerializer.text(paymentPointRequest.getLogin());
			xmlSerializer.endTag("", "Login");

			xmlSerializer.startTag("", "Password");
			xmlSerializer.text(paymentPointRequest.getPassword());
			xmlSerializer.endTag("", "Password");

			xmlSerializer.startTag("", "Product");

			xmlSerializer.startTag("", "Name");
			xmlSerializer.text(paymentPointRequest.getProduct().getProductName());
			xmlSerializer.endTag("", "Name");

			xmlSerializer.startTag("", "Price");

			xmlSerializer.startTag("", "Net");
			xmlSerializer.text(paymentPointRequest.getProduct().getPrice()
					.getPriceNet());
			xmlSerializer.endTag("", "Net");

			xmlSerializer.startTag("", "Gross");
			xmlSerializer.text(paymentPointRequest.getProduct().getPrice()
					.getPriceGross());
			xmlSerializer.endTag("", "Gross");

			xmlSerializer.startTag("", "Tax");
			xmlSerializer.text(paymentPointRequest.getProduct().getPrice()
					.getPriceTax());
			xmlSerializer.endTag("", "Tax");

			xmlSerializer.startTag("", "TaxRate");
			xmlSerializer.text(paymentPointRequest.getProduct().getPrice().getPriceTaxRate());
			xmlSerializer.endTag("", "TaxRate");
			
			xmlSerializer.startTag("", "Currency");
			xmlSerializer.text(paymentPointRequest.getProduct().getPrice().getPriceCurrency());
			xmlSerializer.endTag("", "Currency");

			xmlSerializer.endTag("", "Price");
			xmlSerializer.endTag("", "Product");
			xmlSerializer.endTag("", "PaymentPointInfoRequest");
			xmlSerializer.endDocument();

			xmlString = writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return xmlString;
	}

	/**
	 * Inside Order, AuthorizationChannel, Msisdn and TransactionId are written only when their
	 * source is non-null. NotifyUrl, OrderFailureUrl and OrderCompleteUrl always appear and stay
	 * empty when their source is null or empty. After Order, PartnerToken is always written and
	 * CustomerToken only when its source is non-null.
	 */
	private String createOrderNewRequestXML(OrderNewRequest orderNewRequest) {
		
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		String xmlString = null;
		try {
			// Create document.
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument(ENCODING, true);
			xmlSerializer.startTag("", "OrderNewRequest");

			xmlSerializer.startTag("", "Order");
			
				if (orderNewRequest.getAuthorizationMode() != null) {
					xmlSerializer.startTag("", "AuthorizationChannel");
					xmlSerializer.text(orderNewRequest.getAuthorizationMode());
					xmlSerializer.endTag("", "AuthorizationChannel");
				}

			xmlSerializer.startTag("", "PaymentPointId");
			// The int is written as decimal text, so 42 becomes "42".
			xmlSerializer.text(Integer.toString(orderNewRequest.getAmount()));
			xmlSerializer.endTag("", "PaymentPointId");
			
			xmlSerializer.startTag("", "OrderDescription");
			xmlSerializer.text(orderNewRequest.getCustomerName());
			xmlSerializer.endTag("", "OrderDescription");

			xmlSerializer.startTag("", "Product");
			xmlSerializer.startTag("", "Name");
			xmlSerializer.text(orderNewRequest.getProduct().getProductName());
			xmlSerializer.endTag("", "Name");
			
			xmlSerializer.startTag("", "Price");
			xmlSerializer.startTag("", "Net");
			xmlSerializer.text(orderNewRequest.getProduct().getPrice().getPriceNet());
			xmlSerializer.endTag("", "Net");
			
			xmlSerializer.startTag("", "Gross");
			xmlSerializer.text(orderNewRequest.getProduct().getPrice().getPriceGross());
			xmlSerializer.endTag("", "Gross");
			
			xmlSerializer.startTag("", "Tax");
			xmlSerializer.text(orderNewRequest.getProduct().getPrice().getPriceTax());
			xmlSerializer.endTag("", "Tax");
			
			xmlSerializer.startTag("", "TaxRate");
			xmlSerializer.text(orderNewRequest.getProduct().getPrice().getPriceTaxRate());
			xmlSerializer.endTag("", "TaxRate");
			
			xmlSerializer.startTag("", "Currency");
			xmlSerializer.text(orderNewRequest.getProduct().getPrice().getPriceCurrency());
			xmlSerializer.endTag("", "Currency");
			
			xmlSerializer.endTag("", "Price");
			xmlSerializer.endTag("", "Product");

			xmlSerializer.startTag("", "NotifyUrl");
			// TextUtils.isEmpty is true for both null and "", and either one leaves this element
			// without text.
			if (TextUtils.isEmpty(orderNewRequest.getDescription()) != true) {
			xmlSerializer.text(orderNewRequest.getDescription());
			}
			xmlSerializer.endTag("", "NotifyUrl");
			
			xmlSerializer.startTag("", "OrderFailureUrl");	
			if (TextUtils.isEmpty(orderNewRequest.getFailureUrl()) != true) {
			xmlSerializer.text(orderNewRequest.getFailureUrl());
			}
			xmlSerializer.endTag("", "OrderFailureUrl");
	
			xmlSerializer.startTag("", "OrderCompleteUrl");
			if (TextUtils.isEmpty(orderNewRequest.getSuccessUrl()) != true) {
				xmlSerializer.text(orderNewRequest.getSuccessUrl());
			}
			xmlSerializer.endTag("", "OrderCompleteUrl");

			xmlSerializer.startTag("", "PartnerTransactionId");
			xmlSerializer.text(orderNewRequest.getPartnerToken());
			xmlSerializer.endTag("", "PartnerTransactionId");
			
			// Msisdn is optional
			if (orderNewRequest.getCustomerZipCode() != null) {
			xmlSerializer.startTag("", "Msisdn");
			xmlSerializer.text(orderNewRequest.getCustomerZipCode());
			xmlSerializer.endTag("", "Msisdn");
			}
			
			// TransactionID  
			if (orderNewRequest.getNotificationUrl() != null) {
				xmlSerializer.startTag("", "TransactionId");
				xmlSerializer.text(orderNewRequest.getNotificationUrl());
				xmlSerializer.endTag("", "TransactionId");
			}
			
			xmlSerializer.endTag("", "Order");

			xmlSerializer.startTag("", "PartnerToken");
			xmlSerializer.text(orderNewRequest.getCustomerEmail());
			xmlSerializer.endTag("", "PartnerToken");
			
			if (orderNewRequest.getCustomerCity()!=null) {
			xmlSerializer.startTag("", "CustomerToken");
			xmlSerializer.text(orderNewRequest.getCustomerCity());
			xmlSerializer.endTag("", "CustomerToken");
			}

			xmlSerializer.endTag("", "OrderNewRequest");
			xmlSerializer.endDocument();

			xmlString = writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return xmlString;
	}

	

	/**
	 * Builds the payment point lookup for a product named command at the given price and sends it
	 * to MAIN_URL_PP. The returned value is EXTRA_GET_PAYMENTS_POINTS (1), the same code written
	 * under GET_FORM_SERVER.
	 */
	public long getPayments(String command, Price price) {
		final Intent intent = new Intent(mContext, PaymentsService.class);
		intent.putExtra(GET_FORM_SERVER,
				EXTRA_GET_PAYMENTS_POINTS);
		
		String xml;
		// When this extra is left out, the service ignores the intent.
		if (restServiceCallback != null) {
			intent.putExtra(SERVICE_CALLBACK_EXTRA, restServiceCallback);
		}
		//create XML get Payments point for Product
		 xml = createGetPaymentsPointsXML(new PaymentPointInfoRequest("YOUR_LOGIN",
				"YOUR_PASSWORD", new Product(command, price, null)));	
		 
		intent.putExtra(EXTRA_XML_PAYMENTS_POINT, xml);
		intent.putExtra(COMMAND_EXTRA, MAIN_URL_PP);
		mContext.startService(intent);

		return EXTRA_GET_PAYMENTS_POINTS;
	}
	
	/**
	 * Serializes the order and passes orderNewRequestType through unchanged to MAIN_URL_ORDER's
	 * task. Returns EXTRA_ORDER_NEW_REQUEST (2).
	 */
	public long commandOrderNewRequest(OrderNewRequest orderNewRequest, int orderNewRequestType) {
		final Intent intent = new Intent(mContext, PaymentsService.class);
		intent.putExtra(GET_FORM_SERVER,
				EXTRA_ORDER_NEW_REQUEST);
		
		String xml;
		if (restServiceCallback != null) {
			intent.putExtra(SERVICE_CALLBACK_EXTRA, restServiceCallback);
		}
		
		xml = createOrderNewRequestXML(orderNewRequest);
		
		intent.putExtra(EXTRA_XML_ORDER_NEW_REQUEST, xml);
		intent.putExtra(EXTRA_ORDER_NEW_REQUEST_TYPE, orderNewRequestType);
		intent.putExtra(COMMAND_EXTRA, MAIN_URL_ORDER);
		mContext.startService(intent);

		return EXTRA_ORDER_NEW_REQUEST;
	}
	
	
	


	/**
	 * Follows the same pattern for authorization: the request goes to MAIN_URL_AUTH and the method
	 * returns EXTRA_AUTH_REQUEST (3).
	 */
	public long commandAuthorizeOrderRequest(AuthorizeOrderRequest authorontationRequest) {
		final Intent intent = new Intent(mContext, PaymentsService.class);
		intent.putExtra(GET_FORM_SERVER,
				EXTRA_AUTH_REQUEST);
		
		String xml;
		if (restServiceCallback != null) {
			intent.putExtra(SERVICE_CALLBACK_EXTRA, restServiceCallback);
		}
		
		xml = createAuthorizeOrderRequestXML(authorontationRequest);
		intent.putExtra(EXTRA_XML_AUTH_REQUEST, xml);
		intent.putExtra(COMMAND_EXTRA, MAIN_URL_AUTH);
		mContext.startService(intent);

		return EXTRA_AUTH_REQUEST;
	}


	
}
