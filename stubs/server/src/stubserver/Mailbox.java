/*
 * Stand-in for the e-mailbox backend (pl.mivelio.efaktury): the mailbox API under /mailboxapi/v2
 * on www.mailbox.example, mailbox.example, www.mailbox-service.example and www.api.example, and
 * the shop-cart/order API under /scmobile on www.mailbox.example. Every account (found by the
 * request's Token header, see user()) gets its own copy of the seed in data/mailbox.json:
 * letters, invoices, a parcel, registered letters, a scanned letter, billers' products and a
 * small price tariff.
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

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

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
                v.remove("base64");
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
        return attachment.has("base64") ? Base64.getDecoder().decode(str(attachment, "base64"))
                : str(attachment, "text").getBytes(StandardCharsets.UTF_8);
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

    /**
     * POST a new message (NewMessage JSON): kept as a draft of the sender. An ePost recipient must
     * be a mailbox user who accepts letters (trustedSender of the sign-in data), else
     * RECIPIENT_IS_NOT_TRUSTED; a paper letter needs a postal address.
     */
    private Response createDraft(Request request, List<JsonObject> box) {
        JsonObject body = request.json().getAsJsonObject();
        String type = str(body, "messageType");
        JsonArray recipients = body.has("recipients") && body.get("recipients").isJsonArray()
                ? body.getAsJsonArray("recipients") : new JsonArray();
        if (!type.equals("EPOST") && !type.equals("PPOST") || recipients.size() == 0) {
            return errors("INVALID_MESSAGE", "Message type and recipient are required");
        }
        JsonObject recipient = recipients.get(0).getAsJsonObject();
        if (type.equals("EPOST")) {
            JsonObject account = str(recipient, "mailboxId").isEmpty() ? null : server.account.account(str(recipient, "mailboxId"));
            if (account == null || !account.get("trustedSender").getAsBoolean()) {
                return errors("RECIPIENT_IS_NOT_TRUSTED", "The recipient does not accept ePost letters");
            }
        } else if (str(recipient, "street").isEmpty() || str(recipient, "city").isEmpty() || str(recipient, "zipCode").isEmpty()) {
            return errors("RECIPIENT_ADDRESS_INVALID", "A paper letter needs the recipient's postal address");
        }
        long now = System.currentTimeMillis();
        JsonObject m = new JsonObject();
        m.addProperty("id", "d" + (nextId++));
        m.addProperty("creationDate", now);
        m.addProperty("messageFolderName", "DRAFT");
        m.addProperty("messageType", type);
        m.addProperty("messageSubType", "LETTER");
        m.addProperty("messageStatus", "OUTGOING_DRAFT");
        recipient.addProperty("type", "RECIPIENT");
        JsonArray addresses = new JsonArray();
        addresses.add(recipient);
        addresses.add(holderAddress(user(request)));
        m.add("addresses", addresses);
        m.addProperty("to", name(recipient));
        m.add("attachments", new JsonArray());
        applyDraft(m, body);
        box.add(m);
        JsonObject res = new JsonObject();
        res.addProperty("id", str(m, "id"));
        res.add("errors", new JsonArray());
        return Response.json(res.toString());
    }

    /** PUT the draft's subject, body and delivery options (the recipient stays as created). */
    private Response updateDraft(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.var("id"));
        if (m == null) {
            return Response.status(404);
        }
        if (!str(m, "messageFolderName").equals("DRAFT") || trash(m)) {
            return Response.text(409, "NOT_DRAFT_MESSAGE");
        }
        applyDraft(m, request.json().getAsJsonObject());
        return Response.status(200);
    }

    /** Copies what a draft update carries; a priced draft must be priced again after a change. */
    private static void applyDraft(JsonObject m, JsonObject body) {
        JsonObject before = m.deepCopy();
        if (body.has("subject") && !body.get("subject").isJsonNull()) {
            m.addProperty("subject", body.get("subject").getAsString());
        }
        if (body.has("messageBody") && !body.get("messageBody").isJsonNull()) {
            m.addProperty("messageContent", "<Message><Body><![CDATA[" + body.get("messageBody").getAsString() + "]]></Body></Message>");
        }
        for (String key : new String[] {"electronicMessageDeliveryQuality", "hybridMessageDeliveryQuality",
                "hybridMessageServiceCategory", "hybridMessagePrintOptions"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) {
                m.add(key, body.get(key));
            }
        }
        if (!m.equals(before)) {
            m.remove("price");
        }
    }

    private Response deleteAttachment(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.var("id"));
        JsonObject a = m == null ? null : attachment(m, request.var("aid"));
        if (a == null) {
            return Response.status(404);
        }
        if (!str(m, "messageFolderName").equals("DRAFT")) {
            return Response.text(409, "NOT_DRAFT_MESSAGE");
        }
        m.getAsJsonArray("attachments").remove(a);
        m.remove("price");
        return Response.status(200);
    }

    /**
     * POST multipart "file" to a draft. The limits of the tariff apply: an ePost letter's total
     * size; a paper letter takes PDFs only, each and all within their sizes and the page limit.
     * Refusals answer 200 with the error code, as the app reads them.
     */
    private Response upload(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.var("id"));
        if (m == null) {
            return Response.status(404);
        }
        String[] name = new String[1];
        byte[] file = multipartFile(request, "file", name);
        if (file == null) {
            return Response.status(400);
        }
        if (!str(m, "messageFolderName").equals("DRAFT")) {
            return uploadError("NOT_DRAFT_MESSAGE");
        }
        JsonObject tariff = seed.getAsJsonObject("tariff");
        long total = file.length;
        for (JsonElement a : m.getAsJsonArray("attachments")) {
            total += content(a.getAsJsonObject()).length;
        }
        if (str(m, "messageType").equals("EPOST")) {
            if (total > tariff.get("epostMaxTotalBytes").getAsLong()) {
                return uploadError("PPUC_EPOST_TOTAL_ATTACHMENTS_SIZE_EXCEEDED");
            }
        } else {
            if (!new String(file, 0, Math.min(4, file.length), StandardCharsets.ISO_8859_1).equals("%PDF")) {
                return uploadError("NOT_PDF");
            }
            if (file.length > tariff.get("ppostMaxSingleBytes").getAsLong()) {
                return uploadError("PPUC_PPOST_SINGLE_ATTACHMENT_SIZE_EXCEEDED");
            }
            if (total > tariff.get("ppostMaxTotalBytes").getAsLong()) {
                return uploadError("PPUC_PPOST_TOTAL_ATTACHMENTS_SIZE_EXCEEDED");
            }
            if (pages(m) + pdfPages(file) > tariff.get("maxPages").getAsInt()) {
                return uploadError("EXCEEDED_PAGE_COUNT");
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", "a" + (nextId++));
        a.addProperty("fileName", name[0]);
        a.addProperty("contentType", contentType(name[0]));
        a.addProperty("creationDate", String.valueOf(System.currentTimeMillis()));
        a.addProperty("base64", Base64.getEncoder().encodeToString(file));
        m.getAsJsonArray("attachments").add(a);
        m.remove("price");
        return Response.json("{\"id\":\"" + str(a, "id") + "\"}");
    }

    private static Response uploadError(String code) {
        return Response.json("{\"errors\":[{\"errorCode\":\"" + code + "\"}]}");
    }

    /**
     * POST sendMessage?messageId: prices the draft by the tariff and answers PAYMENT_REQUIRED.
     * ePost: the delivery quality's price. Paper: the quality's base price, the priority
     * surcharge, and per printed sheet the colour's price; sheets are the pages (letter body by
     * charsPerPage, at least one, plus each PDF's pages), halved up when printed duplex.
     */
    private Response send(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.query("messageId"));
        if (m == null) {
            return errors("MESSAGE_NOT_FOUND", "No such message");
        }
        if (!str(m, "messageFolderName").equals("DRAFT")) {
            return errors("NOT_DRAFT_MESSAGE", "The message is not a draft");
        }
        JsonObject tariff = seed.getAsJsonObject("tariff");
        JsonObject recipient = m.getAsJsonArray("addresses").get(0).getAsJsonObject();
        String type = str(m, "messageType");
        JsonObject item = new JsonObject();
        item.addProperty("recipientId", str(recipient, "mailboxId"));
        item.addProperty("displayName", name(recipient));
        JsonObject result = new JsonObject();
        double price;
        if (type.equals("EPOST")) {
            String quality = str(m, "electronicMessageDeliveryQuality").isEmpty() ? "STANDARD" : str(m, "electronicMessageDeliveryQuality");
            price = tariff.getAsJsonObject("epost").get(quality).getAsDouble();
            item.addProperty("deliveryQuality", quality);
            item.addProperty("addressLine", str(recipient, "mailboxId"));
        } else {
            String quality = str(m, "hybridMessageDeliveryQuality").isEmpty() ? "STANDARD" : str(m, "hybridMessageDeliveryQuality");
            String category = str(m, "hybridMessageServiceCategory").isEmpty() ? "ECONOMIC" : str(m, "hybridMessageServiceCategory");
            JsonObject options = m.has("hybridMessagePrintOptions") ? m.getAsJsonObject("hybridMessagePrintOptions") : new JsonObject();
            String color = str(options, "messagePrintColor").isEmpty() ? "BW" : str(options, "messagePrintColor");
            String mode = str(options, "messagePrintMode").isEmpty() ? "DUPLEX" : str(options, "messagePrintMode");
            int pages = pages(m);
            if (pages > tariff.get("maxPages").getAsInt()) {
                return errors("EXCEEDED_PAGE_COUNT", "Too many pages");
            }
            int sheets = mode.equals("DUPLEX") ? (pages + 1) / 2 : pages;
            price = tariff.getAsJsonObject("ppost").get(quality).getAsDouble()
                    + (category.equals("PRIORITY") ? tariff.get("prioritySurcharge").getAsDouble() : 0)
                    + sheets * tariff.getAsJsonObject("sheet").get(color).getAsDouble();
            item.addProperty("deliveryQuality", quality);
            item.addProperty("messageServiceCategory", category);
            item.addProperty("addressLine", str(recipient, "street") + " " + str(recipient, "streetNo") + ", "
                    + str(recipient, "zipCode") + " " + str(recipient, "city"));
            JsonObject print = new JsonObject();
            print.addProperty("printMode", mode);
            print.addProperty("printColor", color);
            print.addProperty("pageFormat", "A4");
            print.addProperty("sheetsCount", sheets);
            print.addProperty("pagesCount", pages);
            result.add("printingSpecification", print);
        }
        price = Math.round(price * 100) / 100.0;
        item.addProperty("itemPrice", price);
        JsonArray items = new JsonArray();
        items.add(item);
        result.addProperty("totalPrice", price);
        result.add("itemsSummary", items);
        m.addProperty("price", price);
        JsonObject body = new JsonObject();
        body.addProperty("status", "PAYMENT_REQUIRED");
        body.addProperty("resultType", type);
        body.addProperty("messageSubType", "LETTER");
        body.add(type.equals("EPOST") ? "epostResult" : "ppostResult", result);
        body.add("errors", new JsonArray());
        return Response.json(body.toString());
    }

    /** The printed pages of a paper letter: the body by charsPerPage (at least one) plus each PDF's pages. */
    private int pages(JsonObject m) {
        String text = str(m, "messageContent").replaceAll("(?s)<!\\[CDATA\\[|\\]\\]>|<[^>]*>", "");
        int perPage = seed.getAsJsonObject("tariff").get("charsPerPage").getAsInt();
        int pages = Math.max(1, (text.length() + perPage - 1) / perPage);
        for (JsonElement a : m.getAsJsonArray("attachments")) {
            pages += pdfPages(content(a.getAsJsonObject()));
        }
        return pages;
    }

    /** The page objects of a PDF ("/Type /Page", not "/Pages"), at least one. */
    private static int pdfPages(byte[] pdf) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("/Type\\s*/Page(?![a-zA-Z])")
                .matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (matcher.find()) {
            pages++;
        }
        return Math.max(1, pages);
    }

    /**
     * POST addDraftMessageToShopCart?messageId: a priced draft goes into a new shop cart and waits
     * in the pending outbox; a message already in a cart answers that cart.
     */
    private Response addToCart(Request request, List<JsonObject> box) {
        JsonObject m = find(box, request.query("messageId"));
        if (m == null) {
            return Response.status(404);
        }
        if (!m.has("cookieGuid")) {
            if (!str(m, "messageFolderName").equals("DRAFT") || !m.has("price")) {
                return Response.text(409, "MESSAGE_NOT_PRICED");
            }
            String guid = UUID.randomUUID().toString();
            m.addProperty("cookieGuid", guid);
            m.addProperty("messageFolderName", "PENDING_OUTBOX");
            m.addProperty("messageStatus", "OUTGOING_BEING_PREPARED");
            JsonObject cart = new JsonObject();
            cart.addProperty("user", user(request));
            cart.addProperty("messageId", str(m, "id"));
            cart.addProperty("price", m.get("price").getAsDouble());
            cart.addProperty("symbol", str(m, "messageType"));
            carts.put(guid, cart);
        }
        return Response.json("{\"cookieGuid\":\"" + str(m, "cookieGuid") + "\"}");
    }

    /** The cart of ?cookieGuid, when it belongs to the account of ?token; else null. */
    private JsonObject cart(Request request) {
        String user = server.account.user(request.query("token"));
        JsonObject cart = carts.get(String.valueOf(request.query("cookieGuid")));
        return user == null || cart == null || !user.equals(str(cart, "user")) ? null : cart;
    }

    /** A shop-cart call's refusal: not a POST, no signed-in user, or no such cart of the user; else null. */
    private Response cartRefusal(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        if (server.account.user(request.query("token")) == null) {
            return Response.status(401);
        }
        return cart(request) == null ? Response.json("{\"code\":\"1\",\"message\":\"No such shop cart\"}") : null;
    }

    /** POST getShopCartDirectpayPrices?token&cookieGuid: the cart's price (in grosz) for each payment type of the tariff. */
    private synchronized Response cartPrices(Request request) {
        Response refused = cartRefusal(request);
        if (refused != null) {
            return refused;
        }
        JsonObject cart = cart(request);
        JsonArray items = new JsonArray();
        for (JsonElement type : seed.getAsJsonObject("tariff").getAsJsonArray("paymentTypes")) {
            JsonObject item = new JsonObject();
            item.addProperty("totalPrice", String.valueOf(Math.round(cart.get("price").getAsDouble() * 100)));
            item.addProperty("paymentType", type.getAsString());
            item.addProperty("projectId", "list1");
            item.addProperty("symbol", str(cart, "symbol"));
            item.addProperty("quantity", "1");
            item.addProperty("isQtyUpdatable", "false");
            items.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", "0");
        body.addProperty("message", "OK");
        body.add("projectItem", items);
        return Response.json(body.toString());
    }

    /**
     * POST createOrderForShopCartAndPaymentType?token&cookieGuid&selectedPaymentType with the
     * buyer and accepted terms: the cart's order, awaiting payment ("P0"); the gateway never pays
     * it. A cart already ordered answers its order.
     */
    private synchronized Response createOrder(Request request) {
        Response refused = cartRefusal(request);
        if (refused != null) {
            return refused;
        }
        JsonObject cart = cart(request);
        boolean known = false;
        for (JsonElement type : seed.getAsJsonObject("tariff").getAsJsonArray("paymentTypes")) {
            known |= type.getAsString().equals(request.query("selectedPaymentType"));
        }
        JsonObject body = request.json().getAsJsonObject();
        if (!known) {
            return Response.json("{\"code\":\"2\",\"message\":\"Unknown payment type\"}");
        }
        if (!body.has("buyerDetail") || !body.has("termsAcceptance") || body.getAsJsonArray("termsAcceptance").size() == 0) {
            return Response.json("{\"code\":\"3\",\"message\":\"Buyer and accepted terms are required\"}");
        }
        JsonObject order = cart.has("orderNr") ? orders.get(str(cart, "orderNr")) : null;
        if (order == null) {
            order = new JsonObject();
            order.addProperty("orderNr", "ZM-" + (nextId++));
            order.addProperty("statusCode", "P0");
            order.addProperty("paymentType", request.query("selectedPaymentType"));
            order.addProperty("price", String.format(Locale.ROOT, "%.2f", cart.get("price").getAsDouble()));
            order.addProperty("createDate", System.currentTimeMillis());
            orders.put(str(order, "orderNr"), order);
            cart.addProperty("orderNr", str(order, "orderNr"));
            JsonObject m = find(box(str(cart, "user")), str(cart, "messageId"));
            if (m != null) {
                m.addProperty("orderNr", str(order, "orderNr"));
                m.addProperty("cartOrderNumber", str(order, "orderNr"));
            }
        }
        JsonObject res = new JsonObject();
        res.addProperty("code", "0");
        res.addProperty("message", "OK");
        res.addProperty("orderNr", str(order, "orderNr"));
        res.addProperty("orderStatus", str(order, "statusCode"));
        res.addProperty("OrderPrice", str(order, "price"));
        res.addProperty("orderCreateDate", str(order, "createDate"));
        return Response.json(res.toString());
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

    /** GET products?promoted&offset&pageSize&orderByAttribute&orderByDirection: the billers (promoted=true: promoted ones only). */
    private Response products(Request request, List<JsonObject> box) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement p : seed.getAsJsonArray("products")) {
            if (!"true".equals(request.query("promoted")) || p.getAsJsonObject().get("promoted").getAsBoolean()) {
                hits.add(p.getAsJsonObject());
            }
        }
        JsonArray elements = new JsonArray();
        for (JsonObject p : sortAndPage(request, hits, "name")) {
            elements.add(p);
        }
        JsonObject body = new JsonObject();
        body.add("elements", elements);
        body.addProperty("moreResults", intQuery(request, "offset", 0) + elements.size() < hits.size());
        return Response.json(body.toString());
    }

    /** GET products/subscriptions: the account's subscriptions, as a bare array. */
    private Response subscriptionList(Request request, List<JsonObject> box) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement s : subscriptions(user(request))) {
            JsonObject v = s.getAsJsonObject().deepCopy();
            v.remove("clientId");
            v.remove("address");
            list.add(v);
        }
        JsonArray body = new JsonArray();
        for (JsonObject s : sortAndPage(request, list, "productName")) {
            body.add(s);
        }
        return Response.json(body.toString());
    }

    /**
     * POST products/{id}/subscribe?clientId&subscriptionname with the invoice address: a pending
     * subscription (the biller confirms it later). The client number and the address's last name
     * and postcode are required; one client number subscribes once to a biller.
     */
    private Response subscribe(Request request, List<JsonObject> box) {
        JsonObject product = null;
        for (JsonElement p : seed.getAsJsonArray("products")) {
            if (str(p.getAsJsonObject(), "id").equals(request.var("id"))) {
                product = p.getAsJsonObject();
            }
        }
        if (product == null) {
            return Response.status(404);
        }
        String clientId = request.query("clientId") == null ? "" : request.query("clientId").trim();
        JsonObject address = request.json().getAsJsonObject();
        if (clientId.isEmpty() || str(address, "lastName").isEmpty() || str(address, "zipCode").isEmpty()) {
            return Response.text(400, "INVALID_SUBSCRIPTION_DATA");
        }
        JsonArray list = subscriptions(user(request));
        for (JsonElement s : list) {
            if (str(s.getAsJsonObject(), "productId").equals(str(product, "id")) && clientId.equals(str(s.getAsJsonObject(), "clientId"))) {
                return Response.text(409, "SUBSCRIPTION_EXISTS");
            }
        }
        JsonObject s = new JsonObject();
        s.addProperty("id", "s" + (nextId++));
        s.addProperty("productId", str(product, "id"));
        s.addProperty("productName", str(product, "name"));
        s.addProperty("status", "pending");
        s.addProperty("clientId", clientId);
        s.addProperty("name", request.query("subscriptionname"));
        s.add("address", address);
        list.add(s);
        return Response.text(200, str(s, "id"));
    }

    /** A user's subscriptions, seeded on first use. */
    private JsonArray subscriptions(String user) {
        return subscriptions.computeIfAbsent(user, u -> {
            JsonObject seeded = seed.getAsJsonObject("subscriptions");
            return seeded.has(u) ? seeded.getAsJsonArray(u).deepCopy() : new JsonArray();
        });
    }

    /** Sorted by ?orderByAttribute (else the given key; orderByDirection 1 ascending), then the page of ?offset and ?pageSize. */
    private static List<JsonObject> sortAndPage(Request request, List<JsonObject> list, String key) {
        String by = request.query("orderByAttribute") == null ? key : request.query("orderByAttribute");
        Comparator<JsonObject> order = Comparator.comparing(o -> str(o, by).toLowerCase(Locale.ROOT));
        List<JsonObject> sorted = new ArrayList<>(list);
        sorted.sort("0".equals(request.query("orderByDirection")) ? order.reversed() : order);
        int offset = Math.min(sorted.size(), intQuery(request, "offset", 0));
        return sorted.subList(offset, Math.min(sorted.size(), offset + intQuery(request, "pageSize", 10000)));
    }

    /** A biller's logo (one placeholder image for every known product). */
    private Response logo(Request request) throws IOException {
        for (JsonElement p : seed.getAsJsonArray("products")) {
            if (str(p.getAsJsonObject(), "id").equals(request.var("id"))) {
                return Response.bytes("image/png", Files.readAllBytes(server.dataFile("mailbox_logo.png").toPath()));
            }
        }
        return Response.status(404);
    }

    // ---- helpers ----

    /** The account holder's main address (sign-in data) as the SENDER address of a letter they write. */
    private JsonObject holderAddress(String user) {
        JsonObject main = server.account.account(user).getAsJsonObject("mainAddress");
        JsonObject sender = new JsonObject();
        sender.addProperty("type", "SENDER");
        sender.addProperty("countryCode", str(main, "countryCode"));
        sender.addProperty("city", str(main, "city"));
        sender.addProperty("zipCode", str(main, "postalCode"));
        sender.addProperty("street", str(main, "street"));
        sender.addProperty("streetNo", str(main, "houseNo"));
        sender.addProperty("flatNo", str(main, "flatNo"));
        sender.addProperty("firstName", str(main, "firstName"));
        sender.addProperty("surname", str(main, "lastName"));
        sender.addProperty("company", str(main, "companyName"));
        return sender;
    }

    /** A person's first and last name, else the company. */
    private static String name(JsonObject address) {
        String person = (str(address, "firstName") + " " + str(address, "surname")).trim();
        return person.isEmpty() ? str(address, "company") : person;
    }

    private static String contentType(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".pdf") ? "application/pdf" : lower.endsWith(".txt") ? "text/plain"
                : lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
    }

    /** The bytes of the multipart/form-data part with this name (its file name into name[0]), or null. */
    private static byte[] multipartFile(Request request, String field, String[] name) {
        String type = String.valueOf(request.header("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            if (!headers.contains("name=\"" + field + "\"")) {
                continue;
            }
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            name[0] = file.find() ? file.group(1) : field;
            String data = part.substring(headerEnd + 4);
            if (data.endsWith("\r\n")) {
                data = data.substring(0, data.length() - 2);
            }
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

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
