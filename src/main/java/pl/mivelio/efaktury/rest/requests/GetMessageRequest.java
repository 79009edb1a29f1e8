/*
 * Fetches one message by id with a token-authenticated GET, flags it as in or out of the trash
 * according to the caller's isTrash, stores it through saveWithNoDuplicates and announces the
 * change. loadDataFromNetwork only delegates to getMessage, which is protected so subclasses can
 * reuse or override it.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.rest.entities.ReceivedMessage;
import pl.mivelio.efaktury.rest.models.MessagePersistenceModel;

public class GetMessageRequest extends AuthBackedSpringRequest<ReceivedMessage> {

	/**
	 * Appended to the path as it is, not passed as a URI template variable.
	 */
	protected String messageId;
	/**
	 * Chosen by the caller and applied to the message before saving, whatever the server returned.
	 */
	protected boolean isTrash;

	public GetMessageRequest(Context context, String messageId, boolean isTrash) {
		super(ReceivedMessage.class, context);
		this.messageId = messageId;
		this.isTrash = isTrash;
	}

	@Override
	public ReceivedMessage loadDataFromNetwork() throws Exception {
		return getMessage();
	}

	protected ReceivedMessage getMessage() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.add("Token", getToken());

		final HttpEntity<?> entity = new HttpEntity<Object>(headers);

		final ResponseEntity<ReceivedMessage> responseEntity;
		try {
			// The map is empty because the id is already part of the URL string, so no template
			// variables are left to fill.
			final Map<String, String> vars = new HashMap<String, String>();
			responseEntity = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2"
					.concat("/messages/").concat(messageId), HttpMethod.GET, entity,
					ReceivedMessage.class, vars);
		} catch (HttpClientErrorException e) {
			if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
				return authorizeAndRepeatRequest();
			} else {
				throw e;
			}
		}

		ReceivedMessage msg = responseEntity.getBody();
		// Set before saving, so the stored row and the returned object both carry the caller's
		// trash flag.
		msg.markIsInTrash(isTrash);

		MessagePersistenceModel.from(cxt, msg).saveWithNoDuplicates(isTrash);
		MessagePersistenceModel.notifyChange(cxt);

		// Returns the same body object that was flagged and saved above.
		return responseEntity.getBody();
	}
}
