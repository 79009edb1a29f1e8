/*
 * Constants that the helper writes into intents and the service reads back: endpoint URLs built
 * from one base, request-type codes, XML extra keys and the XML encoding.
 */
package pl.dalmevia.mobile.avantispayments.sevice;

public interface PaymentsServiceHelperContract {
	
	public static final String MAIN_URL = "https://directpay-partner.services.example/directpayPartner";
	public static final String MAIN_URL_PP = MAIN_URL + "/PaymentPointInfo.aspx";
	public static final String MAIN_URL_AUTH = MAIN_URL + "/AuthorizeOrder.aspx";
	public static final String MAIN_URL_ORDER = MAIN_URL + "/OrderNew.aspx";
	
	/**
	 * Order type codes 0 to 4; when a caller passes one, it travels as the int under
	 * EXTRA_ORDER_NEW_REQUEST_TYPE.
	 */
	public static final int ORDER_NEW_REQUEST_TYPE_DIRECT = 0;
	public static final int ORDER_NEW_REQUEST_TYPE_SMS = 1;
	public static final int ORDER_NEW_REQUEST_TYPE_SKYCASHE_WALLET = 2;
	public static final int ORDER_NEW_REQUEST_TYPE_SKYCASHE_CREDITCARD = 3;
	public static final int ORDER_NEW_REQUEST_TYPE_P24 = 4;
	
	/**
	 * Request-type codes stored under GET_FORM_SERVER and switched on by the service; the helper's
	 * command methods also return them.
	 */
	public static final int EXTRA_GET_PAYMENTS_POINTS =  0x1;
	public static final int EXTRA_ORDER_NEW_REQUEST =  0x2;
	public static final int EXTRA_AUTH_REQUEST =  0x3;
	
	public static final String EXTRA_XML_AUTH_REQUEST =  "xmlAuthRequest";
	
	public static final String EXTRA_XML_ORDER_NEW_REQUEST =  "xmlOrderNewRequest";
	public static final String EXTRA_ORDER_NEW_REQUEST_TYPE =  "xmlOrderNewRequestType";
	
	public static final String EXTRA_XML_PAYMENTS_POINT = "xmlPaymentPoints";
	
	/**
	 * Used for each XML declaration; the service encodes the post body as UTF-8 as well.
	 */
	public static final String ENCODING = "UTF-8";
}
