/*
 * Stand-in for the e-mailbox backend (pl.mivelio.efaktury): the mailbox API under /mailboxapi/v2
 * on www.mailbox.example, mailbox.example, www.mailbox-service.example and www.api.example, and
 * the shop-cart/order API under /scmobile on www.mailbox.example. Every account (found by the
 * request's Token header, see user()) gets its own copy of the seed in data/mailbox.json:
 * letters, invoices, a parcel, registered letters, billers' products and a small price tariff.
 * It lists folders with counts, pages and searches messages, serves details, attachments and
 * parcels, marks read, moves to trash / restores / deletes, accepts or rejects registered
 * letters, and (for writing) keeps drafts, uploads, prices a send, puts it in the shop cart,
 * creates the order (the payment gateway answers unpaid: orders stay "P0") and subscribes.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Mailbox {

    public static final String[] API_HOSTS = {"www.mailbox.example", "mailbox.example",
            "www.mailbox-service.example", "www.api.example"};
    public static final String API = "/mailboxapi/v2";
    public static final String SHOP = "/scmobile";
    /** Folders the drawer shows, in the server's order. */
    public static final String[] FOLDERS = {"INBOX", "SCANNED", "SENT", "PENDING_OUTBOX", "DRAFT",
            "CONFIRMATIONS", "TRASH"};
    public static final String LOCKED_SUBJECT = "reg_confirm_message_subject";
    public static final String REJECTED_SUBJECT = "reg_rejected_message_subject";
    public static final String EXPIRED_SUBJECT = "reg_expired_message_subject";

    private final StubServer server;
    private JsonObject seed;
    /** user -> messages (API form plus the server's own keys: trash, attachments, realSubject). */
    private final Map<String, List<JsonObject>> boxes = new LinkedHashMap<>();
    /** user -> subscriptions. */
    private final Map<String, JsonArray> subscriptions = new LinkedHashMap<>();
    /** shop cart guid -> message; order number -> order. */
    private final Map<String, JsonObject> carts = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private int nextId = 1000;

    Mailbox(StubServer server) {
        this.server = server;
        reset();
        for (String host : API_HOSTS) {
            server.route(host, API + "/messages", this::messagesRoot);
            server.route(host, API + "/messages/folders", r -> withUser(r, "GET", this::folders));
            server.route(host, API + "/messages/trashbin", r -> withUser(r, "GET", this::trashList));
            server.route(host, API + "/messages/search", r -> withUser(r, "GET", this::search));
            server.route(host, API + "/messages/{id}", this::message);
            server.route(host, API + "/messages/markRead/{id}", r -> withUser(r, "PUT", this::markRead));
            server.route(host, API + "/messages/trashbin/restore/{id}", r -> withUser(r, "PUT", this::restore));
            server.route(host, API + "/messages/trashbin/delete/{id}", r -> withUser(r, "DELETE", this::deleteForGood));
            server.route(host, API + "/messages/reg/{action}/{id}", r -> withUser(r, "PUT", this::registered));
            server.route(host, API + "/parcels/{id}", r -> withUser(r, "GET", this::parcel));
            server.route(host, API + "/messages/{id}/attachements", r -> withUser(r, "GET", this::attachmentList));
            server.route(host, API + "/messages/attachment/{id}/content", r -> withUser(r, "GET", this::attachmentContent));
            server.route(host, API + "/messages/{id}/attachement/{aid}", r -> withUser(r, "DELETE", this::deleteAttachment));
            server.route(host, API + "/messages/{id}/attachements/upload", r -> withUser(r, "POST", this::upload));
            server.route(host, API + "/messages/sendMessage", r -> withUser(r, "POST", this::send));
            server.route(host, API + "/messages/addDraftMessageToShopCart", r -> withUser(r, "POST", this::addToCart));
            server.route(host, API + "/products", r -> withUser(r, "GET", this::products));
            server.route(host, API + "/products/subscriptions", r -> withUser(r, "GET", this::subscriptionList));
            server.route(host, API + "/products/{id}/subscribe", r -> withUser(r, "POST", this::subscribe));
            server.route(host, API + "/products/{id}/logo", this::logo);
        }
        server.route("www.mailbox.example", SHOP + "/order/status", this::orderStatus);
        server.route("www.mailbox.example", SHOP + "/order/getShopCartDirectpayPrices", this::cartPrices);
        server.route("www.mailbox.example", SHOP + "/order/createOrderForShopCartAndPaymentType", this::createOrder);
    }

    /** Back to the seed: every account's mailbox is copied afresh on its next request. */
    public synchronized void reset() {
        seed = JsonParser.parseString(server.readData("mailbox.json")).getAsJsonObject();
        boxes.clear();
        subscriptions.clear();
        carts.clear();
        orders.clear();
        for (JsonElement order : seed.getAsJsonArray("orders")) {
            orders.put(order.getAsJsonObject().get("orderNr").getAsString(), order.getAsJsonObject().deepCopy());
        }
    }

    /** The account (Cyvarix ID) of the request's Token header, from the sign-in stand-in; null gets 401. */
    String user(Request request) {
        return server.account.user(request.header("Token"));
    }

    /** The messages of a user's mailbox (seeded on first use); tests may read and add. */
    public synchronized List<JsonObject> box(String user) {
        return boxes.computeIfAbsent(user, u -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement m : seed.getAsJsonArray("messages")) {
                list.add(m.getAsJsonObject().deepCopy());
            }
            return list;
        });
    }

    /** An order's status code ("P0" = awaiting payment), or null when there is no such order. */
    public synchronized String orderStatus(String orderNr) {
        JsonObject order = orders.get(orderNr);
        return order == null ? null : order.get("statusCode").getAsString();
    }

    private interface UserHandler {
        Response handle(Request request, List<JsonObject> box) throws Exception;
    }

    private Response withUser(Request request, String method, UserHandler handler) throws Exception {
        if (!request.method.equals(method)) {
            return Response.status(405);
        }
        String user = user(request);
        if (user == null) {
            return Response.status(401);
        }
        synchronized (this) {
            return handler.handle(request, box(user));
        }
    }

    // ---- reading ----

    private Response folders(Request request, List<JsonObject> box) {
        JsonArray elements = new JsonArray();
        for (String folder : FOLDERS) {
            int count = 0;
            int unread = 0;
            for (JsonObject m : box) {
                boolean inFolder = folder.equals("TRASH") ? trash(m) : !trash(m) && folder.equals(str(m, "messageFolderName"));
                if (inFolder) {
                    count++;
                    if (!m.has("readDate") && incoming(m)) {
                        unread++;
                    }
                }
            }
            JsonObject f = new JsonObject();
            f.addProperty("folderName", folder);
            f.addProperty("messagesCount", count);
            f.addProperty("unreadCount", unread);
            elements.add(f);
        }
        JsonObject body = new JsonObject();
        body.add("elements", elements);
        return Response.json(body.toString());
    }

    private Response messagesRoot(Request request) throws Exception {
        if (request.method.equals("GET")) {
            return withUser(request, "GET", (r, box) -> page(r, box, false, null));
        }
        return withUser(request, "POST", this::createDraft);
    }

    private Response trashList(Request request, List<JsonObject> box) {
        return page(request, box, true, null);
    }

    private Response search(Request request, List<JsonObject> box) {
        String phrase = request.query("searchQuery");
        return page(request, box, "TRASH".equals(request.query("folder")), phrase == null ? "" : phrase);
    }

    /** One page of a folder (or of the trash), newest first by orderByAttribute, optionally searched. */
    private Response page(Request request, List<JsonObject> box, boolean trash, String phrase) {
        String folder = request.query("folder");
        String order = request.query("orderByAttribute") == null ? "creationDate" : request.query("orderByAttribute");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject m : box) {
            if (trash ? !trash(m) : trash(m) || !str(m, "messageFolderName").equals(folder)) {
                continue;
            }
            if (phrase != null && !matches(m, phrase)) {
                continue;
            }
            hits.add(m);
        }
        Comparator<JsonObject> byDate = Comparator.comparingLong(m -> m.has(order) ? m.get(order).getAsLong() : 0L);
        hits.sort("1".equals(request.query("orderByDirection")) ? byDate : byDate.reversed());
        int offset = intQuery(request, "offset", 0);
        int size = intQuery(request, "pageSize", 70);
        JsonArray elements = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + size); i++) {
            elements.add(view(hits.get(i), trash));
        }
        JsonObject body = new JsonObject();
        body.add("elements", elements);
        body.addProperty("messagesCount", hits.size());
        body.addProperty("itemsOverLimit", Math.max(0, hits.size() - offset - size));
        body.addProperty("moreResults", offset + size < hits.size());
        return Response.json(body.toString());
    }

    private static boolean matches(JsonObject m, String phrase) {
        String p = phrase.toLowerCase(Locale.ROOT);
        for (String key : new String[] {"subject", "from", "to", "messageContent"}) {
            if (m.has(key) && !m.get(key).isJsonNull() && !locked(m) && m.get(key).getAsString().toLowerCase(Locale.ROOT).contains(p)) {
                return true;
            }
        }
        return false;
    }

    private Response message(Request request) throws Exception {
        switch (request.method) {
            case "GET":
                return withUser(request, "GET", (r, box) -> {
                    JsonObject m = find(box, r.var("id"));
                    return m == null ? Response.status(404) : Response.json(view(m, trash(m)).toString());
                });
            case "PUT":
                return withUser(request, "PUT", this::updateDraft);
            default:
                return withUser(request, "DELETE", this::moveToTrash);
        }
    }

    /** The API form of a message: a locked registered letter shows no content and a marker subject. */
    private JsonObject view(JsonObject m, boolean trash) {
        JsonObject v = m.deepCopy();
        v.remove("attachments");
        v.remove("trash");
        v.remove("realSubject");
        v.remove("parcel");
        if (m.has("parcel")) {
            for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("parcel").entrySet()) {
                v.add(e.getKey(), e.getValue());
            }
        }
        v.addProperty("hasAttachments", m.has("attachments") && m.getAsJsonArray("attachments").size() > 0);
        if (locked(m)) {
            v.remove("messageContent");
            if (!REJECTED_SUBJECT.equals(str(m, "subject")) && expired(m)) {
                v.addProperty("subject", EXPIRED_SUBJECT);
                v.addProperty("messageStatus", "INCOMING_EXPIRED");
            }
        }
        v.addProperty("isInTrash", trash);
        return v;
    }

    private Response parcel(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.var("id"));
        if (m == null || !m.has("parcel")) {
            return Response.status(404);
        }
        return Response.json(view(m, trash(m)).toString());
    }

    private Response markRead(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.var("id"));
        if (m == null) {
            return Response.status(404);
        }
        if (locked(m)) {
            return Response.status(403);
        }
        if (!m.has("readDate")) {
            m.addProperty("readDate", System.currentTimeMillis());
        }
        return Response.status(200);
    }

    // ---- trash ----

    private Response moveToTrash(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.var("id"));
        if (m == null) {
            return errors("MESSAGE_NOT_FOUND", "No such message");
        }
        // An unconfirmed registered letter must be accepted or rejected first.
        if (trash(m) || locked(m) && LOCKED_SUBJECT.equals(str(m, "subject")) && !expired(m)) {
            return errors("DELETE_MESSAGE_PRECONDITION_NOT_MET", "The message cannot be moved to the trash");
        }
        m.addProperty("trash", true);
        return errors();
    }

    private Response restore(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.var("id"));
        if (m == null || !trash(m)) {
            return errors("MESSAGE_NOT_IN_TRASH", "The message is not in the trash");
        }
        m.remove("trash");
        return errors();
    }

    private Response deleteForGood(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.var("id"));
        if (m == null || !trash(m)) {
            return errors("MESSAGE_NOT_IN_TRASH", "The message is not in the trash");
        }
        box.remove(m);
        return errors();
    }

    private static Response errors(String... codeAndMessage) {
        JsonObject body = new JsonObject();
        JsonArray errors = new JsonArray();
        if (codeAndMessage.length == 2) {
            JsonObject e = new JsonObject();
            e.addProperty("errorCode", codeAndMessage[0]);
            e.addProperty("errorMessage", codeAndMessage[1]);
            errors.add(e);
        }
        body.add("errors", errors);
        return Response.json(body.toString());
    }

    // ---- registered letters ----

    /**
     * Accept or reject an unconfirmed registered letter before it expires. Accepting unlocks it
     * (real subject and content) and files a receipt confirmation; rejecting keeps it locked
     * under the rejected marker. Anything else is a 409.
     */
    private Response registered(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.var("id"));
        String action = request.var("action");
        if (m == null) {
            return Response.status(404);
        }
        if (!locked(m) || !LOCKED_SUBJECT.equals(str(m, "subject")) || expired(m)
                || !action.equals("accept") && !action.equals("reject")) {
            return Response.text(409, "REGISTERED_MESSAGE_NOT_PENDING");
        }
        long now = System.currentTimeMillis();
        if (action.equals("accept")) {
            m.addProperty("zpoLocked", false);
            m.addProperty("subject", str(m, "realSubject"));
            m.addProperty("messageStatus", "INCOMING_READ");
            m.addProperty("readDate", now);
            JsonObject confirmation = new JsonObject();
            confirmation.addProperty("id", "c" + (nextId++));
            confirmation.addProperty("subject", "Potwierdzenie odbioru: " + str(m, "realSubject"));
            confirmation.addProperty("from", str(m, "from"));
            confirmation.addProperty("messageContent", "<Message><Body><![CDATA[<p>Potwierdzono odbiór przesyłki poleconej "
                    + str(m, "registeredMailNumber") + ".</p>]]></Body></Message>");
            confirmation.addProperty("creationDate", now);
            confirmation.addProperty("receivedDate", now);
            confirmation.addProperty("messageFolderName", "CONFIRMATIONS");
            confirmation.addProperty("messageType", "EPOST");
            confirmation.addProperty("messageSubType", "CONFIRMATION");
            confirmation.addProperty("messageStatus", "INCOMING_NEW");
            confirmation.add("addresses", m.get("addresses"));
            box.add(confirmation);
        } else {
            m.addProperty("subject", REJECTED_SUBJECT);
            m.addProperty("messageStatus", "INCOMING_REJECTED");
            m.addProperty("readDate", now);
        }
        return Response.text(200, "OK");
    }

    // ---- attachments ----

    private Response attachmentList(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.var("id"));
        if (m == null) {
            return Response.status(404);
        }
        if (locked(m)) {
            return Response.status(403);
        }
        JsonArray elements = new JsonArray();
        if (m.has("attachments")) {
            for (JsonElement a : m.getAsJsonArray("attachments")) {
                JsonObject v = a.getAsJsonObject().deepCopy();
                v.remove("text");
                v.addProperty("size", content(a.getAsJsonObject()).length);
                elements.add(v);
            }
        }
        JsonObject body = new JsonObject();
        body.add("elements", elements);
        return Response.json(body.toString());
    }

    private Response attachmentContent(Request request, List<JsonObject> box) {
        for (JsonObject m : box) {
            JsonObject a = attachment(m, request.var("id"));
            if (a != null) {
                return locked(m) ? Response.status(403) : Response.bytes(str(a, "contentType"), content(a));
            }
        }
        return Response.status(404);
    }

    private static byte[] content(JsonObject attachment) {
        return str(attachment, "text").getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject attachment(JsonObject m, String id) {
        if (m.has("attachments")) {
            for (JsonElement a : m.getAsJsonArray("attachments")) {
                if (id.equals(str(a.getAsJsonObject(), "id"))) {
                    return a.getAsJsonObject();
                }
            }
        }
        return null;
    }

    // ---- writing (drafts, uploads, send, cart, order) ----

    private Response createDraft(Request request, List<JsonObject> box) {
        return Response.status(501);
    }

    private Response updateDraft(Request request, List<JsonObject> box) {
        return Response.status(501);
    }

    private Response deleteAttachment(Request request, List<JsonObject> box) {
        return Response.status(501);
    }

    private Response upload(Request request, List<JsonObject> box) {
        return Response.status(501);
    }

    private Response send(Request request, List<JsonObject> box) {
        return Response.status(501);
    }

    private Response addToCart(Request request, List<JsonObject> box) {
        return Response.status(501);
    }

    private Response cartPrices(Request request) {
        return Response.status(501);
    }

    private Response createOrder(Request request) {
        return Response.status(501);
    }

    /** POST a bare JSON array of order numbers (no Token): each known order's status. */
    private Response orderStatus(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        JsonArray statuses = new JsonArray();
        synchronized (this) {
            for (JsonElement nr : request.json().getAsJsonArray()) {
                JsonObject order = orders.get(nr.getAsString());
                if (order != null) {
                    JsonObject s = new JsonObject();
                    s.addProperty("orderNr", nr.getAsString());
                    s.addProperty("statusCode", order.get("statusCode").getAsString());
                    statuses.add(s);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", "0");
        body.add("orderStatus", statuses);
        return Response.json(body.toString());
    }

    // ---- products and subscriptions ----

    private Response products(Request request, List<JsonObject> box) {
        return Response.status(501);
    }

    private Response subscriptionList(Request request, List<JsonObject> box) {
        return Response.status(501);
    }

    private Response subscribe(Request request, List<JsonObject> box) {
        return Response.status(501);
    }

    private Response logo(Request request) {
        return Response.status(404);
    }

    // ---- helpers ----

    private static JsonObject find(List<JsonObject> box, String id) {
        for (JsonObject m : box) {
            if (id != null && id.equals(str(m, "id"))) {
                return m;
            }
        }
        return null;
    }

    private static boolean trash(JsonObject m) {
        return m.has("trash") && m.get("trash").getAsBoolean();
    }

    private static boolean locked(JsonObject m) {
        return m.has("zpoLocked") && m.get("zpoLocked").getAsBoolean();
    }

    private static boolean incoming(JsonObject m) {
        String folder = str(m, "messageFolderName");
        return folder.equals("INBOX") || folder.equals("CONFIRMATIONS") || folder.equals("SCANNED");
    }

    private static boolean expired(JsonObject m) {
        return m.has("expirationDate") && m.get("expirationDate").getAsLong() < System.currentTimeMillis();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int intQuery(Request request, String name, int otherwise) {
        String v = request.query(name);
        return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v);
    }
}
