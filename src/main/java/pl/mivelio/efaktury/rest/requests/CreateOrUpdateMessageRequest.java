/*
 * Sends one locally stored message to the server. loadDataFromNetwork loads the message by local
 * id and creates it remotely when it has no remote id yet; otherwise it updates it. In both cases
 * the result's id is the remote message id.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import pl.mivelio.efaktury.rest.entities.NewMessage;
import pl.mivelio.efaktury.rest.entities.NewMessageResponse;

public class CreateOrUpdateMessageRequest extends
		AbstractMessageRequest<NewMessageResponse> {

	private final String messageLocalId;

	public CreateOrUpdateMessageRequest(Context context, String messageLocalId) {
		super(NewMessageResponse.class, context);
		this.messageLocalId = messageLocalId;
	}

	@Override
	public NewMessageResponse loadDataFromNetwork() throws Exception {
		// Only creation returns a response body; an update answers with the message's remote id.
		NewMessageResponse messageResponse = null;
		try {
			RestTemplate template = getRestTemplate();

			NewMessage dbMessage = loadMessageFromDb(messageLocalId);
			
			// check if message already exists
			if(dbMessage.getRemoteId() == null){
				messageResponse = createMessage(cxt, getToken(), template, dbMessage);
			}else{
				updateMessage(cxt, getToken(), template, dbMessage);
				messageResponse = new NewMessageResponse();
				messageResponse.id = dbMessage.getRemoteId();
			}

		} catch (HttpClientErrorException ex) {
			if (ex.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
				return authorizeAndRepeatRequest();
			} else {
				throw ex;
			}
		}
		return messageResponse;
	}

}
