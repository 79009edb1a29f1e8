/*
 * Part of the stand-in server (stubs/server) that replaces the app's backends in test and start
 * runs: the reply a Handler returns.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Response {

    public final int status;
    /** Content-Type header, or null for none. */
    public final String contentType;
    public final byte[] body;
    /** Extra headers as {name, value} pairs; a name may repeat (Set-Cookie). */
    public final List<String[]> headers = new ArrayList<>();

    public Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
    }

    public static Response json(String json) {
        return json(200, json);
    }

    public static Response json(int status, String json) {
        return new Response(status, "application/json; charset=utf-8", utf8(json));
    }

    /** Serialises the object with Gson. */
    public static Response json(Object value) {
        return json(StubServer.GSON.toJson(value));
    }

    public static Response html(String html) {
        return new Response(200, "text/html; charset=utf-8", utf8(html));
    }

    public static Response text(int status, String text) {
        return new Response(status, "text/plain; charset=utf-8", utf8(text));
    }

    public static Response bytes(String contentType, byte[] body) {
        return new Response(200, contentType, body);
    }

    /** A reply with this status and no body. */
    public static Response status(int status) {
        return new Response(status, null, null);
    }

    public Response header(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
