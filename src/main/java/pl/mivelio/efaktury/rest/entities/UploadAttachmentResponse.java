/*
 * Gson-mapped result of an attachment upload: the new attachment id, or an array of error entries
 * whose first element carries the error code.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

public class UploadAttachmentResponse {
    @SerializedName("errors")
    AttachmentError[] attachmentErrors;
    @SerializedName("id")
    public String id;

    public static class AttachmentError{
        @SerializedName("errorCode")
        String errorCode;

        public String getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Call this only after hasErrors returned true, because it reads index 0 without any null or
     * length check.
     */
    public AttachmentError getAttachmentError() {
        return attachmentErrors[0];
    }

    /**
     * True only when the array exists, has at least one slot, and that first slot is not null.
     */
    public boolean hasErrors(){
        return attachmentErrors != null
                && attachmentErrors.length > 0
                && attachmentErrors[0] != null;
    }
}
