/*
 * Stand-in for the post-office backend on mobile.parcel-app.example that the maps call:
 * - POST /api/offices/{id}/rating?action=1|2|3&device_id=...  body {"rating":n}: adds (1) or
 *   changes (2) this device's rating of the office, or deletes it (3); answers
 *   {"body":{"action","office_id","average","count"},"opis":"OK"} with the office's new average;
 * - GET /docs/db/{type}.json: the newest map database of a type (173 offices, 324 letter boxes),
 *   {"timestamp","url"};
 * - GET /docs/db/{type}.zip: that database zipped (one entry).
 * Seeded from data/offices.properties (the database files lie beside it).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Offices {

    public static final String HOST = "mobile.parcel-app.example";

    private final StubServer server;
    /** office id -> (device id -> rating) */
    public final Map<Integer, Map<String, Integer>> ratings = new ConcurrentHashMap<>();
    /** database type -> timestamp of the file offered */
    public final Map<Integer, Integer> timestamps = new ConcurrentHashMap<>();
    private final Map<Integer, String> files = new ConcurrentHashMap<>();

    Offices(StubServer server) {
        this.server = server;
        reset();
        server.route(HOST, "/api/offices/{id}/rating", this::rate);
        server.route(HOST, "/docs/db/{file}", this::database);
    }

    /**
     * Ratings live only in this process's memory: each call reloads the seed file and discards
     * every rating posted since, whereas a real backend keeps what its users submit.
     */
    public void reset() {
        Properties seed = new Properties();
        try {
            seed.load(new StringReader(server.readData("offices.properties")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ratings.clear();
        timestamps.clear();
        files.clear();
        for (String key : seed.stringPropertyNames()) {
            String value = seed.getProperty(key).trim();
            if (key.startsWith("ratings.")) {
                Map<String, Integer> byDevice = new ConcurrentHashMap<>();
                for (String pair : value.split(",")) {
                    String[] kv = pair.split("=");
                    byDevice.put(kv[0].trim(), Integer.parseInt(kv[1].trim()));
                }
                ratings.put(Integer.parseInt(key.substring(8)), byDevice);
            } else if (key.endsWith(".file")) {
                files.put(Integer.parseInt(key.substring(0, key.indexOf('.'))), value);
            } else if (key.endsWith(".timestamp")) {
                timestamps.put(Integer.parseInt(key.substring(0, key.indexOf('.'))), Integer.parseInt(value));
            }
        }
    }

    private Response rate(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        int officeId;
        int action;
        try {
            officeId = Integer.parseInt(request.var("id"));
            action = Integer.parseInt(request.query("action"));
        } catch (NumberFormatException e) {
            return Response.text(400, "bad office id or action\n");
        }
        String device = request.query("device_id");
        if (device == null || action < 1 || action > 3) {
            return Response.text(400, "device_id and action 1-3 required\n");
        }
        Map<String, Integer> byDevice = ratings.computeIfAbsent(officeId, id -> new ConcurrentHashMap<>());
        if (action == 3) {
            byDevice.remove(device);
        } else {
            int rating = request.json().getAsJsonObject().get("rating").getAsInt();
            if (rating < 1 || rating > 5) {
                return Response.text(400, "rating 1-5 required\n");
            }
            byDevice.put(device, rating);
        }
        double sum = 0;
        for (int r : byDevice.values()) {
            sum += r;
        }
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        body.addProperty("office_id", officeId);
        body.addProperty("average", byDevice.isEmpty() ? 0 : sum / byDevice.size());
        body.addProperty("count", byDevice.size());
        JsonObject reply = new JsonObject();
        reply.add("body", body);
        reply.addProperty("opis", "OK");
        return Response.json(reply.toString());
    }

    private Response database(Request request) throws IOException {
        if (!request.method.equals("GET") && !request.method.equals("HEAD")) {
            return Response.status(405);
        }
        String name = request.var("file");
        int dot = name.lastIndexOf('.');
        Integer type;
        try {
            type = dot < 0 ? null : Integer.valueOf(name.substring(0, dot));
        } catch (NumberFormatException e) {
            type = null;
        }
        if (type == null || !files.containsKey(type)) {
            return Response.status(404);
        }
        String extension = name.substring(dot + 1);
        if (extension.equals("json")) {
            JsonObject doc = new JsonObject();
            doc.addProperty("timestamp", timestamps.get(type));
            doc.addProperty("url", "https://" + HOST + "/docs/db/" + type + ".zip");
            return Response.json(doc.toString());
        }
        if (extension.equals("zip")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry(files.get(type)));
                out.write(Files.readAllBytes(server.dataFile(files.get(type)).toPath()));
                out.closeEntry();
            }
            return Response.bytes("application/zip", zip.toByteArray());
        }
        return Response.status(404);
    }
}
