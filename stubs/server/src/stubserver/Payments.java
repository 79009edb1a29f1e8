/*
 * Stand-in for the payment gateways, which are billing services: nothing is ever paid here.
 * - The DirectPay partner gateway on directpay-partner.services.example (XML POSTs of
 *   PaymentsServiceHelper): PaymentPointInfo.aspx lists the payment points of data/payments.json
 *   with the requested product's price and a fresh partner token; OrderNew.aspx registers an order
 *   (kept in memory, listed by orders()) that stays ORDER_PENDING, unpaid; AuthorizeOrder.aspx
 *   refuses every authorization (ORDER_REJECTED, AUTHORIZATION_FAILURE). Tests may set `paid`
 *   to make orders ORDER_ACCEPTED and authorizations pass.
 * - SkyCash's merchant API on mars.skycash.com (/tip/merchant/request, JSON by procedureName):
 *   loginUser signs in the accounts of the data file (session id and account info); registration
 *   of a new number, adding a card and confirming a payment are refused.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Payments {

    public static final String GATEWAY_HOST = "directpay-partner.services.example";
    public static final String SKYCASH_HOST = "mars.skycash.com";

    /** One order registered at the gateway. */
    public static final class Order {
        public final String orderId;
        public final int paymentPointId;
        public final String paymentType;
        public final String partnerTransactionId;
        public final String productName;
        public final String gross;
        public String status;

        Order(String orderId, int paymentPointId, String paymentType, String partnerTransactionId,
                String productName, String gross, String status) {
            this.orderId = orderId;
            this.paymentPointId = paymentPointId;
            this.paymentType = paymentType;
            this.partnerTransactionId = partnerTransactionId;
            this.productName = productName;
            this.gross = gross;
            this.status = status;
        }
    }

    /** Set by tests only: orders are accepted and authorizations pass. */
    public volatile boolean paid;

    private final JsonObject seed;
    private final Set<String> partnerTokens = new HashSet<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private int nextOrder = 1;
    private String publicKey;

    Payments(StubServer server) {
        seed = JsonParser.parseString(server.readData("payments.json")).getAsJsonObject();
        server.route(GATEWAY_HOST, "/directpayPartner/PaymentPointInfo.aspx", this::paymentPoints);
        server.route(GATEWAY_HOST, "/directpayPartner/OrderNew.aspx", this::orderNew);
        server.route(GATEWAY_HOST, "/directpayPartner/AuthorizeOrder.aspx", this::authorize);
        server.route(SKYCASH_HOST, "/tip/merchant/request", this::skycash);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    public synchronized void reset() {
        paid = false;
        partnerTokens.clear();
        orders.clear();
        sessions.clear();
        nextOrder = 1;
    }

    // ---- gateway ----

    private static Element parse(Request request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(request.text())))
                .getDocumentElement();
    }

    /** The text of the first descendant element with this name, or null. */
    private static String text(Element parent, String name) {
        Node node = parent.getElementsByTagName(name).item(0);
        return node == null ? null : node.getTextContent().trim();
    }

    private static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String price(Element product) {
        Element price = (Element) product.getElementsByTagName("Price").item(0);
        StringBuilder xml = new StringBuilder("<Price>");
        for (String name : new String[] {"Net", "Gross", "Tax", "TaxRate", "Currency"}) {
            xml.append(el(name, text(price, name)));
        }
        return xml.append("</Price>").toString();
    }

    private static Response xml(String body) {
        return new Response(200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private JsonObject paymentPoint(int id) {
        for (JsonElement point : seed.getAsJsonArray("paymentPoints")) {
            if (point.getAsJsonObject().get("id").getAsInt() == id) {
                return point.getAsJsonObject();
            }
        }
        return null;
    }

    private synchronized Response paymentPoints(Request request) throws Exception {
        Element root = parse(request);
        JsonObject partner = seed.getAsJsonObject("partner");
        if (!partner.get("login").getAsString().equals(text(root, "Login"))
                || !partner.get("password").getAsString().equals(text(root, "Password"))) {
            return xml("<PaymentPointInfoResponse><Error>AUTHORIZATION_FAILURE</Error></PaymentPointInfoResponse>");
        }
        Element product = (Element) root.getElementsByTagName("Product").item(0);
        String price = price(product);
        String token = UUID.randomUUID().toString();
        partnerTokens.add(token);
        // No whitespace between elements: the app's parser reads the product's children by position.
        StringBuilder xml = new StringBuilder("<PaymentPointInfoResponse>").append(el("PartnerToken", token))
                .append("<Product>").append(el("Name", text(product, "Name"))).append(price).append("<PaymentPoints>");
        for (JsonElement element : seed.getAsJsonArray("paymentPoints")) {
            JsonObject point = element.getAsJsonObject();
            xml.append("<PaymentPoint>").append(el("PaymentPointId", point.get("id").getAsString()))
                    .append(el("Description", point.get("description").getAsString()))
                    .append(el("Provider", point.get("provider").getAsString()))
                    .append(el("PaymentType", point.get("type").getAsString())).append(price);
            if (point.has("largeAccount")) {
                xml.append(el("LargeAccount", point.get("largeAccount").getAsString()))
                        .append(el("Prefix", point.get("prefix").getAsString()));
            }
            xml.append(el("CustomPrice", "false")).append("</PaymentPoint>");
        }
        return xml(xml.append("</PaymentPoints></Product></PaymentPointInfoResponse>").toString());
    }

    private static String orderAnswer(String root, String orderId, String status, int paymentPointId,
            String error, String errorDescription, String extra) {
        return "<" + root + ">" + el("OrderId", orderId) + el("OrderStatus", status)
                + el("PaymentPointId", paymentPointId < 0 ? null : String.valueOf(paymentPointId))
                + el("Error", error) + el("ErrorDescription", errorDescription) + extra + "</" + root + ">";
    }

    private synchronized Response orderNew(Request request) throws Exception {
        Element root = parse(request);
        String token = text(root, "PartnerToken");
        int paymentPointId = Integer.parseInt(text(root, "PaymentPointId"));
        JsonObject point = paymentPoint(paymentPointId);
        if (token == null || !partnerTokens.contains(token)) {
            return xml(orderAnswer("OrderNewResponse", null, "ORDER_REJECTED", paymentPointId, "BAD_REQUEST", "invalid token", ""));
        }
        if (point == null) {
            return xml(orderAnswer("OrderNewResponse", null, "ORDER_REJECTED", paymentPointId, "NO_PAYMENT_POINTS", null, ""));
        }
        String type = point.get("type").getAsString();
        Element product = (Element) root.getElementsByTagName("Product").item(0);
        Order order = new Order(String.valueOf(nextOrder++), paymentPointId, type, text(root, "PartnerTransactionId"),
                text(product, "Name"), text(product, "Gross"), paid ? "ORDER_ACCEPTED" : "ORDER_PENDING");
        orders.put(order.orderId, order);
        String extra = "";
        if (type.startsWith("P24")) {
            JsonObject p24 = seed.getAsJsonObject("p24");
            extra = "<P24Parameters>" + el("MerchantId", p24.get("merchantId").getAsString())
                    + el("Crc", p24.get("crc").getAsString()) + el("Email", p24.get("email").getAsString())
                    + el("NotifyUrl", text(root, "NotifyUrl")) + "</P24Parameters>";
        }
        return xml(orderAnswer("OrderNewResponse", order.orderId, order.status, paymentPointId, null, null, extra));
    }

    private synchronized Response authorize(Request request) throws Exception {
        Element root = parse(request);
        Order order = orders.get(text(root, "OrderId"));
        if (order == null) {
            return xml(orderAnswer("AuthorizeOrderResponse", text(root, "OrderId"), "ORDER_REJECTED", -1, "RDER_NOT_FOUND", null, ""));
        }
        if (paid) {
            order.status = "ORDER_ACCEPTED";
            return xml(orderAnswer("AuthorizeOrderResponse", order.orderId, order.status, order.paymentPointId, null, null, ""));
        }
        return xml(orderAnswer("AuthorizeOrderResponse", order.orderId, "ORDER_REJECTED", order.paymentPointId,
                "AUTHORIZATION_FAILURE", "payment not authorized", ""));
    }

    // ---- SkyCash ----

    private JsonObject account(String skyCashId) {
        String phone = skyCashId == null ? "" : skyCashId.replace("phone:", "");
        for (JsonElement element : seed.getAsJsonArray("skycashAccounts")) {
            if (element.getAsJsonObject().get("phone").getAsString().equals(phone)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static Response error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorMessage", message);
        return Response.json(answer.toString());
    }

    private synchronized Response skycash(Request request) throws NoSuchAlgorithmException {
        JsonObject call = request.json().getAsJsonObject();
        String procedure = call.has("procedureName") ? call.get("procedureName").getAsString() : "";
        String skyCashId = call.has("skyCashId") ? call.get("skyCashId").getAsString() : null;
        JsonObject session = call.has("sessionId") ? sessions.get(call.get("sessionId").getAsString()) : null;
        switch (procedure) {
            case "loginUser": {
                JsonObject account = account(skyCashId);
                if (account == null || !call.has("credentials")
                        || !account.get("password").getAsString().equals(call.get("credentials").getAsString())) {
                    return error("NOT_AUTHORIZED_MSG");
                }
                JsonObject info = new JsonObject();
                info.add("availableBalanceInTicks", account.get("availableBalanceInTicks"));
                info.add("email", account.get("email"));
                info.add("phone", account.get("phone"));
                info.add("cardsData", account.getAsJsonArray("cards").deepCopy());
                String sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, account);
                JsonObject answer = new JsonObject();
                answer.addProperty("sessionId", sessionId);
                answer.add("accountInfo", info);
                return Response.json(answer.toString());
            }
            case "activationPhraseRequest":
                // New accounts are not opened here.
                return error(account(skyCashId) != null ? "ACCOUNT_ALREADY_OWNED_MSG" : "REGISTRATION_UNAVAILABLE_MSG");
            case "getEncryptionKey": {
                if (session == null) {
                    return error("INVALID_SESSION_MSG");
                }
                if (publicKey == null) {
                    // Only the public half of a freshly generated RSA pair is kept and handed out.
                    // The private half is dropped, so this stub can never decrypt what a client
                    // encrypts with the key, unlike a real merchant API, which must hold that
                    // private key.
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("publicKey", publicKey);
                answer.addProperty("cryptoAlgorithm", "RSA");
                answer.addProperty("validTillTimestamp", System.currentTimeMillis() + 24L * 3600 * 1000);
                return Response.json(answer.toString());
            }
            default: {
                // addCard, confirmPayment and the rest: a billing service, so nothing is charged or added.
                if (session == null) {
                    return error("INVALID_SESSION_MSG");
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("errorMessage", "OPERATION_REFUSED_MSG");
                answer.addProperty("displayMessage", "SkyCash odrzucił operację");
                return Response.json(answer.toString());
            }
        }
    }
}
