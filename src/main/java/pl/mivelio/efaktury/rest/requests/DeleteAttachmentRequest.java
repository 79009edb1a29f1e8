/*
 * Deletes one attachment on the server when it can be addressed there, then removes the local
 * copy. If the message id or the attachment's remote id is missing, only the local file and row
 * are removed and OK is returned. Local removal reads the stored file path, deletes that file,
 * deletes the row and notifies attachment observers, in that order.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.Attachment;

public class DeleteAttachmentRequest extends
		AuthBackedSpringRequest<HttpStatus> {

	private final String messageId;
	private Context cxt;
	private Attachment attachment;

	public DeleteAttachmentRequest(Context cxt, String messageId, Attachment attachment) {
		super(HttpStatus.class, cxt);
		this.cxt = cxt;
		this.messageId = messageId;
		this.attachment = attachment;
	}

	@Override
	public HttpStatus loadDataFromNetwork() throws Exception {
		// Without a message id or an attachment remote id no DELETE can be addressed, so only
		// local cleanup runs.
		if( messageId == null || attachment.getRemoteId() == null ){
			deleteLocalAttachment( attachment.getId() );
			return HttpStatus.OK;
		}

		RestTemplate template = getRestTemplate();

		template.getMessageConverters().add(new FormHttpMessageConverter());

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("Token", getToken());

		HttpEntity<Object> deleteAttachmentHttpEntity = new HttpEntity<Object>(
				headers);

		// network request
		try {
			// Path variables are filled in order: messageId, then the attachment's remote id. The
			// local copy is removed only after the exchange returns, so a failed DELETE leaves the
			// local attachment in place.
			HttpEntity<HttpStatus> response = getRestTemplate().exchange(
					"https://mailbox.example/mailboxapi/v2".concat("/messages/{messageid}/attachement/{attachmentid}"),
					HttpMethod.DELETE, deleteAttachmentHttpEntity, HttpStatus.class, messageId, attachment.getRemoteId());
			
			deleteLocalAttachment( attachment.getId() );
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
	 * The file is deleted before the row because its path is read from that row.
	 */
	private void deleteLocalAttachment(String attachmentId) {
		deleteLocalAttachmentFile( attachmentId );
		cxt.getContentResolver().delete( MailboxProvider.URI.DELETE_ATTACHMENT, "_id=?", new String[]{ attachmentId } );
		cxt.getContentResolver().notifyChange(MailboxProvider.URI.QUERY_ATTACHMENTS, null);
	}
	
	private void deleteLocalAttachmentFile(String attachmentId) {
		Cursor cursor = cxt.getContentResolver().query(MailboxProvider.URI.QUERY_ATTACHMENTS,
				null, 
				"_id=?", 
				new String[] { attachmentId }, null);
		// If no row matches, nothing is deleted from disk; the boolean result of File.delete is
		// ignored.
		if( cursor.moveToFirst()){
			String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
			File file = new File( filePath );
			file.delete();
		}
		cursor.close();
	}
}
