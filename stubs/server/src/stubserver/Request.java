/*
 * Part of the stand-in server (stubs/server) that replaces the app's backends in test and start
 * runs: one incoming request as a Handler sees it.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {

    /** "GET", "POST", ... */
    public final String method;
    /** Host header without the port, lower case. */
    public final String host;
    /** The port the request came in on (80, 443, ...). */
    public final int port;
    /** The decoded path, e.g. "/api/consents/abc/". */
    public final String path;
    /** The query string as sent, or null. */
    public final String rawQuery;
    /** Decoded query parameters; the first value wins when a name repeats. */
    public final Map<String, String> query;
    /** Values of the route's {name} segments. */
    public final Map<String, String> vars;
    /** Request headers (names case-insensitive). */
    public final Headers headers;
    public final byte[] body;

    Request(String method, String host, int port, String path, String rawQuery,
            Map<String, String> vars, Headers headers, byte[] body) {
        this.method = method;
        this.host = host;
        this.port = port;
        this.path = path;
        this.rawQuery = rawQuery;
        this.query = Collections.unmodifiableMap(parseForm(rawQuery));
        this.vars = Collections.unmodifiableMap(vars);
        this.headers = headers;
        this.body = body;
    }

    public String query(String name) {
        return query.get(name);
    }

    public String var(String name) {
        return vars.get(name);
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    /** The body as UTF-8 text. */
    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body parsed as JSON (Gson, lenient). */
    public JsonElement json() {
        return JsonParser.parseString(text());
    }

    /** The body parsed as application/x-www-form-urlencoded. */
    public Map<String, String> form() {
        return parseForm(text());
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
