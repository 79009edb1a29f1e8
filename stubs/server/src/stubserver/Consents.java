/*
 * Stand-in for the consents backend on mobile.service.example: POST /api/consents/{token}/ with
 * a JSON array of {"agreement_id": ..., "status": true|false} (ConsentsRequest; {token} is the
 * device UUID, empty when the app has none). It keeps, per token, each agreement's latest status
 * and how many posts arrived; tests read them with get, posts and waitForPost.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Consents {

    public static final String HOST = "mobile.service.example";

    private final Map<String, Map<String, Boolean>> byToken = new LinkedHashMap<>();
    private final Map<String, Integer> postCounts = new LinkedHashMap<>();

    Consents(StubServer server) {
        server.route(HOST, "/api/consents/{token}/", this::post);
    }

    /** The latest status of each agreement posted for this token (empty when none arrived). */
    public synchronized Map<String, Boolean> get(String token) {
        Map<String, Boolean> consents = byToken.get(token);
        return consents == null ? new LinkedHashMap<>() : new LinkedHashMap<>(consents);
    }

    /** How many posts arrived for this token. */
    public synchronized int posts(String token) {
        return postCounts.getOrDefault(token, 0);
    }

    /** The tokens that posted so far. */
    public synchronized Set<String> tokens() {
        return new TreeSet<>(byToken.keySet());
    }

    /** Waits until this token has posted more than `already` times; false on timeout. */
    public synchronized boolean waitForPost(String token, int already, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (posts(token) <= already) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    public synchronized void reset() {
        byToken.clear();
        postCounts.clear();
    }

    private Response post(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        JsonElement body = request.json();
        if (!body.isJsonArray()) {
            return Response.json(400, "{\"message\":\"expected a JSON array of consents\"}");
        }
        Map<String, Boolean> received = new LinkedHashMap<>();
        for (JsonElement element : body.getAsJsonArray()) {
            JsonObject consent = element.getAsJsonObject();
            JsonElement id = first(consent, "agreement_id", "agreementId");
            JsonElement status = first(consent, "status", "agreementStatus");
            if (id == null || status == null) {
                return Response.json(400, "{\"message\":\"consent without agreement_id or status\"}");
            }
            received.put(id.getAsString(), status.getAsBoolean());
        }
        String token = request.var("token");
        synchronized (this) {
            byToken.computeIfAbsent(token, t -> new LinkedHashMap<>()).putAll(received);
            postCounts.merge(token, 1, Integer::sum);
            notifyAll();
        }
        return Response.json("{}");
    }

    private static JsonElement first(JsonObject object, String... names) {
        for (String name : names) {
            if (object.has(name) && !object.get(name).isJsonNull()) {
                return object.get(name);
            }
        }
        return null;
    }
}
