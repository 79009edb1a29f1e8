/*
 * Stand-in for the Google geocoding web service on maps.googleapis.com,
 * GET /maps/api/geocode/json: with address=... the places of data/geocode.json whose address
 * holds every word of the query (case and Polish diacritics ignored), with latlng=lat,lng the
 * places nearest to that point first. Answers in the service's format: status OK or
 * ZERO_RESULTS, results[] with formatted_address, address_components (locality, country) and
 * geometry.location.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Answers from the places of geocode.json and never reads an API key, whereas the Google service
 * denies requests without one; each result holds just a locality and a fixed country component,
 * with no place_id or types.
 */
public class Geocode {

    public static final String HOST = "maps.googleapis.com";

    private final List<JsonObject> places = new ArrayList<>();

    Geocode(StubServer server) {
        for (JsonElement place : JsonParser.parseString(server.readData("geocode.json")).getAsJsonArray()) {
            places.add(place.getAsJsonObject());
        }
        server.route(HOST, "/maps/api/geocode/json", this::geocode);
    }

    private Response geocode(Request request) {
        List<JsonObject> found = new ArrayList<>();
        String address = request.query("address");
        String latlng = request.query("latlng");
        if (address != null) {
            String[] words = normalize(address).split("[\\s,]+");
            for (JsonObject place : places) {
                String text = normalize(place.get("formatted_address").getAsString());
                boolean all = true;
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all) {
                    found.add(place);
                }
            }
        } else if (latlng != null) {
            String[] point = latlng.split(",");
            double lat = Double.parseDouble(point[0].trim());
            double lng = Double.parseDouble(point[1].trim());
            // Reverse lookup lists every stored place, however far, nearest first by squared
            // degree difference; the real service returns only addresses at that point.
            found.addAll(places);
            found.sort(Comparator.comparingDouble(p -> Math.pow(p.get("lat").getAsDouble() - lat, 2)
                    + Math.pow(p.get("lng").getAsDouble() - lng, 2)));
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("status", "INVALID_REQUEST");
            error.add("results", new JsonArray());
            return Response.json(400, error.toString());
        }
        JsonArray results = new JsonArray();
        for (JsonObject place : found) {
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", place.get("formatted_address").getAsString());
            JsonArray components = new JsonArray();
            components.add(component(place.get("locality").getAsString(), "locality"));
            components.add(component("Polska", "country"));
            result.add("address_components", components);
            JsonObject location = new JsonObject();
            location.addProperty("lat", place.get("lat").getAsDouble());
            location.addProperty("lng", place.get("lng").getAsDouble());
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        reply.add("results", results);
        return Response.json(reply.toString());
    }

    private static JsonObject component(String name, String type) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", name);
        component.addProperty("short_name", name);
        JsonArray types = new JsonArray();
        types.add(type);
        component.add("types", types);
        return component;
    }

    private static String normalize(String s) {
        String lower = s.toLowerCase(Locale.ROOT).replace('ł', 'l');
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
