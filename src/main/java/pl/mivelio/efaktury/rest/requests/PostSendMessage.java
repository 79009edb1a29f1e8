/*
 * Sends a locally stored draft message. loadDataFromNetwork loads the message by local id. If it
 * has no remote id yet, it is created remotely through the inherited createMessage and then
 * reloaded from the database. Otherwise it is updated remotely with updateMessage. sendMessage
 * then posts the remote id and, if the response has no errors, writes price and print details back
 * to the stored message and notifies listeners. A 401 at any network step hands off to
 * authorizeAndRepeatRequest. An untrusted-recipient error is also reported to the caller's handler
 * as a string resource before the exception is thrown.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;
import android.support.annotation.StringRes;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.rest.entities.NewMessage;
import pl.mivelio.efaktury.rest.entities.NewMessageResponse;
import pl.mivelio.efaktury.rest.entities.SendMessageResponse;
import pl.mivelio.efaktury.rest.models.MessagePersistenceModel;
import pl.mivelio.efaktury.utils.RequestUtils;

public class PostSendMessage extends AbstractMessageRequest<SendMessageResponse> {

	/**
	 * Callback that receives a string resource id for an error to show. It is only called for the
	 * untrusted-recipient case.
	 */
	public interface SendMessageErrorHandler {
		void handleError(@StringRes int message);
	}

    private final String messageLocalId;
	private SendMessageErrorHandler errorHandler;
	private final Context cxt;
	/**
	 * Error code compared against the first error of a create-message response.
	 */
	private static final String RECIPIENT_IS_NOT_TRUSTED = "RECIPIENT_IS_NOT_TRUSTED";

	public PostSendMessage(Context cxt, String messageLocalId, SendMessageErrorHandler errorHandler) {
		super(SendMessageResponse.class, cxt);
		this.cxt = cxt;
		this.messageLocalId = messageLocalId;
		this.errorHandler = errorHandler;
	}

	@Override
	public SendMessageResponse loadDataFromNetwork() throws Exception {
		NewMessage messageModel = loadMessageFromDb(messageLocalId);
		try {
			   // A missing remote id means the message has never been created on the server, so it
			   // is created instead of updated.
			   if (messageModel.getRemoteId() == null) {
				   messageModel = createNewMessage(messageModel);
			   } else {
				   updateMessage(cxt, getToken(), getRestTemplate(), messageModel);
			   }
		   } catch (HttpClientErrorException e) {
		        if (!e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
		           throw e;
		        }
		        // A 401 during create or update re-authorizes and repeats the whole flow, and
		        // the repeated flow's result is returned.
		        return authorizeAndRepeatRequest();
		   }
		   // After creation, this is the model reloaded from the database, so the remote id comes
		   // from the stored record.
		   return sendMessage(messageModel.getRemoteId());
	}
	
	   private NewMessage createNewMessage(NewMessage messageModel) throws Exception {
		   NewMessageResponse response = createMessage(cxt, getToken(), getRestTemplate(), messageModel);
		   if (response.hasErrors()) {
			   handleCreateMessageError(response);
		   }
		   // Reloads rather than returning the passed model, so the remote id used for sending is
		   // read from the database.
		   return loadMessageFromDb(messageLocalId);
	   }

	private void handleCreateMessageError(NewMessageResponse response) {
		// Only the first error in the response is examined.
		String errorMessage = response.getErrors().get(0).getErrorCode();
		   // Only RECIPIENT_IS_NOT_TRUSTED reaches the handler. Every code, that one included,
		   // still ends in the RuntimeException below.
		   switch (errorMessage) {
		       case RECIPIENT_IS_NOT_TRUSTED: {
		    	   errorHandler.handleError(R.string.untrusted_recipent);
		       }
		   }
		   throw new RuntimeException(errorMessage);
	   }

   private SendMessageResponse sendMessage(String messageId) throws Exception {
	   String lang = RequestUtils.getLangCode();
	   HttpHeaders headers = new HttpHeaders();
	   headers.setContentType(MediaType.APPLICATION_JSON);
	   headers.add("Token", getToken());
	   HttpEntity<String> requestEntity = new HttpEntity<String>(headers);
	   SendMessageResponse response = null;
	   try {
		   response = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2".concat("/messages/sendMessage?messageId={messageId}&priceListType={priceListType}&lang={lang}"),
						                       			 HttpMethod.POST, requestEntity, SendMessageResponse.class, messageId, "1", lang)
						                       			 .getBody();
		   // HTTP success can still carry errors in the body. The first error code is thrown as a
		   // RuntimeException and no message data is saved.
		   if (response.hasErrors()) {
			   String errorMessage = response.getErrors().get(0).getErrorCode();
			   throw new RuntimeException(errorMessage);
		   }
	   } catch (HttpClientErrorException e) {
			if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
				return authorizeAndRepeatRequest();
			}
	        throw e;
	   }
	   updateMsgData(response);
	   return response;
   }

	/**
	 * Price comes from epostResult when it has summary items, otherwise from ppostResult with
	 * summary items, which also supplies page format, print mode, colour and sheet count. If
	 * neither has items, only the id is set before saving.
	 */
	private void updateMsgData(SendMessageResponse response){
		if (response != null) {
			NewMessage messageModel = new NewMessage();
			messageModel.setId(messageLocalId);
			if (response.epostResult != null && !response.epostResult.summaryItems.isEmpty()) {
				messageModel.setPrice(String.valueOf(response.epostResult.price));
			} else if (response.ppostResult != null && !response.ppostResult.summaryItems.isEmpty()) {
				messageModel.setPrice(String.valueOf(response.ppostResult.price));
				if (response.ppostResult.printSpecification != null) {
					messageModel.setPageFormat(response.ppostResult.printSpecification.pageFormat);
					messageModel.setPrintMode(response.ppostResult.printSpecification.printMode);
					messageModel.setPrintColor(response.ppostResult.printSpecification.color);
					messageModel.setSheetCount(response.ppostResult.printSpecification.sheets);
				}
			}
			MessagePersistenceModel.from(cxt, messageModel).save();
			MessagePersistenceModel.notifyChange(cxt);
		}
	}
	
}
