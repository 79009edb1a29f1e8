/*
 * Stand-in for the ksoap2-style SOAP client (org.ksoap2clone), which no registry serves:
 * a named, namespaced SOAP structure. Properties keep their order, and a repeated element
 * becomes several properties with the same name. Property values are SoapObject (nested
 * structures), SoapPrimitive (text elements read from a response), null (xsi:nil) or, for
 * requests, any object written through toString().
 */
package org.ksoap2clone.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<Property> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /** Adds a property; when serialized it takes its namespace from the envelope settings. */
    public SoapObject addProperty(String name, Object value) {
        properties.add(new Property(null, name, value));
        return this;
    }

    /** Adds a property read from a response, with the element's own namespace. */
    void addParsedProperty(String namespace, String name, Object value) {
        properties.add(new Property(namespace, name, value));
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** The value of the first property with this name, or null when there is none. */
    public Object getProperty(String name) {
        Property property = find(name);
        return property == null ? null : property.value;
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    /** The text of the named property; null when it is missing or nil. */
    public String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    /** The text of the named property; "" when it is missing, nil or a nested structure. */
    public String getPropertySafelyAsString(String name) {
        Object value = getProperty(name);
        return value == null || value instanceof SoapObject ? "" : value.toString();
    }

    /**
     * The simple value of the named property: null when it is missing or nil, "" when it is a
     * nested structure.
     */
    public Object getPrimitiveProperty(String name) {
        Object value = getProperty(name);
        return value instanceof SoapObject ? "" : value;
    }

    String getPropertyName(int index) {
        return properties.get(index).name;
    }

    String getPropertyNamespace(int index) {
        return properties.get(index).namespace;
    }

    private Property find(String name) {
        for (Property property : properties) {
            if (property.name.equals(name)) {
                return property;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (Property property : properties) {
            sb.append(property.name).append('=').append(property.value).append("; ");
        }
        return sb.append('}').toString();
    }

    private static final class Property {
        final String namespace;
        final String name;
        final Object value;

        Property(String namespace, String name, Object value) {
            this.namespace = namespace;
            this.name = name;
            this.value = value;
        }
    }
}
