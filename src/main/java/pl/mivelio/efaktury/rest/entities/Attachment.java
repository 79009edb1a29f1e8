/*
 * Carries one attachment between the server's JSON and the local database. Gson fills the fields
 * marked with @SerializedName, while the unmarked ones are set through setters from stored rows.
 * Being Serializable, an instance can travel in an Intent or Bundle.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One file of a message. From the server: id (remote), fileName, contentType, size and
 * creationDate; the local id, message id, file path and sending state come from the database.
 */
public class Attachment implements Serializable {

    /**
     * Not in the JSON; getId and setId read and write this local id, not the server's "id".
     */
    private String localId;

    /**
     * The server's "id" lands here, so getRemoteId, not getId, returns it.
     */
    @SerializedName("id")
    private String remoteId;

    private String messageId;

    @SerializedName("fileName")
    private String filename;

    private String filepath;
    private String sendingState;
    private String sendingError;

    @SerializedName("contentType")
    public String contentType;

    /**
     * Has no getter or setter and is read and written directly.
     */
    @SerializedName("creationDate")
    public String creationDate;

    /**
     * Stays 0 when the JSON has no size.
     */
    @SerializedName("size")
    private int size;

    /**
     * Returns the local id, which is null for an object filled only from JSON.
     */
    public String getId() {
        return localId;
    }

    public void setId(String id) {
        this.localId = id;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getSendingState() {
        return sendingState;
    }

    public void setSendingState(String sendingState) {
        this.sendingState = sendingState;
    }

    public String getSendingError() {
        return sendingError;
    }

    public void setSendingError(String sendingError) {
        this.sendingError = sendingError;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** The list under "elements" of GET /messages/{id}/attachements. */
    public static class AttachmentContainer {
        /**
         * Gson reads the list under "elements"; the field stays null when the key is absent.
         */
        @SerializedName("elements")
        public List<Attachment> attachments;
    }
}
