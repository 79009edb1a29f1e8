/*
 * Stand-in for the sign-in and customer backend on www.service.example (/scmobile/...: login,
 * logout, customer data and agreements, the registration and password-reminder web pages), the
 * trusted-sender check (/mailboxapi/v2/user/isTrustedSender), and, on mobile.service.example,
 * the countries list, the logged-ID calls (/api/consents/{token}/logged/) and the document pages
 * of ApiConst; the consent documents also on mobile.app.example and mobile.company.example.
 * Sign-in accepts only the accounts in data/account.json (plus those registered since); each
 * login issues a new session token, which the customer calls take as ?token= (header "token" for
 * the trusted-sender check); an unknown token answers 401.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves in-memory sign-in and customer routes, all registered on the server in the constructor.
 * Login looks the account up by e-mail or Cyvarix ID, according to loginType, in the list that
 * reset() loads from account.json; it checks the password and the blocked flag, then stores a
 * random UUID token in sessions. The customer POST calls, wrapped by post(), and user() look that
 * token up and answer 401 when it is unknown. Accounts, sessions, logged device IDs and reminder
 * e-mails are mutable state guarded by the instance lock. Profile and agreement updates edit the
 * stored account JSON in place, so later logins and reads see the changes.
 */
public class Account {

    public static final String HOST = "www.service.example";
    public static final String MOBILE_HOST = "mobile.service.example";
    private static final String WEB = "/scmobile/web/";
    private static final String[] DOCS = {"cennik", "informacja_konsument_1", "informacja_konsument_3", "informacja_konsument_4"};
    private static final String[] CONSENT_DOCS = {"zgoda_gdpr_personal_data", "zgoda_gdpr_business_data", "zgoda_gdpr_personal_data_marketing"};

    private final StubServer server;
    private final List<JsonObject> accounts = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    private final Map<String, String> loggedIds = new LinkedHashMap<>();
    private final List<String> reminders = new ArrayList<>();

    Account(StubServer server) {
        this.server = server;
        reset();
        server.route(HOST, "/scmobile/auth/login", this::login);
        server.route(HOST, "/scmobile/auth/logout", this::logout);
        server.route(HOST, "/scmobile/customer/getSelectedCustomerData", post(this::profile));
        server.route(HOST, "/scmobile/customer/updateCustomerData", post(this::updateProfile));
        server.route(HOST, "/scmobile/customer/getUserConsignments", post(this::agreements));
        server.route(HOST, "/scmobile/customer/setUserConsignments", post(this::updateAgreements));
        server.route(HOST, "/mailboxapi/v2/user/isTrustedSender", this::trustedSender);
        server.route(HOST, WEB + "register", this::register);
        server.route(HOST, WEB + "remindPassword", this::remindPassword);
        server.route(HOST, WEB + "{action}/success", this::success);
        server.route(MOBILE_HOST, "/api/countries/", server.file("countries.json", "application/json; charset=utf-8"));
        server.route(MOBILE_HOST, "/api/consents/{token}/logged/", this::loggedId);
        server.route(MOBILE_HOST, "/docs/regulamin.html", server.file("regulamin.html", "text/html; charset=utf-8"));
        for (String doc : DOCS) {
            server.route(MOBILE_HOST, "/docs/" + doc + ".html", server.file("docs/" + doc + ".html", "text/html; charset=utf-8"));
        }
        for (String host : new String[] {"mobile.app.example", "mobile.company.example"}) {
            for (String doc : CONSENT_DOCS) {
                server.route(host, "/docs/" + doc + ".html", server.file("docs/" + doc + ".html", "text/html; charset=utf-8"));
            }
        }
    }

    /** Back to the accounts of data/account.json, with no sessions. */
    public synchronized void reset() {
        accounts.clear();
        sessions.clear();
        loggedIds.clear();
        reminders.clear();
        for (JsonElement account : JsonParser.parseString(server.readData("account.json")).getAsJsonObject().getAsJsonArray("accounts")) {
            accounts.add(account.getAsJsonObject());
        }
    }

    /** The stored account with this e-mail or Cyvarix ID (a copy), or null. */
    public synchronized JsonObject account(String login) {
        JsonObject account = find(login, login.contains("@") ? "EMAIL" : "CYVARIX_ID");
        return account == null ? null : account.deepCopy();
    }

    /** The Cyvarix ID logged for this device UUID, or null. */
    public synchronized String loggedId(String deviceToken) {
        return loggedIds.get(deviceToken);
    }

    /** The e-mails a password reminder was sent to. */
    public synchronized List<String> reminders() {
        return new ArrayList<>(reminders);
    }

    /** How many sessions are open. */
    public synchronized int sessions() {
        return sessions.size();
    }

