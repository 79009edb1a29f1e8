/*
 * Stand-in for the ksoap2-style SOAP client (org.ksoap2clone), which no registry serves:
 * writes a request envelope (headers from headerOut, the body from the output SoapObject) and
 * reads a response envelope into bodyIn as nested SoapObjects and SoapPrimitives, or a SoapFault.
 * Version 120 means SOAP 1.2; any other version is written as SOAP 1.1.
 */
package org.ksoap2clone.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2clone.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {

    public static final String ENV_SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV_SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    /** Header elements written into the request's Header. */
    public Element[] headerOut;
    /** The request body object (a SoapObject). */
    public Object bodyOut;
    /** The first element of the response Body: a SoapObject, or a SoapFault. */
    public Object bodyIn;
    /** When true, request properties are written in the namespace of the object holding them. */
    public boolean dotNet;
    /** When false, simple request values carry an xsi:type. */
    public boolean implicitTypes;
    /** When true, null request properties are left out instead of written as xsi:nil. */
    public boolean skipNullProperties;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The value inside the response element: its only child, a list of its children when it has
     * several, or null when it has none.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject body = (SoapObject) bodyIn;
        int count = body.getPropertyCount();
        if (count == 0) {
            return null;
        }
        if (count == 1) {
            return body.getProperty(0);
        }
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            values.add(body.getProperty(i));
        }
        return values;
    }

    public String getEnvelopeNamespace() {
        return version == 120 ? ENV_SOAP12 : ENV_SOAP11;
    }

    // ---- writing ----

    public void write(XmlSerializer xml) throws IOException {
        String env = getEnvelopeNamespace();
        xml.setPrefix("i", XSI);
        xml.setPrefix("d", XSD);
        xml.setPrefix("v", env);
        xml.startTag(env, "Envelope");
        if (headerOut != null && headerOut.length > 0) {
            xml.startTag(env, "Header");
            for (Element header : headerOut) {
                if (header != null) {
                    header.write(xml);
                }
            }
            xml.endTag(env, "Header");
        }
        xml.startTag(env, "Body");
        if (bodyOut instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyOut;
            writeObject(xml, body, body.getNamespace(), body.getName());
        } else if (bodyOut != null) {
            throw new IllegalArgumentException("The output body must be a SoapObject");
        }
        xml.endTag(env, "Body");
        xml.endTag(env, "Envelope");
    }

    private void writeObject(XmlSerializer xml, SoapObject obj, String namespace, String name)
            throws IOException {
        xml.startTag(namespace, name);
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            String childNamespace = obj.getPropertyNamespace(i);
            if (childNamespace == null) {
                childNamespace = dotNet ? obj.getNamespace() : "";
            }
            writeProperty(xml, childNamespace, obj.getPropertyName(i), obj.getProperty(i));
        }
        xml.endTag(namespace, name);
    }

    private void writeProperty(XmlSerializer xml, String namespace, String name, Object value)
            throws IOException {
        if (value instanceof SoapObject) {
            writeObject(xml, (SoapObject) value, namespace, name);
            return;
        }
        if (value == null) {
            if (!skipNullProperties) {
                xml.startTag(namespace, name);
                xml.attribute(XSI, "nil", "true");
                xml.endTag(namespace, name);
            }
            return;
        }
        xml.startTag(namespace, name);
        String type = implicitTypes ? null : xsdType(value);
        if (type != null) {
            xml.attribute(XSI, "type", "d:" + type);
        }
        xml.text(value.toString());
        xml.endTag(namespace, name);
    }

    private static String xsdType(Object value) {
        if (value instanceof String || value instanceof SoapPrimitive) {
            return "string";
        } else if (value instanceof Integer) {
            return "int";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Double) {
            return "double";
        } else if (value instanceof Float) {
            return "float";
        }
        return null;
    }

    // ---- reading ----

    /** Reads a response envelope; the parser must process namespaces. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        String env = parser.getNamespace();
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
            skipElement(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        String namespace = parser.getNamespace();
        String name = parser.getName();
        Object value = readValue(parser);
        if ("Fault".equals(name) && env.equals(namespace)) {
            bodyIn = toFault(value instanceof SoapObject ? (SoapObject) value : new SoapObject(namespace, name));
        } else {
            bodyIn = value instanceof SoapObject ? value : new SoapObject(namespace, name);
        }
    }

    /**
     * Reads the element at the parser's START_TAG up to its END_TAG: null when it is nil, a
     * SoapObject when it has child elements (or a non-XSD xsi:type), otherwise a SoapPrimitive.
     */
    private Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        String nil = parser.getAttributeValue(XSI, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            skipElement(parser);
            return null;
        }
        SoapObject obj = hasComplexType(parser) ? new SoapObject(namespace, name) : null;
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if (obj == null) {
                    obj = new SoapObject(namespace, name);
                }
                String childNamespace = parser.getNamespace();
                String childName = parser.getName();
                obj.addParsedProperty(childNamespace, childName, readValue(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        return obj != null ? obj : new SoapPrimitive(namespace, name, text.toString());
    }

    /** True when the element states an xsi:type outside the XML Schema namespace. */
    private static boolean hasComplexType(XmlPullParser parser) throws XmlPullParserException {
        String type = parser.getAttributeValue(XSI, "type");
        if (type == null) {
            return false;
        }
        int colon = type.indexOf(':');
        String typeNamespace = parser.getNamespace(colon < 0 ? "" : type.substring(0, colon));
        return typeNamespace != null && !XSD.equals(typeNamespace);
    }

    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }

    private static SoapFault toFault(SoapObject fault) {
        // SOAP 1.1: faultcode / faultstring / faultactor; SOAP 1.2: Code/Value, Reason/Text, Role.
        String code = fault.hasProperty("faultcode")
                ? fault.getPropertyAsString("faultcode") : childText(fault, "Code", "Value");
        String message = fault.hasProperty("faultstring")
                ? fault.getPropertyAsString("faultstring") : childText(fault, "Reason", "Text");
        String actor = fault.hasProperty("faultactor")
                ? fault.getPropertyAsString("faultactor") : fault.getPropertyAsString("Role");
        return new SoapFault(code, message, actor);
    }

    private static String childText(SoapObject obj, String name, String childName) {
        Object child = obj.getProperty(name);
        return child instanceof SoapObject ? ((SoapObject) child).getPropertyAsString(childName) : null;
    }
}
