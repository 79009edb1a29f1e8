/*
 * Stand-in for the ksoap2-style SOAP client (org.ksoap2clone), which no registry serves:
 * a simple (text-only) element read from a response. toString() gives its text.
 */
package org.ksoap2clone.serialization;

public class SoapPrimitive {

    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value == null ? "" : value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
