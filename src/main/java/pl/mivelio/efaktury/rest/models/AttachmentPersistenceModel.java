/*
 * Converts between Attachment objects and rows of the mailbox content provider. from binds a
 * context and an attachment, getContentValues maps the attachment's fields to column names, and
 * save inserts those values through INSERT_ATTACHMENT. Observers are told separately through
 * notifyChange. entityFromCursor goes the other way and rebuilds an Attachment from a cursor row
 * by column name. It reads id, remote id, message id, name, file path, status and sending error,
 * but not dateCreated, contentType or size.
 */
package pl.mivelio.efaktury.rest.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.Attachment;

public class AttachmentPersistenceModel {

    private Context cxt;
    private Attachment attachment;
    
    public static AttachmentPersistenceModel from(Context cxt, Attachment attachment){
        AttachmentPersistenceModel res = new AttachmentPersistenceModel();
        res.cxt = cxt;
        res.attachment = attachment;
        return res;
    }
    
    /**
     * Only fields that are set go into the values, so a partially filled attachment leaves the
     * other columns out of the insert entirely.
     */
    public ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        
        if(attachment.getRemoteId() != null){
            values.put("remote_id", attachment.getRemoteId());
        }
        if(attachment.getMessageId() != null){
            values.put("messageId", attachment.getMessageId());
        }
        if(attachment.getFilename() != null){
            values.put("name", attachment.getFilename());
        }
        if(attachment.creationDate != null){
            values.put("dateCreated", attachment.creationDate);
        }
        if(attachment.contentType != null){
            values.put("contentType", attachment.contentType);
        }
        // A size of zero counts as unset; an empty file therefore gets no size column in the
        // insert.
        if(attachment.getSize() != 0){
            values.put("size", attachment.getSize());
        }
        if(attachment.getFilepath() != null){
            values.put("filePath", attachment.getFilepath());
        }
        if(attachment.getSendingState() != null){
            values.put("status", attachment.getSendingState());
        }
        
        return values;
    }

    /**
     * This inserts without notifying anyone; callers must call notifyChange afterwards, for
     * example once after a batch of saves, so that attachment queries refresh.
     */
    public void save() {
        ContentValues cv = getContentValues();
        cxt.getContentResolver()
        .insert(MailboxProvider.URI.INSERT_ATTACHMENT, cv);
    }
    
    public static void notifyChange(Context cxt) {
        cxt.getContentResolver()
        .notifyChange(MailboxProvider.URI.QUERY_ATTACHMENTS, null);
    }

    /**
     * Every column lookup goes through getCursorString, so a cursor whose projection lacks a
     * column yields null for that field instead of failing.
     */
    public static Attachment entityFromCursor(Cursor cursor) {
        Attachment attachment = new Attachment();
        
        attachment.setId(getCursorString(cursor, cursor.getColumnIndex("_id")));
        attachment.setRemoteId(getCursorString(cursor, cursor.getColumnIndex("remote_id")));
        attachment.setMessageId(getCursorString(cursor, cursor.getColumnIndex("messageId")));
        attachment.setFilename(getCursorString(cursor, cursor.getColumnIndex("name")));
        attachment.setFilepath(getCursorString(cursor, cursor.getColumnIndex("filePath")));
        attachment.setSendingState(getCursorString(cursor, cursor.getColumnIndex("status")));
        attachment.setSendingError(getCursorString(cursor, cursor.getColumnIndex("sending_error")));
        
        return attachment;
    }
    
    /**
     * getColumnIndex returns -1 for a column that is not in the cursor; that case maps to null,
     * because passing -1 to getString would fail.
     */
    private static String getCursorString(Cursor cursor, int index){
        if(index == -1)
            return null;
        return cursor.getString(index);
    }

}
