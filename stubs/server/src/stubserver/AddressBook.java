/*
 * Stand-in for the address book part of the mailbox API (pl.cyrelor.addressbook): /mailboxapi/v2
 * /contacts... on www.mailbox.example and mail.example (PutGroupRequest's host). Every account
 * (found by the request's Token header, see user()) gets its own copy of the seed in
 * data/addressbook.json. It lists contacts with a group name filter, a text query and paging;
 * gets, creates, updates and deletes contacts; sets a contact's groups; lists, gets, creates,
 * renames and deletes groups (group names are unique per account).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one Book of contacts and groups per user. The user is found from the Token header through
 * the account sessions, and each Book is seeded on first use with deep copies of addressbook.json,
 * so one user's edits never reach another user's book or the seed. Each route registered in the
 * constructor goes through withUser, which answers 401 when there is no session and otherwise runs
 * the handler under the instance lock. Contacts refer to groups by id in their "groups" array,
 * toApi expands those ids into group details, and deleting a group removes its id from every
 * contact. New contact and group ids share one counter, prefixed "c" or "g", which reset() does
 * not rewind.
 */
public class AddressBook {

    public static final String[] HOSTS = {"www.mailbox.example", "mail.example"};
    public static final String API = "/mailboxapi/v2/contacts";
    /** Page size when the request gives none. */
    public static final int DEFAULT_SIZE = 20;
    private static final String[] FIELDS = {"title", "firstName", "lastName", "street", "houseNo", "flatNo",
            "city", "zipCode", "countryCode", "companyName", "mailboxId", "email"};
    private static final String[] SEARCHED = {"firstName", "lastName", "companyName", "city", "street",
            "mailboxId", "email"};

    /** One account's address book. Contacts keep their group ids under "groups". */
    public static final class Book {
        public final Map<String, JsonObject> contacts = new LinkedHashMap<>();
        public final Map<String, JsonObject> groups = new LinkedHashMap<>();
    }

    private final StubServer server;
    private JsonObject seed;
    private final Map<String, Book> books = new LinkedHashMap<>();
    private int nextId = 100;

    AddressBook(StubServer server) {
        this.server = server;
        reset();
        for (String host : HOSTS) {
            server.route(host, API, r -> withUser(r, this::contacts));
            server.route(host, API + "/{id}", r -> withUser(r, this::contact));
            server.route(host, API + "/{id}/groups", r -> withUser(r, this::contactGroups));
            server.route(host, API + "/groups", r -> withUser(r, this::groups));
            server.route(host, API + "/groups/{id}", r -> withUser(r, this::group));
        }
    }

    public synchronized void reset() {
        seed = JsonParser.parseString(server.readData("addressbook.json")).getAsJsonObject();
        books.clear();
    }

    /**
     * The account (its Cyvarix ID) that the request's Token header, a session token of the
     * sign-in stand-in, belongs to; null gets 401.
     */
    String user(Request request) {
        return server.account.user(request.header("Token"));
    }

    /** A user's address book (seeded on first use); tests may read it. */
    public synchronized Book book(String user) {
        return books.computeIfAbsent(user, u -> {
            Book book = new Book();
            for (JsonElement g : seed.getAsJsonArray("groups")) {
                book.groups.put(g.getAsJsonObject().get("id").getAsString(), g.getAsJsonObject().deepCopy());
            }
            for (JsonElement c : seed.getAsJsonArray("contacts")) {
                book.contacts.put(c.getAsJsonObject().get("id").getAsString(), c.getAsJsonObject().deepCopy());
            }
            return book;
        });
    }

    private interface BookHandler {
        Response handle(Request request, Book book) throws Exception;
    }

    private Response withUser(Request request, BookHandler handler) throws Exception {
        String user = user(request);
        if (user == null) {
            return Response.json(401, "{\"message\":\"UNAUTHORIZED\"}");
        }
        synchronized (this) {
            return handler.handle(request, book(user));
        }
    }

