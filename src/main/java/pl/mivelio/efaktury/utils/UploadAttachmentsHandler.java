/*
 * Uploads the attachments of one outgoing message that are still waiting to be sent.
 * queryAndUploadAttachments starts an asynchronous query for attachment rows that have the local
 * message id and WAITING status. Each returned row becomes an Attachment and goes to
 * uploadAttachment. That method reuses one MessageAttachmentUploader per cache key, so the same
 * attachment never gets a second uploader here. The inner listener relays upload events to the
 * optional listener given at construction.
 */
package pl.mivelio.efaktury.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.HashMap;
import java.util.Map;

import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.mivelio.efaktury.database.DbContract;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.Attachment;
import pl.mivelio.efaktury.rest.models.AttachmentPersistenceModel;

public class UploadAttachmentsHandler {

    private Handler handler;
    private final Context context;
    private final SpiceManager spiceManager;
    private String remoteMessageId;
    private String localMessageId;
    private NotifyingQueryHandler queryHandler;
    /**
     * Uploaders keyed by MessageAttachmentUploader.getCacheKey; nothing here removes entries, so a
     * cached uploader lives as long as this handler.
     */
    private Map<String, MessageAttachmentUploader> cachedUploaders = new HashMap<String, MessageAttachmentUploader>();
    private MessageAttachmentUploader.UploadAttachmentProgressListener uploadAttachmentProgressListener;

    public UploadAttachmentsHandler(Handler handler, Context context, SpiceManager spiceManager, String localMessageId, String remoteMessageId, MessageAttachmentUploader.UploadAttachmentProgressListener listener) {
        this.handler = handler;
        this.context = context;
        this.spiceManager = spiceManager;
        this.localMessageId = localMessageId;
        this.remoteMessageId = remoteMessageId;
        this.uploadAttachmentProgressListener = listener;
    }

    /**
     * Creates the query handler on first use only; later calls return early, so every query reuses
     * the same result listener.
     */
    private void initQueryHadler() {
        if (queryHandler != null) return;

        queryHandler = new NotifyingQueryHandler(context,
                MailboxProvider.URI.QUERY_ATTACHMENTS,
                new NotifyingQueryHandler.SimpleQueryListener() {
                    @Override
                    public void onQueryComplete(int token, Object cookie, Cursor c) {
                        super.onQueryComplete(token, cookie, c);
                        // An empty result makes moveToFirst return false, so no upload starts.
                        if (c.moveToFirst()) {
                            do {
                                Attachment a = AttachmentPersistenceModel.entityFromCursor(c);
                                uploadAttachment(a);
                            } while (c.moveToNext());
                        }
                    }
                });
    }

    public void queryAndUploadAttachments() {
        initQueryHadler();
        // Token 1 and the null cookie reach onQueryComplete, which does not read them; the
        // selection restricts rows to this message with status WAITING.
        queryHandler.startQuery(1, null, MailboxProvider.URI.QUERY_ATTACHMENTS,
                null, //projection
                "messageId=? AND status=?", //selection
                new String[] {localMessageId, DbContract.Attachments.SendingState.WAITING},//selectionArgs
                null);
    }

    /**
     * Called for each queried row, and callable directly for a single attachment; a repeat call
     * for a cached key restarts the existing uploader instead of creating a new one.
     */
    public void uploadAttachment(Attachment attachment) {
        MessageAttachmentUploader uploader;
        if (cachedUploaders.containsKey(MessageAttachmentUploader.getCacheKey(attachment))) {
            uploader = cachedUploaders.get(MessageAttachmentUploader.getCacheKey(attachment));
        } else {
            uploader = new MessageAttachmentUploader(handler,
                    context,
                    spiceManager,
                    localMessageId,
                    remoteMessageId,
                    attachment);
            cachedUploaders.put(MessageAttachmentUploader.getCacheKey(attachment), uploader);
        }

        // The listener is set on every call, including cached uploaders, so events reach this
        // handler before uplaod runs.
        uploader.setProgressListener(localUploadAttachmentProgressListener);
        uploader.uplaod();
    }

    /**
     * Each of the four callbacks forwards to the listener passed to the constructor, and drops the
     * event when that listener is null.
     */
    private MessageAttachmentUploader.UploadAttachmentProgressListener localUploadAttachmentProgressListener = new MessageAttachmentUploader.UploadAttachmentProgressListener() {

        @Override
        public void onUploadProgress(Attachment attachment, int progress) {
            if (uploadAttachmentProgressListener != null) {
                uploadAttachmentProgressListener.onUploadProgress(attachment, progress);
            }
        }

        @Override
        public void onUploadSuccess(Attachment attachment) {
            if (uploadAttachmentProgressListener != null) {
                uploadAttachmentProgressListener.onUploadSuccess(attachment);
            }
        }

        @Override
        public void onUploadFailure(Attachment attachment, SpiceException spiceException) {
            if (uploadAttachmentProgressListener != null) {
                uploadAttachmentProgressListener.onUploadFailure(attachment, spiceException);
            }
        }

        @Override
        public void onUploadStart(Attachment attachment) {
            if (uploadAttachmentProgressListener != null) {
                uploadAttachmentProgressListener.onUploadStart(attachment);
            }
        }
    };
}