    /** The Cyvarix ID of the account this session token belongs to, or null (for the token checks of the other backends). */
    public synchronized String user(String token) {
        JsonObject account = token == null ? null : sessions.get(token);
        return account == null ? null : account.get("cyvarixId").getAsString();
    }

    /** Opens a session for a stored account, as a login would; returns its token (for tests). */
    public synchronized String session(String login) {
        JsonObject account = find(login, login.contains("@") ? "EMAIL" : "CYVARIX_ID");
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    private JsonObject find(String login, String loginType) {
        String field = "CYVARIX_ID".equals(loginType) ? "cyvarixId" : "email";
        for (JsonObject account : accounts) {
            if (account.get(field).getAsString().equalsIgnoreCase(login)) {
                return account;
            }
        }
        return null;
    }

    private synchronized Response login(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        String login = request.query("userName");
        String password = request.query("password");
        if (login == null || password == null) {
            return Response.json(400, "{\"code\":\"-1\",\"message\":\"userName and password required\"}");
        }
        JsonObject account = find(login, request.query("loginType"));
        if (account == null) {
            return Response.json(404, "{\"code\":\"404\",\"message\":\"account not found\"}");
        }
        if (!account.get("password").getAsString().equals(password)) {
            return Response.json(401, "{\"code\":\"49\",\"message\":\"wrong password\"}");
        }
        if (account.get("blocked").getAsBoolean()) {
            return Response.json(403, "{\"code\":\"403\",\"message\":\"account blocked\"}");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        JsonObject res = new JsonObject();
        res.addProperty("code", "0");
        res.addProperty("message", "OK");
        res.addProperty("token", token);
        return Response.json(res.toString());
    }

    private synchronized Response logout(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        return sessions.remove(request.query("sessionToken")) == null ? Response.status(401) : Response.status(200);
    }

    private interface CustomerHandler {
        Response handle(JsonObject account, Request request);
    }

    /** A POST customer call: the session of ?token= or 401. */
    private Handler post(CustomerHandler handler) {
        return request -> {
            if (!request.method.equals("POST")) {
                return Response.status(405);
            }
            synchronized (this) {
                JsonObject account = sessions.get(request.query("token"));
                return account == null ? Response.status(401) : handler.handle(account, request);
            }
        };
    }

    private Response profile(JsonObject account, Request request) {
        JsonObject res = new JsonObject();
        res.addProperty("code", "0");
        for (String field : new String[] {"authLevel", "cyvarixId", "paymentType", "personalId", "email", "phone"}) {
            res.add(field, account.get(field));
        }
        res.add("mainAddress", account.get("mainAddress").deepCopy());
        return Response.json(res.toString());
    }

    /** Takes the editable data; the customer type, auth level and ids stay the server's. */
    private Response updateProfile(JsonObject account, Request request) {
        JsonObject body = request.json().getAsJsonObject();
        JsonObject sent = body.has("mainAddress") ? body.getAsJsonObject("mainAddress") : new JsonObject();
        JsonObject address = account.getAsJsonObject("mainAddress");
        for (String field : new String[] {"street", "houseNo", "flatNo", "city", "postalCode", "countryCode"}) {
            if (!sent.has(field) || sent.get(field).isJsonNull() || sent.get(field).getAsString().trim().isEmpty()) {
                if (!field.equals("flatNo")) {
                    return Response.json("{\"code\":\"-1\",\"message\":\"" + field + " required\"}");
                }
            }
        }
        boolean verified = "P3".equals(account.get("authLevel").getAsString());
        boolean business = "business".equals(address.get("customerType").getAsString());
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            String name = field.getKey();
            boolean locked = name.equals("customerType")
                    || (verified && (name.equals("firstName") || name.equals("lastName")))
                    || (business && (name.equals("countryCode") || (verified && (name.equals("companyName") || name.equals("tin")))));
            if (!locked && !field.getValue().isJsonNull()) {
                address.add(name, field.getValue());
            }
        }
        if (body.has("phone") && !body.get("phone").isJsonNull()) {
            account.add("phone", body.get("phone"));
        }
        return Response.json("{\"code\":\"0\"}");
    }

    private Response agreements(JsonObject account, Request request) {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, JsonElement> agreement : account.getAsJsonObject("agreements").entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("agreementId", agreement.getKey());
            item.add("agreementStatus", agreement.getValue());
            list.append(list.length() == 0 ? "" : ",").append(item);
        }
        return Response.json("{\"code\":\"0\",\"userAgreement\":[" + list + "]}");
    }

