/*
 * Writes one mailbox folder's name, message count and unread count as a row through the provider's
 * INSERT_FOLDER URI. Folder queries are signalled separately through the static notifyChange.
 */
package pl.mivelio.efaktury.rest.models;

import android.content.ContentValues;
import android.content.Context;

import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.MailboxFolder;

public class FolderPersistenceModel {

    private final Context context;
    private final MailboxFolder folder;

    public FolderPersistenceModel(Context context, MailboxFolder folder) {
        this.context = context;
        this.folder = folder;
    }

    /**
     * All three values are put even when null, unlike the other persistence models, and save
     * itself sends no change notification.
     */
    public void save() {
        ContentValues cv = new ContentValues();
        cv.put("folderName", folder.getFolderName());
        cv.put("messagesCount", folder.getMessagesCount());
        cv.put("unreadCount", folder.getUnreadCount());
        context.getContentResolver()
        .insert(MailboxProvider.URI.INSERT_FOLDER, cv);
        
    }
    
    public static void notifyChange(Context cxt) {
        cxt.getContentResolver()
        .notifyChange(MailboxProvider.URI.QUERY_FOLDERS, null);
    }

}
