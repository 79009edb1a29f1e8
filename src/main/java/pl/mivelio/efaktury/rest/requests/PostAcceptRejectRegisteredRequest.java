/*
 * Accepts or rejects a registered message with a PUT to the accept or reject path for the given
 * id, sending the subscriptionAddress field as the JSON body. It returns the raw response body as
 * a string.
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
import pl.mivelio.efaktury.rest.entities.SubscriptionAddress;

public class PostAcceptRejectRegisteredRequest extends AuthBackedSpringRequest<String> {

	private String productId;
	/**
	 * True selects the reject path and false the accept path. The choice is fixed for each request
	 * object.
	 */
	private final boolean reject;
	private SubscriptionAddress subscriptionAddress;

	public PostAcceptRejectRegisteredRequest(Context context, String id, boolean reject) {
		super(String.class, context);
		this.productId = id;
		this.reject = reject;
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("Token", getToken());
		final HttpEntity<?> entity = new HttpEntity<>(subscriptionAddress, headers);

		try {
			// The server's text is returned unparsed, with the id filled into the {id} path
			// variable. On a 401, the repeated request's result is returned instead.
			return getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2"
					.concat(reject ?  "/messages/reg/reject/{id}":"/messages/reg/accept/{id}")
					, HttpMethod.PUT, entity, String.class, productId).getBody();
		} catch (HttpClientErrorException e) {
			if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
				return authorizeAndRepeatRequest();
			} else {
				throw e;
			}
		}
	}

}
