/*
 * Stand-in for the ksoap2-style SOAP client (org.ksoap2clone), which no registry serves:
 * thrown by HttpTransportSE when the server answers with an HTTP status that carries no SOAP
 * envelope to read.
 */
package org.ksoap2clone.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {

    private final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
