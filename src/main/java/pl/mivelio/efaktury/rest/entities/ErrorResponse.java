/*
 * Error body from the server with an HTTP status, a top-level message and an optional list of
 * coded errors; plain field names serve as the JSON keys.
 */
package pl.mivelio.efaktury.rest.entities;

import java.util.ArrayList;

public class ErrorResponse {

    public static final String CANNOT_MOVE_TO_TRASH = "DELETE_MESSAGE_PRECONDITION_NOT_MET";

    int httpStatusCode;
    String errorMessage;
    ArrayList<Error> errors;

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ArrayList<Error> getErrors() {
        return errors;
    }

    /**
     * Returns false for a null list, which Gson leaves when the key is absent, and for an empty
     * one, so callers need not null-check getErrors first.
     */
    public boolean hasErrors() {
        return errors != null && errors.size() > 0;
    }

    public static class Error {
        String errorCode;
        String errorMessage;

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

}
