/*
 * Adds a draft message to the shop cart and then fetches the payment prices for that cart.
 * loadDataFromNetwork skips the add step when the message already has a cookie GUID. Otherwise it
 * posts the message's remote id, writes the returned GUID back onto the message, moves the message
 * to the PENDING_OUTBOX folder, saves it and notifies listeners. Both network helpers return null
 * on a 401, and loadDataFromNetwork then returns the result of authorizeAndRepeatRequest. The
 * message field is mutated in place, so a later run on the same object goes straight to the price
 * lookup.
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
import pl.mivelio.efaktury.rest.entities.MessageAddedToShopCart;
import pl.mivelio.efaktury.rest.entities.NewMessage;
import pl.mivelio.efaktury.rest.entities.ShopcartPaymentMethods;
import pl.mivelio.efaktury.rest.models.MessagePersistenceModel;
import pl.mivelio.efaktury.utils.RequestUtils;

public class PostAddMessageToShopCart extends AuthBackedSpringRequest<PostAddMessageToShopCart.PreorderResponse> {
	/**
	 * Shared mutable state: loading sets its cookie GUID and folder name, and the persisted copy
	 * is built from it.
	 */
	private NewMessage message;
	
	public PostAddMessageToShopCart(Context context, NewMessage message) {
		super(PreorderResponse.class, context);
		this.message = message;
	}

	@Override
	public PreorderResponse loadDataFromNetwork() throws Exception {
		PreorderResponse response = new PreorderResponse();
		// A GUID here, whether set by the caller or by an earlier run, means the add call is not
		// made again.
		if (message.getCookieGuid() != null) {
			response.cookieGuid = message.getCookieGuid();
		} else {
			MessageAddedToShopCart added = addMessageToShopcart(message.getRemoteId());
			// A null result comes only from a 401 on the add call.
			if (added == null) {
				return authorizeAndRepeatRequest();
			}
			response.cookieGuid = added.cookieGuid;
			// The GUID is stored and saved before the price lookup, so a 401 there does not add
			// the message to the cart a second time when this method runs again.
			message.setCookieGuid(response.cookieGuid);
			message.setFolderName("PENDING_OUTBOX");
			MessagePersistenceModel.from(cxt, message).save();
			MessagePersistenceModel.notifyChange(cxt);
		}
		// Prices are looked up by GUID on both branches.
		response.paymentMethodsResponse = getPricesForCard(response.cookieGuid);
		if (response.paymentMethodsResponse == null) {
			return authorizeAndRepeatRequest();
		}
		return response;
	}

	/**
	 * Posts with an empty body and the token in the Token header, filling the query with the
	 * remote message id, a fixed priceListType of "1" and the current language code.
	 */
	private MessageAddedToShopCart addMessageToShopcart(String messageId) throws Exception {
		String lang = RequestUtils.getLangCode();
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("Token", getToken());
		HttpEntity<String> requestEntity = new HttpEntity<String>(headers);
		try {
		   return getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2".concat("/messages/addDraftMessageToShopCart?messageId={messageId}&priceListType={priceListType}&lang={lang}"), 
		                       HttpMethod.POST, requestEntity, MessageAddedToShopCart.class, messageId, "1", lang).getBody();
		
		} catch (HttpClientErrorException e) {
			// On 401 this returns null so the caller can re-authorize and repeat. Every
			// other client error is rethrown.
			if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
				return null;
			}				
			throw e;
		}

	}
	
	/**
	 * Unlike the add call, the token is sent both as the Token header and as a query parameter. As
	 * there, a 401 yields null and any other client error is rethrown.
	 */
	private ShopcartPaymentMethods getPricesForCard(String cookieGuid) throws Exception {
		String lang = RequestUtils.getLangCode();

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("Token", getToken());
		HttpEntity<String> requestEntity = new HttpEntity<String>(headers);
		try {
		   return getRestTemplate().exchange("https://www.mailbox.example/scmobile".concat("/order/getShopCartDirectpayPrices?token={token}&cookieGuid={cookieGuid}&langCode={langCode}"), HttpMethod.POST, requestEntity, 
		                           ShopcartPaymentMethods.class, getToken(), cookieGuid, lang).getBody();
		
		} catch (HttpClientErrorException e) {
			if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
				return null;
			}				
			throw e;
		}

	}
	
	/**
	 * Result handed to the caller: the cart GUID plus the payment methods and prices for it.
	 */
	public static class PreorderResponse {		
		public String cookieGuid;
		public ShopcartPaymentMethods paymentMethodsResponse;
		
	}

}
