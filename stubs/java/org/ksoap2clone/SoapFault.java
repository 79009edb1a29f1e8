/*
 * Stand-in for the ksoap2-style SOAP client (org.ksoap2clone), which no registry serves:
 * a SOAP Fault read from a response body. SoapSerializationEnvelope.getResponse() throws it.
 */
package org.ksoap2clone;

import java.io.IOException;

public class SoapFault extends IOException {

    public final String faultcode;
    public final String faultstring;
    public final String faultactor;

    public SoapFault(String faultcode, String faultstring, String faultactor) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
        this.faultactor = faultactor;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "'";
    }
}
