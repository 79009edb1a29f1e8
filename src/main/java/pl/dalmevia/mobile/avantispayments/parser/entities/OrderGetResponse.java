/*
 * Serializable holder for an order response: order id, redirect URL, status, payment point id, an
 * authorization channel, an error code and description, and four P24 values. The string constants
 * are key and status names, and nothing in this class reads them. Every field is public and is set
 * by the four-argument constructor, by a setter or by direct assignment; toString prints all of
 * them.
 */
package pl.dalmevia.mobile.avantispayments.parser.entities;

import java.io.Serializable;

public class OrderGetResponse implements Serializable {

	// ------------------------------ Constants ---------------------------------------
	public static final String ORDER_R_ID = "OrderId";
	public static final String ORDER_R_URL = "CustomerRedirectUrl";
	public static final String ORDER_R_STATUS ="OrderStatus";
	public static final String ORDER_R_PPID = "PaymentPointId";
	
	public static final String ORDER_R_MAIN = "OrderNewResponse";
	public static final String ORDER_ERROR = "Error";
	public static final String ORDER_ERROR_DESC = "ErrorDescription";
	
	// statuses
	public static final String BAD_REQUEST ="BAD_REQUEST";
	public static final String AUTHORIZATION_FAILURE ="AUTHORIZATION_FAILURE";
	public static final String NO_CASH ="NO_CASH";
	public static final String TOKEN_EXPIRED ="TOKEN_EXPIRED";
	public static final String RDER_NOT_FOUND ="RDER_NOT_FOUND";
	public static final String NO_PAYMENT_POINTS ="NO_PAYMENT_POINTS";
	
	// P24 PARAMETERS ----------------------
	
	public static final String P24_PARAMETERS = "P24Parameters";
	public static final String P24_MERCHANTID = "MerchantId";
	public static final String P24_CRC = "Crc";
	public static final String P24_EMAIL = "Email";
	public static final String P24_NOTIFYURL = "NotifyUrl";
	
	
	public String orderId;
	public String redirectUrl;
	public String orderStatus;
	/**
	 * A primitive int, so a response built with the no-argument constructor reports 0 here until
	 * it is set.
	 */
	public int paymentPointId;
	/**
	 * This field has no getter or setter. It can only be assigned directly, and toString includes
	 * it.
	 */
	public String authorizationChannel;
	
	/**
	 * Both stay null when the four-argument constructor is used; only the setters or direct
	 * assignment fill them.
	 */
	public String error;
	public String errorDesc;
	
	public String P24Merchantid;
	public String P24Crc;
	public String P24Email;
	public String P24NotifyUrl;
	
	
	/**
	 * Fills only the order id, redirect URL, status and payment point id. The error fields,
	 * authorizationChannel and all P24 fields remain null.
	 */
	public OrderGetResponse( String orderId, String redirectUrl, String orderStatus,
			int paymentPointId ) {
		super();
		this.orderId = orderId;
		this.redirectUrl = redirectUrl;
		this.orderStatus = orderStatus;
		this.paymentPointId = paymentPointId;
	}
	
	public OrderGetResponse(){
		super();
	}

	public String getError() {
		return error;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public String getP24Crc() {
		return P24Crc;
	}

	public String getP24Email() {
		return P24Email;
	}

	public String getP24Merchantid() {
		return P24Merchantid;
	}
	
	public String getP24NotifyUrl() {
		return P24NotifyUrl;
	}
	
	public int getPaymentPointId() {
		return paymentPointId;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public void setP24Crc(String p24Crc) {
		P24Crc = p24Crc;
	}

	public void setP24Email(String p24Email) {
		P24Email = p24Email;
	}

	public void setP24Merchantid(String p24Merchantid) {
		P24Merchantid = p24Merchantid;
	}
	
	public void setP24NotifyUrl(String p24NotifyUrl) {
		P24NotifyUrl = p24NotifyUrl;
	}
	
	public void setPaymentPointId(int paymentPointId) {
		this.paymentPointId = paymentPointId;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	/**
	 * Prints every field on one line wrapped in OrderGetResponse{...}; a null field appears as the
	 * text null.
	 */
	@Override
	public String toString() {
		return "OrderGetResponse{orderId='" + orderId + "', redirectUrl='"
				+ redirectUrl + "', orderStatus='" + orderStatus
				+ "', paymentPointId=" + paymentPointId
				+ ", authorizationChannel='" + authorizationChannel + "', error='"
				+ error + "', errorDesc='" + errorDesc + "', P24Merchantid='"
				+ P24Merchantid + "', P24Crc='" + P24Crc + "', P24Email='"
				+ P24Email + "', P24NotifyUrl='" + P24NotifyUrl + "'}";
	}

}
