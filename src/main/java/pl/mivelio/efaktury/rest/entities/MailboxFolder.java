/*
 * Folder summary with a name, a total message count and an unread count, mapped by field name. The
 * folder list arrives wrapped in an object whose elements array fills FoldersContainer.folders.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MailboxFolder implements Serializable {
    String folderName;
    int messagesCount;
    int unreadCount;

    public String getFolderName() {
        return folderName;
    }

    public int getMessagesCount() {
        return messagesCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setMessagesCount(int messagesCount) {
        this.messagesCount = messagesCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public static final class FoldersContainer implements Serializable {
        /**
         * The JSON key is elements, not folders; getFolders returns null rather than an empty list
         * when that key is missing.
         */
        @SerializedName("elements")
        ArrayList<MailboxFolder> folders;

        public ArrayList<MailboxFolder> getFolders() {
            return folders;
        }
    }
}