    /** GET the list (groupname, query, offset, size), or POST a new contact. */
    private Response contacts(Request request, Book book) {
        if (request.method.equals("POST")) {
            return create(request, book);
        }
        if (!request.method.equals("GET")) {
            return Response.status(405);
        }
        String groupName = request.query("groupname");
        String query = request.query("query");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject contact : book.contacts.values()) {
            if (groupName != null && !inGroupNamed(book, contact, groupName)) {
                continue;
            }
            if (query != null && !query.isEmpty() && !matches(contact, query)) {
                continue;
            }
            found.add(contact);
        }
        found.sort(Comparator.comparing((JsonObject c) -> str(c, "lastName").toLowerCase(Locale.ROOT))
                .thenComparing(c -> str(c, "firstName").toLowerCase(Locale.ROOT))
                .thenComparing(c -> str(c, "companyName").toLowerCase(Locale.ROOT)));
        int offset = Math.max(0, intParam(request, "offset", 0));
        int size = intParam(request, "size", DEFAULT_SIZE);
        if (size <= 0) {
            size = DEFAULT_SIZE;
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < found.size() && i < offset + size; i++) {
            page.add(toApi(book, found.get(i)));
        }
        JsonObject result = new JsonObject();
        result.add("addressList", page);
        result.addProperty("size", found.size());
        result.addProperty("moreResults", offset + size < found.size());
        return Response.json(result.toString());
    }

    /** GET, PUT or DELETE one contact; POST to "/contacts/" (empty id) creates one. */
    private Response contact(Request request, Book book) {
        String id = request.var("id");
        if (id.isEmpty() && request.method.equals("POST")) {
            return create(request, book);
        }
        JsonObject contact = book.contacts.get(id);
        if (contact == null) {
            return Response.json(404, "{\"message\":\"NOT_FOUND\"}");
        }
        switch (request.method) {
            case "GET":
                return Response.json(toApi(book, contact).toString());
            case "PUT": {
                JsonObject body = request.json().getAsJsonObject();
                if (!hasName(body)) {
                    return Response.json(400, "{\"message\":\"NAME_REQUIRED\"}");
                }
                copyFields(body, contact);
                return Response.status(200);
            }
            case "DELETE":
                book.contacts.remove(id);
                return Response.status(200);
            default:
                return Response.status(405);
        }
    }

    private Response create(Request request, Book book) {
        JsonObject body = request.json().getAsJsonObject();
        if (!hasName(body)) {
            return Response.json(400, "{\"message\":\"NAME_REQUIRED\"}");
        }
        JsonObject contact = new JsonObject();
        String id = "c" + (nextId++);
        contact.addProperty("id", id);
        copyFields(body, contact);
        contact.add("groups", new JsonArray());
        book.contacts.put(id, contact);
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        return Response.json(result.toString());
    }

    /** PUT [{"id": groupId, "selected": bool}, ...]: the contact belongs to the selected groups. */
    private Response contactGroups(Request request, Book book) {
        if (!request.method.equals("PUT")) {
            return Response.status(405);
        }
        JsonObject contact = book.contacts.get(request.var("id"));
        if (contact == null) {
            return Response.json(404, "{\"message\":\"NOT_FOUND\"}");
        }
        JsonArray groups = new JsonArray();
        for (JsonElement element : request.json().getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            String groupId = str(entry, "id");
            if (!book.groups.containsKey(groupId)) {
                return Response.json(400, "{\"message\":\"UNKNOWN_GROUP\"}");
            }
            if (!entry.has("selected") || entry.get("selected").getAsBoolean()) {
                groups.add(groupId);
            }
        }
        contact.add("groups", groups);
        return Response.status(200);
    }

    /** GET the groups, or POST a new one ({"name": ...}). */
    private Response groups(Request request, Book book) {
        if (request.method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonObject group : book.groups.values()) {
                list.add(group.deepCopy());
            }
            JsonObject result = new JsonObject();
            result.add("addressGroupList", list);
            return Response.json(result.toString());
        }
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        String name = str(request.json().getAsJsonObject(), "name").trim();
        Response refused = checkName(book, name, null);
        if (refused != null) {
            return refused;
        }
        JsonObject group = new JsonObject();
        String id = "g" + (nextId++);
        group.addProperty("id", id);
        group.addProperty("name", name);
        group.addProperty("dateCreated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        book.groups.put(id, group);
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        return Response.json(result.toString());
    }

    /** GET, PUT (rename) or DELETE one group; deleting it takes it off every contact. */
    private Response group(Request request, Book book) {
        String id = request.var("id");
        JsonObject group = book.groups.get(id);
        if (group == null) {
            return Response.json(404, "{\"message\":\"NOT_FOUND\"}");
        }
        switch (request.method) {
            case "GET":
                return Response.json(group.toString());
            case "PUT": {
                String name = str(request.json().getAsJsonObject(), "name").trim();
                Response refused = checkName(book, name, id);
                if (refused != null) {
                    return refused;
                }
                group.addProperty("name", name);
                return Response.status(200);
            }
            case "DELETE":
                book.groups.remove(id);
                for (JsonObject contact : book.contacts.values()) {
                    JsonArray kept = new JsonArray();
                    for (JsonElement g : contact.getAsJsonArray("groups")) {
                        if (!g.getAsString().equals(id)) {
                            kept.add(g);
                        }
                    }
                    contact.add("groups", kept);
                }
                return Response.status(200);
            default:
                return Response.status(405);
        }
    }

    private static Response checkName(Book book, String name, String exceptId) {
        if (name.isEmpty()) {
            return Response.json(400, "{\"message\":\"NAME_REQUIRED\"}");
        }
        for (JsonObject other : book.groups.values()) {
            if (!str(other, "id").equals(exceptId) && str(other, "name").equalsIgnoreCase(name)) {
                return Response.json(400, "{\"message\":\"NOT_UNIQUE\"}");
            }
        }
        return null;
    }

    /** The contact as the API sends it: its fields plus groupDetails (its groups, selected). */
    private static JsonObject toApi(Book book, JsonObject contact) {
        JsonObject api = new JsonObject();
        api.addProperty("id", str(contact, "id"));
        for (String field : FIELDS) {
            if (contact.has(field) && !contact.get(field).isJsonNull()) {
                api.add(field, contact.get(field));
            }
        }
        JsonArray details = new JsonArray();
        for (JsonElement g : contact.getAsJsonArray("groups")) {
            JsonObject group = book.groups.get(g.getAsString());
            if (group != null) {
                JsonObject detail = group.deepCopy();
                detail.addProperty("selected", true);
                details.add(detail);
            }
        }
        api.add("groupDetails", details);
        return api;
    }

    private static void copyFields(JsonObject from, JsonObject to) {
        for (String field : FIELDS) {
            if (from.has(field) && !from.get(field).isJsonNull()) {
                to.add(field, from.get(field));
            } else {
                to.remove(field);
            }
        }
    }

    private static boolean hasName(JsonObject body) {
        return !str(body, "firstName").trim().isEmpty() || !str(body, "lastName").trim().isEmpty()
                || !str(body, "companyName").trim().isEmpty();
    }

    private static boolean inGroupNamed(Book book, JsonObject contact, String name) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject group : book.groups.values()) {
            if (str(group, "name").equalsIgnoreCase(name)) {
                ids.add(str(group, "id"));
            }
        }
        for (JsonElement g : contact.getAsJsonArray("groups")) {
            if (ids.contains(g.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JsonObject contact, String query) {
        String q = query.toLowerCase(Locale.ROOT);
        for (String field : SEARCHED) {
            if (str(contact, field).toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    private static int intParam(Request request, String name, int fallback) {
        String value = request.query(name);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String str(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }
}
