/*
 * Fetches the attachment list of one message by its remote id and stores each entry locally. The
 * remote id is mapped to the local message _id, and each returned attachment is tagged with that
 * id and saved through AttachmentPersistenceModel. One change notification follows the whole
 * batch, and a 401 leads to reauthorisation and a repeated request.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;
import android.database.Cursor;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.Attachment;
import pl.mivelio.efaktury.rest.models.AttachmentPersistenceModel;

public class GetAttachmentListRequest extends
		AuthBackedSpringRequest<Attachment.AttachmentContainer> {

	private final String messageId;

	public GetAttachmentListRequest(Context context, String messageId) {
		super(Attachment.AttachmentContainer.class, context);
		this.messageId = messageId;
	}

	@Override
	public Attachment.AttachmentContainer loadDataFromNetwork() throws Exception {
		
		HttpHeaders headers = new HttpHeaders();
		headers.add("Token", getToken());
		HttpEntity<Object> getAttachmentHttpEntity = new HttpEntity<Object>(
				headers);

		try {

			HttpEntity<Attachment.AttachmentContainer> response = getRestTemplate()
					.exchange(
							"https://mailbox.example/mailboxapi/v2"
									.concat("/messages/{messageId}/attachements"),
							HttpMethod.GET, getAttachmentHttpEntity,
							Attachment.AttachmentContainer.class, messageId);

			// messageLocalId for this message
			String messageLocalId = getMessageLocalId(messageId);

			for (Attachment attachment : response.getBody().attachments) {
				// save attachment data in database
				attachment.setMessageId(messageLocalId);
				AttachmentPersistenceModel.from(cxt, attachment).save();
			}

			// Notifying once after the loop gives observers one reload for the whole list rather
			// than one per attachment.
			AttachmentPersistenceModel.notifyChange(cxt);

			return response.getBody();

		} catch (HttpClientErrorException ex) {
			if (ex.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
				return authorizeAndRepeatRequest();
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Returns the _id of the first message row whose remote_id matches, or null when none does;
	 * finally closes the cursor on both paths.
	 */
	private String getMessageLocalId(String remoteMessageId) {
		Cursor cursor = cxt.getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES,
				new String[] { "_id" },
				"remote_id=?",
				new String[] { remoteMessageId }, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor
						.getColumnIndex("_id"));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

}
