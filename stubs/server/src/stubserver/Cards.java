/*
 * Stand-in for the postcard catalogue service (www.cardservice.example, its clipart twin on
 * www.post.example) and its image host www.cards.example: the categories, the predefined images,
 * frames ("active cards") and stickers listed by category and kind, and the image files they
 * point to, drawn as plain one-colour placeholders. Seeded from data/cards.json.
 * The card orders on the same service: the upload of a card image (multipart, checked against its
 * md5; answers a new GUID), the pre-order (checks the card and prices it per card type, format,
 * delivery type and recipient with the payment methods of the data file), the order of a pre-ordered project
 * (checks price and terms; a new order number) and the order status, which stays "P0" (waiting
 * for payment) until the payment gateway (Payments) has accepted a payment for that order number,
 * then "X0" (processed) - the gateway never does unless a test sets it paid. The calendar API on mobile.api-host.example gives the
 * non-working days (Polish public holidays: fixed dates and Easter-based ones) of this and next
 * year.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Cards {

    public static final String HOST = "www.cardservice.example";
    public static final String CLIPART_HOST = "www.post.example";
    public static final String IMAGE_HOST = "www.cards.example";
    public static final String CALENDAR_HOST = "mobile.api-host.example";

    /** A pre-ordered card: what the order of its project must match. */
    public static final class Project {
        public final String projectId;
        public final String paymentType;
        public final int totalPrice;
        public final JsonObject preOrder;
        public final String user;

        Project(String projectId, String paymentType, int totalPrice, JsonObject preOrder, String user) {
            this.projectId = projectId;
            this.paymentType = paymentType;
            this.totalPrice = totalPrice;
            this.preOrder = preOrder;
            this.user = user;
        }
    }

    /** A placed card order. */
    public static final class CardOrder {
        public final String orderNr;
        public final Project project;
        /** The order request as sent. */
        public final JsonObject order;
        public final String createDate;

        CardOrder(String orderNr, Project project, JsonObject order, String createDate) {
            this.orderNr = orderNr;
            this.project = project;
            this.order = order;
            this.createDate = createDate;
        }
    }

    /** Longest side in px of the mini, large and original image files. */
    private static final Map<String, Integer> SIZES = Map.of("mini", 120, "large", 600, "original", 1200);

    private final StubServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private JsonArray categories;
    private JsonArray images;
    private JsonObject seed;
    /** Uploaded card images by GUID. */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final Map<String, CardOrder> orders = new LinkedHashMap<>();
    /** Non-working days added by tests, besides the computed holidays. */
    private final Set<String> extraHolidays = new HashSet<>();
    private int nextProject;
    private int nextOrder;

    Cards(StubServer server) {
        this.server = server;
        reset();
        server.route(HOST, "/scmobile/category/listCategories", this::listCategories);
        server.route(HOST, "/scmobile/image/listImages", this::listImages);
        server.route(CLIPART_HOST, "/scmobile/image/listImages", this::listImages);
        server.route(IMAGE_HOST, "/cards/{size}/{file}", this::imageFile);
        server.route(HOST, "/scmobile/image/create", this::createImage);
        server.route(HOST, "/scmobile/order/preorder/create", this::preOrder);
        server.route(HOST, "/scmobile/order/create", this::order);
        server.route(HOST, "/scmobile/order/status/", this::status);
        server.route(CALENDAR_HOST, "/api/calendar/non_working_days_of_year/", this::nonWorkingDays);
    }

    /** Back to data/cards.json. */
    public synchronized void reset() {
        seed = JsonParser.parseString(server.readData("cards.json")).getAsJsonObject();
        categories = seed.getAsJsonArray("categories");
        images = seed.getAsJsonArray("images");
        uploads.clear();
        projects.clear();
        orders.clear();
        extraHolidays.clear();
        nextProject = 1;
        nextOrder = 1;
    }

    /** An uploaded card image, or null. */
    public byte[] upload(String guid) {
        return uploads.get(guid);
    }

    public synchronized List<Project> projects() {
        return new ArrayList<>(projects.values());
    }

    public synchronized List<CardOrder> orders() {
        return new ArrayList<>(orders.values());
    }

    /** Makes one more day (yyyy-MM-dd) non-working, as the calendar service may. */
    public synchronized void addNonWorkingDay(String day) {
        extraHolidays.add(day);
    }

    /** Multipart POST of imageContent (the file) and md5 (its hex digest): a new GUID. */
    private Response createImage(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        Map<String, byte[]> parts = multipart(request);
        byte[] image = parts.get("imageContent");
        byte[] md5 = parts.get("md5");
        if (image == null || image.length == 0 || md5 == null) {
            return Response.text(400, "imageContent and md5 expected\n");
        }
        if (!md5(image).equalsIgnoreCase(new String(md5, StandardCharsets.UTF_8).trim())) {
            return Response.text(400, "md5 does not match the image\n");
        }
        String guid = UUID.randomUUID().toString();
        uploads.put(guid, image);
        JsonObject body = new JsonObject();
        body.addProperty("imageGuid", guid);
        return Response.json(body.toString());
    }

    /**
     * The pre-order of one card: an uploaded image or a catalogue image, a sender, recipients, a
     * priced card type, format and delivery type, a working sending day. Answers one project per payment
     * method: price per card (plus the method's surcharge) times the recipients, in grosze.
     */
    private synchronized Response preOrder(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        String token = request.query("token");
        String user = token == null ? null : server.account.user(token);
        if (token != null && user == null) {
            return answer("401", "Sesja wygasła, zaloguj się ponownie.");
        }
        JsonObject preOrder = request.json().getAsJsonObject();
        String symbol = string(preOrder, "itemSymbol");
        if (symbol == null || (!uploads.containsKey(symbol) && catalogueImage(symbol) == null)) {
            return answer("2", "Nieznany obraz kartki.");
        }
        JsonObject sender = preOrder.has("sender") && preOrder.get("sender").isJsonObject()
                ? preOrder.getAsJsonObject("sender") : null;
        if (sender == null || string(sender, "firstName") == null || string(sender, "lastName") == null
                || string(sender, "city") == null) {
            return answer("3", "Brak danych nadawcy.");
        }
        JsonArray recipients = preOrder.has("recipient") && preOrder.get("recipient").isJsonArray()
                ? preOrder.getAsJsonArray("recipient") : new JsonArray();
        if (recipients.size() == 0) {
            return answer("4", "Brak adresatów.");
        }
        JsonObject sizes = seed.getAsJsonObject("prices").getAsJsonObject(String.valueOf(string(preOrder, "cardType")));
        JsonObject prices = sizes == null ? null : sizes.getAsJsonObject(String.valueOf(string(preOrder, "cardFormat")));
        String delivery = string(preOrder, "deliveryType");
        if (prices == null || delivery == null || !prices.has(delivery)) {
            return answer("5", "Nieobsługiwany typ, format lub rodzaj przesyłki.");
        }
        String sendingDate = string(preOrder, "sendingDate");
        if (sendingDate == null || !isWorkingDay(sendingDate)) {
            return answer("6", "Niepoprawna data nadania.");
        }
        int perCard = prices.get(delivery).getAsInt();
        JsonArray items = new JsonArray();
        for (JsonElement element : seed.getAsJsonArray("paymentMethods")) {
            JsonObject method = element.getAsJsonObject();
            int total = (perCard + method.get("surcharge").getAsInt()) * recipients.size();
            String projectId = String.valueOf(nextProject++);
            String paymentType = method.get("paymentType").getAsString();
            projects.put(projectId, new Project(projectId, paymentType, total, preOrder, user));
            JsonObject item = new JsonObject();
            item.addProperty("paymentType", paymentType);
            item.addProperty("projectId", projectId);
            item.add("symbol", method.get("symbol"));
            item.addProperty("quantity", String.valueOf(recipients.size()));
            item.addProperty("totalPrice", String.valueOf(total));
            item.addProperty("qtyUpdatable", "false");
            items.add(item);
        }
        JsonObject body = answerBody("0", "OK");
        body.add("projectItem", items);
        return Response.json(body.toString());
    }

    /** The order of a pre-ordered project, at its price, by a buyer who accepted the terms. */
    private synchronized Response order(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        String token = request.query("token");
        if (token != null && server.account.user(token) == null) {
            return answer("401", "Sesja wygasła, zaloguj się ponownie.");
        }
        Project project = projects.get(request.query("projectId"));
        if (project == null) {
            return answer("7", "Nieznany projekt kartki.");
        }
        JsonObject order = request.json().getAsJsonObject();
        if (!String.valueOf(project.totalPrice).equals(string(order, "orderPrice"))) {
            return answer("8", "Cena zamówienia nie zgadza się z ceną projektu.");
        }
        Set<String> accepted = new HashSet<>();
        if (order.has("termsAcceptance") && order.get("termsAcceptance").isJsonArray()) {
            for (JsonElement term : order.getAsJsonArray("termsAcceptance")) {
                accepted.add(term.getAsString());
            }
        }
        for (JsonElement term : seed.getAsJsonArray("requiredTerms")) {
            if (!accepted.contains(term.getAsString())) {
                return answer("9", "Wymagana akceptacja regulaminu.");
            }
        }
        JsonObject buyer = order.has("buyerDetail") && order.get("buyerDetail").isJsonObject()
                ? order.getAsJsonObject("buyerDetail") : null;
        if (buyer == null || string(buyer, "firstName") == null || string(buyer, "lastName") == null) {
            return answer("10", "Brak danych kupującego.");
        }
        String orderNr = String.format("NK%06d", nextOrder++);
        String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
        orders.put(orderNr, new CardOrder(orderNr, project, order, created));
        JsonObject body = answerBody("0", "OK");
        body.addProperty("orderNr", orderNr);
        body.addProperty("orderStatus", "P0");
        body.addProperty("orderCreateDate", created);
        body.addProperty("orderPrice", String.valueOf(project.totalPrice));
        return Response.json(body.toString());
    }

    /**
     * {orderNrs: [...]}: each known order's status: "P0" with paymentState NOK while unpaid; "X0"
     * (processed) with OK once the gateway accepted a payment for it.
     */
    private Response status(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        Set<String> paid = new HashSet<>();
        for (Payments.Order payment : server.payments.orders()) {
            if ("ORDER_ACCEPTED".equals(payment.status)) {
                paid.add(payment.partnerTransactionId);
            }
        }
        JsonArray statuses = new JsonArray();
        JsonObject query = request.json().getAsJsonObject();
        synchronized (this) {
            for (JsonElement nr : query.getAsJsonArray("orderNrs")) {
                CardOrder order = orders.get(nr.getAsString());
                if (order != null) {
                    JsonObject status = new JsonObject();
                    status.addProperty("orderNr", order.orderNr);
                    boolean isPaid = paid.contains(order.orderNr);
                    status.addProperty("statusCode", isPaid ? "X0" : "P0");
                    status.addProperty("paymentState", isPaid ? "OK" : "NOK");
                    statuses.add(status);
                } else if (server.mailbox.orderStatus(nr.getAsString()) != null) {
                    // the e-mailbox's shop-cart orders are asked for here too (PendingStatusHelper)
                    JsonObject status = new JsonObject();
                    status.addProperty("orderNr", nr.getAsString());
                    status.addProperty("statusCode", server.mailbox.orderStatus(nr.getAsString()));
                    status.addProperty("paymentState", paid.contains(nr.getAsString()) ? "OK" : "NOK");
                    statuses.add(status);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", "0");
        body.add("ordersStatus", statuses);
        return Response.json(body.toString());
    }

    /** GET: the non-working days (yyyy-MM-dd) of this year and the next, as a JSON array. */
    private Response nonWorkingDays(Request request) {
        if (!request.method.equals("GET")) {
            return Response.status(405);
        }
        JsonArray days = new JsonArray();
        for (String day : nonWorkingDays()) {
            days.add(day);
        }
        return Response.json(days.toString());
    }

    public synchronized Set<String> nonWorkingDays() {
        Set<String> days = new java.util.TreeSet<>(extraHolidays);
        JsonObject holidays = seed.getAsJsonObject("holidays");
        int year = LocalDate.now().getYear();
        for (int y = year; y <= year + 1; y++) {
            for (JsonElement fixed : holidays.getAsJsonArray("fixed")) {
                days.add(y + "-" + fixed.getAsString());
            }
            LocalDate easter = easter(y);
            for (JsonElement offset : holidays.getAsJsonArray("easterOffsets")) {
                days.add(easter.plusDays(offset.getAsInt()).toString());
            }
        }
        return days;
    }

    /** Easter Sunday (Gregorian, anonymous algorithm). */
    private static LocalDate easter(int y) {
        int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31, day = (h + l - 7 * m + 114) % 31 + 1;
        return LocalDate.of(y, month, day);
    }

    private boolean isWorkingDay(String day) {
        try {
            java.time.DayOfWeek weekday = LocalDate.parse(day).getDayOfWeek();
            return weekday != java.time.DayOfWeek.SATURDAY && weekday != java.time.DayOfWeek.SUNDAY
                    && !nonWorkingDays().contains(day);
        } catch (java.time.format.DateTimeParseException e) {
            return false;
        }
    }

    private JsonObject catalogueImage(String guid) {
        for (JsonElement element : images) {
            if (element.getAsJsonObject().get("imageGuid").getAsString().equals(guid)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsString();
    }

    private static JsonObject answerBody(String code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        return body;
    }

    private static Response answer(String code, String message) {
        return Response.json(answerBody(code, message).toString());
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Request request) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = request.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps bytes to chars one to one, so the binary parts survive the split.
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headEnd));
            if (name.find()) {
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private Response listCategories(Request request) {
        if (!request.method.equals("GET")) {
            return Response.status(405);
        }
        String lang = request.query("locale") == null ? "PL" : request.query("locale");
        JsonArray list = new JsonArray();
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            JsonObject names = category.getAsJsonObject("name");
            JsonObject out = new JsonObject();
            String id = category.get("categoryId").getAsString();
            out.addProperty("categoryId", id);
            out.addProperty("categoryName", (names.has(lang) ? names.get(lang) : names.get("PL")).getAsString());
            out.addProperty("imageCount", count(id));
            out.add("channel", category.get("channel"));
            out.add("partner", category.get("partner"));
            out.add("order", category.get("order"));
            list.add(out);
        }
        JsonObject body = new JsonObject();
        body.add("categories", list);
        return Response.json(body.toString());
    }

    private int count(String categoryId) {
        int count = 0;
        for (JsonElement image : images) {
            JsonElement category = image.getAsJsonObject().get("categoryId");
            if (category != null && !category.isJsonNull() && category.getAsString().equals(categoryId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Images in the asked categories (all when none is asked) of the asked kinds: the flags
     * template, frame and clipart; with no flag set, templates.
     */
    private Response listImages(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        JsonObject query = request.json().getAsJsonObject();
        Set<String> categoryIds = new HashSet<>();
        if (query.has("categoryIds")) {
            for (JsonElement id : query.getAsJsonArray("categoryIds")) {
                if (!id.isJsonNull()) {
                    categoryIds.add(id.getAsString());
                }
            }
        }
        boolean template = flag(query, "template");
        boolean frame = flag(query, "frame");
        boolean clipart = flag(query, "clipart");
        if (!template && !frame && !clipart) {
            template = true;
        }
        JsonArray list = new JsonArray();
        for (JsonElement element : images) {
            JsonObject image = element.getAsJsonObject();
            JsonElement category = image.get("categoryId");
            String kind = image.get("kind").getAsString();
            boolean kindAsked = (template && kind.equals("template")) || (frame && kind.equals("frame"))
                    || (clipart && kind.equals("clipart"));
            boolean inCategory = categoryIds.isEmpty()
                    || (category != null && !category.isJsonNull() && categoryIds.contains(category.getAsString()));
            if (kindAsked && inCategory) {
                String guid = image.get("imageGuid").getAsString();
                JsonObject out = new JsonObject();
                out.addProperty("imageGuid", guid);
                out.add("imageName", image.get("imageName"));
                out.add("price", image.get("price"));
                out.addProperty("miniURL", "cards/mini/" + guid + ".png");
                out.addProperty("largeURL", "cards/large/" + guid + ".png");
                out.addProperty("originalURL", "cards/original/" + guid + ".png");
                out.add("contents", image.get("contents"));
                out.add("imageOrientation", image.get("imageOrientation"));
                list.add(out);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", "0");
        body.add("images", list);
        return Response.json(body.toString());
    }

    private static boolean flag(JsonObject query, String name) {
        return query.has(name) && query.get(name).getAsBoolean();
    }

    /** The placeholder file of an image: its colour, in its orientation, at the asked size. */
    private Response imageFile(Request request) throws IOException {
        String size = request.var("size");
        String file = request.var("file");
        if (!SIZES.containsKey(size) || !file.endsWith(".png")) {
            return Response.status(404);
        }
        String guid = file.substring(0, file.length() - 4);
        JsonObject image = null;
        for (JsonElement element : images) {
            if (element.getAsJsonObject().get("imageGuid").getAsString().equals(guid)) {
                image = element.getAsJsonObject();
            }
        }
        if (image == null) {
            return Response.status(404);
        }
        String key = size + "/" + guid;
        byte[] png = files.get(key);
        if (png == null) {
            int side = SIZES.get(size);
            boolean vertical = image.get("imageOrientation").getAsString().equals("VER");
            int width = vertical ? side * 7 / 10 : side;
            int height = vertical ? side : side * 7 / 10;
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = picture.createGraphics();
            g.setColor(Color.decode(image.get("color").getAsString()));
            g.fillRect(0, 0, width, height);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", out);
            png = out.toByteArray();
            files.put(key, png);
        }
        return Response.bytes("image/png", png);
    }
}
