/*
 * Stand-in for the registered-stamps endpoint on www.mail-service.example:
 * POST /scmobile/order/clientRegisteredStamps?token=&maxSearchResults=[&lastRNumber=]
 * (NeoStampsTrackingProcessor). It pages the account's stamps from data/stamps.json: at most
 * maxSearchResults stamps after the one numbered lastRNumber, with "more" telling whether others
 * follow. The token is a session of the sign-in stand-in (Account), whose account's stamps are
 * listed (by Cyvarix ID); any other token gets 401.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Stamps {

    public static final String HOST = "www.mail-service.example";
    public static final String PATH = "/scmobile/order/clientRegisteredStamps";

    private final StubServer server;
    private JsonObject stamps;

    Stamps(StubServer server) {
        this.server = server;
        reset();
        server.route(HOST, PATH, this::list);
    }

    public synchronized void reset() {
        stamps = JsonParser.parseString(server.readData("stamps.json")).getAsJsonObject();
    }

    /** The stamps of an account; tests may add to it. */
    public synchronized JsonArray of(String user) {
        if (!stamps.has(user)) {
            stamps.add(user, new JsonArray());
        }
        return stamps.getAsJsonArray(user);
    }

    private synchronized Response list(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        String user = server.account.user(request.query("token"));
        if (user == null) {
            return Response.status(401);
        }
        JsonArray all = of(user);
        int max = Integer.parseInt(request.query("maxSearchResults"));
        String last = request.query("lastRNumber");
        int from = 0;
        if (last != null) {
            while (from < all.size() && !all.get(from).getAsJsonObject().get("rNumber").getAsString().equals(last)) {
                from++;
            }
            from++;
        }
        JsonArray page = new JsonArray();
        for (int i = from; i < all.size() && page.size() < max; i++) {
            page.add(all.get(i));
        }
        JsonObject items = new JsonObject();
        items.addProperty("more", from + page.size() < all.size());
        items.add("clientRegisteredStamps", page);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "0");
        answer.addProperty("message", "OK");
        answer.add("items", items);
        return Response.json(answer.toString());
    }
}
