/*
 * Creates an order for a shop cart with the chosen payment method and records the result on the
 * locally stored message. loadDataFromNetwork delegates to createOrder, which posts the
 * OrderRequest body with the token, cart GUID, language and payment type in the query. A response
 * code other than "0" becomes an exception. On success, saveOrderData writes a partial NewMessage
 * keyed by the local id and notifies listeners. On a 401, the result of authorizeAndRepeatRequest
 * is returned instead.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.rest.entities.NewMessage;
import pl.mivelio.efaktury.rest.entities.OrderRequest;
import pl.mivelio.efaktury.rest.entities.OrderResponse;
import pl.mivelio.efaktury.rest.models.MessagePersistenceModel;
import pl.mivelio.efaktury.utils.RequestUtils;

public class PostOrderRequest  extends AuthBackedSpringRequest<OrderResponse> {
	private final OrderRequest requestBody;
	private final String cookieGuid;
	private final String paymentMethodId;
	private final String messageLocalId;
	
	/**
	 * Same context as the one passed to super, kept here for the persistence calls in
	 * saveOrderData.
	 */
	private final Context cxt;
	
	public PostOrderRequest(Context cxt, String messageLocalId, OrderRequest requestBody, String cookieGuid, String paymentMethodId) {
		super(OrderResponse.class, cxt);
		this.cxt = cxt;
		this.requestBody = requestBody;
		this.cookieGuid = cookieGuid;
		this.paymentMethodId = paymentMethodId;
		this.messageLocalId = messageLocalId;
	}

	@Override
	public OrderResponse loadDataFromNetwork() throws Exception {
	    return createOrder(cookieGuid);
	}
	
	private OrderResponse createOrder(String cookieGuid) throws Exception {
		 HttpHeaders headers = new HttpHeaders();
		 headers.setContentType(MediaType.APPLICATION_JSON);
		 headers.add("Token", getToken());
		
		 HttpEntity<OrderRequest> requestEntity = new HttpEntity<OrderRequest>(requestBody, headers);
		 // Stays null only if the exchange throws, and every such path leaves this method before
		 // the final return.
		 OrderResponse orderResponse = null;
		 try {
		    orderResponse = getRestTemplate().exchange("https://www.mailbox.example/scmobile".concat("/order/createOrderForShopCartAndPaymentType?token={token}&cookieGuid={cookieGuid}&langCode={langCode}&selectedPaymentType={selectedPaymentType}"), 
		    											HttpMethod.POST, requestEntity, OrderResponse.class, 
		    											getToken(),	cookieGuid, RequestUtils.getLangCode(), paymentMethodId).getBody();
		    // Any code other than "0" throws an Exception carrying the server code and message, so
		    // nothing is saved and the caller sees the failure.
		    if (!orderResponse.code.equals("0")) {
		    	throw new Exception("Error (" + orderResponse.code + "): " + orderResponse.message);
		    }
		    // Order data is persisted only after a successful code. A 401 skips this save and
		    // returns the result of the repeated request.
		    saveOrderData(orderResponse);
		 } catch (HttpClientErrorException e) {
			if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
				return authorizeAndRepeatRequest();
			}				
			throw e;
		 }
        return orderResponse;
	}

	/**
	 * Only the id, order number, status, payment method and price are set on this NewMessage
	 * before save is called.
	 */
	private void saveOrderData(OrderResponse orderResponse) {
		NewMessage model = new NewMessage();
		model.setId(messageLocalId);
		model.setOrderNr(orderResponse.orderNo);
		// A status of "P0" is stored as "P1". Every other status is stored exactly as returned.
		model.setOrderStatus(orderResponse.status.equals("P0") ? "P1" : orderResponse.status);
		model.setSelectedPayment(paymentMethodId);
		model.setPrice(orderResponse.price);
		MessagePersistenceModel.from(cxt, model).save();
		MessagePersistenceModel.notifyChange(cxt);
	}
	
}
