/*
 * Stand-in for the postal tracking SOAP service on tt.poczta-polska.pl (plain HTTP):
 * POST /Sledzenie/services/Sledzenie with a sprawdzPrzesylkiPl envelope holding up to 10 "numer"
 * elements (ServiceDownloadPackages). Each number asked is answered with a "przesylka": the
 * parcel's status, details and events from data/tracking.json, status -1 (no such parcel) for a
 * well-formed number the service doesn't know, or status -2 (invalid number) for a number in no
 * parcel-number format. More than 10 numbers in one request is a SOAP fault.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Tracking {

    public static final String HOST = "tt.poczta-polska.pl";
    public static final String PATH = "/Sledzenie/services/Sledzenie";
    public static final String NS = "http://sledzenie.pocztapolska.pl";
    private static final String XSD_NS = "http://sledzenie.pocztapolska.pl/xsd";
    private static final int MAX_NUMBERS = 10;
    /** Parcel-number formats: UPU S10 (RR123456789PL) and the 20-digit domestic number. */
    private static final Pattern NUMBER = Pattern.compile("[A-Z]{2}\\d{9}[A-Z]{2}|\\d{20}");
    private static final String[] DETAILS = {"krajNadania", "krajPrzezn", "dataNadania", "masa", "rodzPrzes"};
    private static final String[] ADDRESS = {"ulica", "nrDomu", "nrLokalu", "pna", "miejscowosc", "szerGeogr", "dlGeogr"};

    private final StubServer server;
    private JsonObject parcels;
    /** The numbers of each query received, in order; tests read it. */
    public final List<List<String>> queries = new ArrayList<>();

    Tracking(StubServer server) {
        this.server = server;
        reset();
        server.route(HOST, PATH, this::query);
    }

    public synchronized void reset() {
        parcels = JsonParser.parseString(server.readData("tracking.json")).getAsJsonObject().getAsJsonObject("parcels");
        queries.clear();
    }

    /** Adds or replaces a parcel (an object shaped as in data/tracking.json). */
    public synchronized void put(String number, JsonObject parcel) {
        parcels.add(number, parcel);
    }

    private synchronized Response query(Request request) throws Exception {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.body));
        if (doc.getElementsByTagNameNS(NS, "sprawdzPrzesylkiPl").getLength() == 0) {
            return fault("Unknown operation");
        }
        NodeList numbers = doc.getElementsByTagNameNS("*", "numer");
        List<String> asked = new ArrayList<>();
        for (int i = 0; i < numbers.getLength(); i++) {
            asked.add(numbers.item(i).getTextContent().trim());
        }
        queries.add(asked);
        if (asked.size() > MAX_NUMBERS) {
            return fault("Too many numbers: " + asked.size() + " (at most " + MAX_NUMBERS + ")");
        }
        StringBuilder xml = new StringBuilder("<przesylki xmlns=\"" + XSD_NS + "\">");
        for (String number : asked) {
            xml.append("<przesylka><numer>").append(esc(number)).append("</numer>");
            JsonObject parcel = parcels.has(number) ? parcels.getAsJsonObject(number) : null;
            if (parcel == null) {
                xml.append("<status>").append(NUMBER.matcher(number).matches() ? -1 : -2).append("</status>");
            } else {
                xml.append("<status>").append(parcel.get("status").getAsInt()).append("</status><danePrzesylki>");
                appendFields(xml, parcel, DETAILS);
                xml.append("<zdarzenia>");
                for (JsonElement e : parcel.getAsJsonArray("zdarzenia")) {
                    JsonObject event = e.getAsJsonObject();
                    JsonObject unit = event.getAsJsonObject("jednostka");
                    xml.append("<zdarzenie>");
                    appendFields(xml, event, new String[] {"czas", "kod", "nazwa"});
                    xml.append("<jednostka>");
                    appendFields(xml, unit, new String[] {"nazwa"});
                    xml.append("<daneSzczegolowe>");
                    appendFields(xml, unit, ADDRESS);
                    xml.append("</daneSzczegolowe></jednostka></zdarzenie>");
                }
                xml.append("</zdarzenia></danePrzesylki>");
            }
            xml.append("</przesylka>");
        }
        xml.append("</przesylki>");
        return envelope("<ns:sprawdzPrzesylkiPlResponse xmlns:ns=\"" + NS + "\"><ns:return>" + xml
                + "</ns:return></ns:sprawdzPrzesylkiPlResponse>", 200);
    }

    private static void appendFields(StringBuilder xml, JsonObject source, String[] names) {
        for (String name : names) {
            if (source.has(name)) {
                xml.append('<').append(name).append('>').append(esc(source.get(name).getAsString()))
                        .append("</").append(name).append('>');
            }
        }
    }

    private static Response fault(String message) {
        return envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + esc(message)
                + "</faultstring></soapenv:Fault>", 500);
    }

    private static Response envelope(String body, int status) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
        return new Response(status, "text/xml; charset=utf-8", xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
