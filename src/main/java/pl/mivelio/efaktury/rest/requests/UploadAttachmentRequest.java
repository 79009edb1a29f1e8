/*
 * Uploads one local attachment file to a remote message and keeps the attachment's row in the
 * content provider in step with the upload. loadDataFromNetwork marks the row SENDING and posts
 * the file through FileUploader with the token header. It then either stores the remote id with
 * status IDLE or marks the row ERROR. After a success it reads every attachment of the same local
 * message and sends a local broadcast once all of them are IDLE; some failures broadcast the
 * attachment id instead. Upload progress reaches the base request through onProgress.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;
import org.springframework.http.HttpStatus;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.database.DbContract;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.Attachment;
import pl.mivelio.efaktury.rest.entities.UploadAttachmentResponse;
import pl.mivelio.efaktury.utils.FileUploader;
import pl.mivelio.efaktury.utils.RequestUtils;

public class UploadAttachmentRequest extends AuthBackedSpringRequest<UploadAttachmentResponse> implements
        FileUploader.FileUploadProgressCallback {
    /**
     * Broadcast actions and extra key that LocalBroadcastManager receivers match against; the
     * error broadcast carries the failed attachment's local id.
     */
    public static final String ACTION_ATTACHMENTS_UPLOADED = "action_upload_attachment";
    public static final String ACTION_UPLOAD_ATTACHMENT_ERROR = "action_upload_attachment_error";
    public static final String EXTRA_UPLOAD_ERROR_ATTACHMENT_ID = "extra_attachment";
    private static final String MAILBOX_URL = "https://www.mailbox-service.example/mailboxapi/v2";
    private final Context cxt;
    /**
     * Server-side message id, used only to build the upload URL.
     */
    private final String remoteMessageId;
    private Attachment attachment;
    private File fileToUpload;
    /**
     * Local message id, used to find sibling attachments in the provider.
     */
    private String localMessageId;

    public UploadAttachmentRequest(Context context, Attachment attachment, String remoteMessageId, String localMessageId) {
        super(UploadAttachmentResponse.class, context);
        this.cxt = context;
        this.attachment = attachment;
        this.remoteMessageId = remoteMessageId;
        this.localMessageId = localMessageId;

        // The file to send is taken from the attachment's stored path.
        if (fileToUpload == null) {
            fileToUpload = new File(attachment.getFilepath());
        }
    }

    @Override
    public UploadAttachmentResponse loadDataFromNetwork() throws Exception {
        // Marked SENDING before any network work, so a sibling upload finishing now will not see
        // this row as IDLE and broadcast too early.
        saveAttachmentState(DbContract.Attachments.SendingState.SENDING);

        String uploadUrl = getUploadUrl();
        Map<String, String> headers = getUploadHeaders();
        boolean uploaded = false;
        try {
            // Passing this as the callback routes FileUploader progress into onProgress.
            FileUploader<UploadAttachmentResponse> uploader = new FileUploader<>(fileToUpload, uploadUrl, headers, UploadAttachmentResponse.class, this);

            UploadAttachmentResponse response = uploader.upload();

            // A response that parsed but reports errors is treated as a failure: the row gets
            // ERROR plus the error code and null is returned, leaving uploaded false.
            if (response.hasErrors()) {
                handleAttachmentError(response);
                return null;
            }
            uploaded = true;

            // IDLE with a remote_id is the state that counts as sent; it must be written before
            // the sibling check below, or this attachment would block its own completion
            // broadcast.
            saveAttachmentWithRemoteId(response.id);
            checkAndBroadcastAllAttachmentsSent();
            return response;
        } catch (FileUploader.FileUploadException e) {
            e.printStackTrace();
            // A 401 marks the row ERROR and hands off to the inherited authorizeAndRepeatRequest,
            // whose result becomes this call's result.
            if (e.getResponseCode() == HttpStatus.UNAUTHORIZED.value()) {
                saveAttachmentState(DbContract.Attachments.SendingState.ERROR);
                return authorizeAndRepeatRequest();
            } else {
                // Other HTTP failures mark ERROR without a broadcast, unlike the generic catch
                // below.
                saveAttachmentState(DbContract.Attachments.SendingState.ERROR);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            saveAttachmentState(DbContract.Attachments.SendingState.ERROR);
            broadcastAttachmentError(attachment.getId());
            return null;
        } finally {
            // only delete temp file if was uploaded or max attempts
            if (uploaded || retries == max_retries) {
                Log.d("Attachment", "Delete file " + fileToUpload.delete());
            }
        }
    }

    private void handleAttachmentError(UploadAttachmentResponse response) {
        String errorMsg;
        try {
            // Missing or unreadable error details fall back to UNEXPECTED_ERROR rather than
            // aborting the error path.
            errorMsg = response.getAttachmentError().getErrorCode();
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "UNEXPECTED_ERROR";
        }
        saveAttachmentState(DbContract.Attachments.SendingState.ERROR, errorMsg);
        broadcastAttachmentError(attachment.getId());
    }

    private void checkAndBroadcastAllAttachmentsSent() {
        ContentResolver resolver = cxt.getContentResolver();
        String[] projection = {"status"};
        String selection = "messageId=?";

        // Reads only the status of every attachment row belonging to the local message.
        Cursor attachmentsCursor = resolver.query(MailboxProvider.URI.QUERY_ATTACHMENTS, projection, selection, new
                String[]{localMessageId}, null);
        try {
            // An empty result sends nothing. One non-IDLE status, e.g. IDLE, SENDING, IDLE,
            // returns at the second row without broadcasting, so only the upload that leaves every
            // row IDLE announces completion.
            if (attachmentsCursor.moveToFirst()) {
                do {
                    String status = attachmentsCursor.getString(attachmentsCursor.getColumnIndex
                            ("status"));
                    if (!status.equals(DbContract.Attachments.SendingState.IDLE)) {
                        return;
                    }
                } while (attachmentsCursor.moveToNext());
                broadcastAllAttachmentsSent();
            }
        } finally {
            // Closed on every exit, including the early return.
            attachmentsCursor.close();
        }
    }

    private void broadcastAttachmentError(String attachmentId) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(cxt);
        Intent intent = new Intent(ACTION_UPLOAD_ATTACHMENT_ERROR);
        intent.putExtra(EXTRA_UPLOAD_ERROR_ATTACHMENT_ID, attachmentId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAllAttachmentsSent() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(cxt);
        Intent intent = new Intent(ACTION_ATTACHMENTS_UPLOADED);
        broadcastManager.sendBroadcast(intent);
    }

    private Map<String, String> getUploadHeaders() throws AuthenticationException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Token", getToken());
        return headers;
    }

    private void saveAttachmentState(String state) {
        // Passing null leaves sending_error unchanged rather than clearing it.
        saveAttachmentState(state, null);
    }

    private void saveAttachmentState(String state, String sendingError) {
        ContentValues values = new ContentValues();
        values.put("status", state);
        if (sendingError != null) {
            values.put("sending_error", sendingError);
        }
        saveContentValues(values);
    }

    private void saveAttachmentWithRemoteId(String id) {
        ContentValues values = new ContentValues();
        values.put("status", DbContract.Attachments.SendingState.IDLE);
        values.put("remote_id", id);
        saveContentValues(values);
    }

    private void saveContentValues(ContentValues values) {
        // Updates the single row whose _ID matches the attachment's local id, then notifies
        // QUERY_ATTACHMENTS so cursors over the attachment list reload.
        cxt.getContentResolver().update(MailboxProvider.URI.UPDATE_ATTACHMENT, values, BaseColumns._ID + "=?",
                new String[]{attachment.getId()});
        cxt.getContentResolver().notifyChange(MailboxProvider.URI.QUERY_ATTACHMENTS, null);
    }

    public String getUploadUrl() {
        Map<String, String> map = new HashMap<>();
        // The key must match the {messageid} placeholder in the path below.
        map.put("messageid", remoteMessageId);

        String uploadUrl = MAILBOX_URL.concat("/messages/{messageid}/attachements/upload");
        return RequestUtils.insertUrlVariables(uploadUrl, map);
    }

    @Override
    public void onProgress(float percent) {
        // Forwards the uploader's percentage unchanged to the base request's progress publishing.
        publishProgress(percent);
    }
}