    private Response updateAgreements(JsonObject account, Request request) {
        JsonObject agreements = account.getAsJsonObject("agreements");
        for (JsonElement element : request.json().getAsJsonObject().getAsJsonArray("userAgreement")) {
            JsonObject item = element.getAsJsonObject();
            agreements.addProperty(item.get("agreementId").getAsString(), item.get("agreementStatus").getAsBoolean());
        }
        return Response.json("{\"code\":\"0\"}");
    }

    private synchronized Response trustedSender(Request request) {
        if (!request.method.equals("GET")) {
            return Response.status(405);
        }
        if (!sessions.containsKey(request.header("token"))) {
            return Response.status(401);
        }
        JsonObject account = find(String.valueOf(request.query("mailboxId")), "CYVARIX_ID");
        boolean trusted = account != null && account.get("trustedSender").getAsBoolean();
        return Response.json("{\"isTrustedSender\":" + trusted + "}");
    }

    private synchronized Response loggedId(Request request) {
        String device = request.var("token");
        if (request.method.equals("POST")) {
            JsonElement id = request.json().getAsJsonObject().get("cyvarix_id");
            if (id == null || id.isJsonNull()) {
                return Response.json(400, "{\"message\":\"cyvarix_id required\"}");
            }
            loggedIds.put(device, id.getAsString());
            return Response.json("{\"cyvarix_id\":\"" + id.getAsString() + "\"}");
        } else if (request.method.equals("DELETE")) {
            return loggedIds.remove(device) == null ? Response.status(404) : Response.status(200);
        }
        return Response.status(405);
    }

    /** GET: the form; POST (email, password, firstName, lastName): a new account, then the success page. */
    private synchronized Response register(Request request) {
        if (request.method.equals("GET")) {
            return Response.html(page("Rejestracja", form("register", "",
                    field("email", "E-mail", "email") + field("password", "Hasło", "password")
                            + field("firstName", "Imię", "text") + field("lastName", "Nazwisko", "text"))));
        }
        Map<String, String> form = request.form();
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        String error = null;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error = "Podaj poprawny adres e-mail.";
        } else if (find(email, "EMAIL") != null) {
            error = "Konto z tym adresem już istnieje.";
        } else if (password.length() < 8) {
            error = "Hasło musi mieć co najmniej 8 znaków.";
        }
        if (error != null) {
            return Response.html(page("Rejestracja", form("register", error,
                    field("email", "E-mail", "email") + field("password", "Hasło", "password")
                            + field("firstName", "Imię", "text") + field("lastName", "Nazwisko", "text"))));
        }
        JsonObject account = JsonParser.parseString(server.readData("account.json")).getAsJsonObject()
                .getAsJsonArray("accounts").get(0).getAsJsonObject();
        account.addProperty("email", email);
        account.addProperty("cyvarixId", email.substring(0, email.indexOf('@')).replaceAll("[^a-zA-Z0-9]", "") + (accounts.size() + 1));
        account.addProperty("password", password);
        account.addProperty("authLevel", "P1");
        account.addProperty("personalId", "");
        account.addProperty("phone", "");
        account.addProperty("trustedSender", false);
        JsonObject address = new JsonObject();
        address.addProperty("firstName", form.getOrDefault("firstName", ""));
        address.addProperty("lastName", form.getOrDefault("lastName", ""));
        for (String field : new String[] {"street", "houseNo", "flatNo", "city", "postalCode", "companyName", "tin"}) {
            address.addProperty(field, "");
        }
        address.addProperty("countryCode", "PL");
        address.addProperty("customerType", "individual");
        account.add("mainAddress", address);
        account.add("agreements", new JsonObject());
        accounts.add(account);
        return Response.status(303).header("Location", "https://" + HOST + WEB + "register/success");
    }

    /** GET: the form; POST (email): a reminder for a known account, then the success page. */
    private synchronized Response remindPassword(Request request) {
        String fields = field("email", "E-mail", "email");
        if (request.method.equals("GET")) {
            return Response.html(page("Przypomnienie hasła", form("remindPassword", "", fields)));
        }
        String email = request.form().getOrDefault("email", "").trim();
        if (find(email, "EMAIL") == null) {
            return Response.html(page("Przypomnienie hasła", form("remindPassword", "Nie znaleziono konta z tym adresem.", fields)));
        }
        reminders.add(email);
        return Response.status(303).header("Location", "https://" + HOST + WEB + "remindPassword/success");
    }

    private Response success(Request request) {
        return Response.html(page("Gotowe", "<p>Gotowe.</p>"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"pl\"><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String form(String action, String error, String fields) {
        return (error.isEmpty() ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + WEB + action + "\">" + fields
                + "<button type=\"submit\">Wyślij</button></form>";
    }

    private static String field(String name, String label, String type) {
        return "<p><label>" + label + " <input name=\"" + name + "\" type=\"" + type + "\"></label></p>";
    }
}
