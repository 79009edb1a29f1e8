/*
 * Shared base for message requests that combine token-authenticated RestTemplate calls to the
 * mailbox REST API with the local MailboxProvider. Subclasses read a message with
 * loadMessageFromDb, which also attaches its RECIPIENT address. They then call createMessage to
 * POST the message and store the returned remote id, or updateMessage to PUT a reduced copy to the
 * message's remote id. Both network methods prepend a Gson converter to the template they are
 * given.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.GsonBuilder;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.MessageAddress;
import pl.mivelio.efaktury.rest.entities.NewMessage;
import pl.mivelio.efaktury.rest.entities.NewMessageResponse;
import pl.mivelio.efaktury.rest.models.MessageAddressPersistenceModel;
import pl.mivelio.efaktury.rest.models.MessagePersistenceModel;

public abstract class AbstractMessageRequest<RESULT> extends
		AuthBackedSpringRequest<RESULT> {

	public AbstractMessageRequest(Class<RESULT> resultClass, Context context) {
		super(resultClass, context);
	}

	/**
	 * POSTs the full local message as JSON with the Token header, records the server's id locally,
	 * notifies message observers, and returns the response body unchanged.
	 */
	protected NewMessageResponse createMessage(final Context cxt, final String token, RestTemplate template, final NewMessage dbMessage)
			throws Exception {
		// Inserting at index 0 makes this Gson converter the first one the template tries. Because
		// HTML escaping is off, characters such as < or & in the subject or content are sent as
		// they are. Each call adds another converter to the same template.
		template.getMessageConverters().add(0,
				new GsonHttpMessageConverter(new GsonBuilder().disableHtmlEscaping()
						.create()));

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("Token", token);

		HttpEntity<NewMessage> messageHttpEntity = new HttpEntity<NewMessage>(
				dbMessage, headers);

		HttpEntity<NewMessageResponse> response = template.exchange(
				"https://mailbox.example/mailboxapi/v2".concat("/messages"), HttpMethod.POST,
				messageHttpEntity, NewMessageResponse.class);
		
		NewMessageResponse body = response.getBody();

		// Instead of saving dbMessage itself, a new entity carrying only the local id and the
		// server's id is saved.
		NewMessage message = new NewMessage();
		message.setId(dbMessage.getId());
		message.setRemoteId(body.id);

		MessagePersistenceModel.from(cxt, message).save();
		MessagePersistenceModel.notifyChange(cxt);
		
		return body;
	}
	
	/**
	 * PUTs a stripped copy of the message to messages/{id}, with {id} filled from dbMessage's
	 * remote id, and returns the parsed body; nothing is written locally.
	 */
	protected HttpStatus updateMessage(final Context cxt, final String token, RestTemplate template, final NewMessage dbMessage)
			throws Exception {
		template.getMessageConverters().add(0,
				new GsonHttpMessageConverter(new GsonBuilder().disableHtmlEscaping()
						.create()));
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("Token", token);

		HttpEntity<NewMessage> messageHttpEntity = new HttpEntity<NewMessage>(
				stripMessageForUpdate(dbMessage), headers);

		HttpEntity<HttpStatus> response = template.exchange(
				"https://mailbox.example/mailboxapi/v2".concat("/messages/{id}"), HttpMethod.PUT,
				messageHttpEntity, HttpStatus.class, dbMessage.getRemoteId());
		
		return response.getBody();
	}
	
	/**
	 * Builds the update payload. Type EPOST keeps only the electronic delivery quality; PPOST
	 * keeps the hybrid quality and category, print mode, print colour and page format; any other
	 * type keeps neither group. Subject and content are always copied and the recipient is
	 * cleared, while id, remote id and type are not copied. A null type throws in equals.
	 */
	private static NewMessage stripMessageForUpdate(NewMessage payload) {
		NewMessage newMessage = new NewMessage();
		if( payload.getType().equals( "EPOST")){
			newMessage.setElectronicDeliveryQuality(payload.getElectronicDeliveryQuality());
		}else if( payload.getType().equals( "PPOST")){
			newMessage.setHybridDeliveryQuality(payload.getHybridDeliveryQuality());
			newMessage.setHybridServiceCategory(payload.getHybridServiceCategory());
			newMessage.setPrintMode(payload.getPrintMode());
			newMessage.setPrintColor(payload.getPrintColor());
			newMessage.setPageFormat(payload.getPageFormat());
		}
		newMessage.setSubject(payload.getSubject());
		newMessage.setContent(payload.getContent());
		newMessage.clearRecipient();
		
		return newMessage;
	}	
	
	
	/**
	 * Reads the message row whose _id equals messageId, copies ten columns into a NewMessage and
	 * attaches the recipient. Page format is neither queried nor set here.
	 */
	protected NewMessage loadMessageFromDb(String messageId) {
		NewMessage message = new NewMessage();
		
		Cursor cursor = cxt.getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES,
				new String[] { "_id", "remote_id", "subject",
						"messageContent", "type" ,
						"electronic_message_delivery_quality", "hybrid_message_delivery_quality", 
						"hybrid_message_service_category", "message_print_color",
						"message_print_mode"},
				"_id=?", new String[] { messageId }, null);
		cursor.moveToFirst();
		
		message.setId(cursor.getString(cursor.getColumnIndex("_id")));
		message.setRemoteId(cursor.getString(cursor.getColumnIndex("remote_id")));
		message.setType(cursor.getString(cursor.getColumnIndex("type")));
		message.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
		message.setContent(cursor.getString(cursor.getColumnIndex("messageContent")));
		message.setElectronicDeliveryQuality(cursor.getString(cursor.getColumnIndex("electronic_message_delivery_quality")));
		message.setHybridServiceCategory(cursor.getString(cursor.getColumnIndex("hybrid_message_service_category")));
		message.setHybridDeliveryQuality(cursor.getString(cursor.getColumnIndex("hybrid_message_delivery_quality")));
		message.setPrintMode(cursor.getString(cursor.getColumnIndex("message_print_mode")));
		message.setPrintColor(cursor.getString(cursor.getColumnIndex("message_print_color")));
		
		
		message.setRecipientAddress(loadMessageRecipientFromDb(messageId));
		
		cursor.close();
		
		return message;
	}
	
	/**
	 * Queries address rows for this message with type RECIPIENT and converts the first row with
	 * MessageAddressPersistenceModel.entityFromCursor; when several rows match, only the first is
	 * used.
	 */
	private MessageAddress loadMessageRecipientFromDb( String messageId){
		
		Cursor cursor = cxt.getContentResolver().query(MailboxProvider.URI.QUERY_ADDRESS, null,
				"msg_id=? AND type=?",
				new String[] { messageId, "RECIPIENT" }, null);
		
		cursor.moveToFirst();

		MessageAddress address = MessageAddressPersistenceModel.entityFromCursor( cursor );
		cursor.close();

		return address;
	}
	
	
}
