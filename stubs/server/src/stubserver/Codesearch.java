/*
 * Stand-in for the postcode search API on mobile.postcodes.example (CodesearchMetaData.API_URL,
 * https, /kody/api/1/): completeName (cities whose name starts with partialName) and searchCode
 * (the codes of a city, picked by cityID or cityName, narrowed by streetName and number) over
 * data/codesearch.json. Every request must carry sign = md5("/kody/api/1/" + query up to
 * "&sign=" + salt), the salt being the one in the data file (CodesearchMetaData.SALT); a
 * missing or wrong signature gets 403.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Codesearch {

    public static final String HOST = "mobile.postcodes.example";
    public static final String PATH = "/kody/api/1/";
    private static final Locale PL = new Locale("pl", "PL");

    private final String salt;
    private final List<JsonObject> cities = new ArrayList<>();
    private final List<JsonObject> codes = new ArrayList<>();

    Codesearch(StubServer server) {
        JsonObject data = JsonParser.parseString(server.readData("codesearch.json")).getAsJsonObject();
        salt = data.get("salt").getAsString();
        for (JsonElement city : data.getAsJsonArray("cities")) {
            cities.add(city.getAsJsonObject());
        }
        for (JsonElement code : data.getAsJsonArray("codes")) {
            codes.add(code.getAsJsonObject());
        }
        server.route(HOST, PATH + "completeName", this::completeName);
        server.route(HOST, PATH + "searchCode", this::searchCode);
    }

    private Response completeName(Request request) {
        if (!signed(request)) {
            return Response.json(403, "{\"error\":\"bad signature\"}");
        }
        String partial = lower(request.query("partialName"));
        if (partial.isEmpty() || !"city".equals(request.query("type"))) {
            return Response.json(400, "{\"error\":\"partialName and type=city required\"}");
        }
        JsonArray names = new JsonArray();
        for (JsonObject city : cities) {
            if (lower(city.get("miasto").getAsString()).startsWith(partial) && names.size() < 10) {
                names.add(city);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("names", names);
        return Response.json(reply.toString());
    }

    private Response searchCode(Request request) {
        if (!signed(request)) {
            return Response.json(403, "{\"error\":\"bad signature\"}");
        }
        String cityId = request.query("cityID");
        String cityName = lower(request.query("cityName"));
        String street = lower(request.query("streetName"));
        Integer number = leadingNumber(request.query("number"));
        JsonArray found = new JsonArray();
        for (JsonObject city : cities) {
            boolean cityMatches = cityId != null
                    ? cityId.equals(city.get("id").getAsString())
                    : lower(city.get("miasto").getAsString()).equals(cityName);
            if (!cityMatches) {
                continue;
            }
            for (JsonObject code : codes) {
                if (code.get("city").getAsInt() != city.get("id").getAsInt()
                        || !lower(code.get("ulica").getAsString()).contains(street)
                        || !numberMatches(code, number)) {
                    continue;
                }
                JsonObject row = new JsonObject();
                row.addProperty("kod", code.get("kod").getAsString());
                row.addProperty("ulica", code.get("ulica").getAsString());
                row.addProperty("wojewodztwo", city.get("wojewodztwo").getAsString());
                row.addProperty("gmina", city.get("gmina").getAsString());
                row.addProperty("miejscowosc", city.get("miasto").getAsString());
                row.addProperty("numer_od", code.get("od").getAsString());
                row.addProperty("numer_do", code.get("do").getAsString());
                row.addProperty("strona", code.get("strona").getAsInt());
                found.add(row);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("codes", found);
        return Response.json(reply.toString());
    }

    /**
     * Whether a house number lies in a code's range: no number or no range matches all; equal
     * bounds match that number only; "DK" as the upper bound leaves the range open; side 1 takes
     * odd numbers only, 2 even only, 0 both.
     */
    static boolean numberMatches(JsonObject code, Integer number) {
        String from = code.get("od").getAsString();
        String to = code.get("do").getAsString();
        if (number == null || (from.isEmpty() && to.isEmpty())) {
            return true;
        }
        int low = leadingNumber(from);
        if (from.equals(to)) {
            return number == low;
        }
        if (number < low || (!to.equals("DK") && number > leadingNumber(to))) {
            return false;
        }
        int side = code.get("strona").getAsInt();
        return side == 0 || (side == 1) == (number % 2 == 1);
    }

    /** The digits a house number starts with ("12a" gives 12), or null when it has none. */
    private static Integer leadingNumber(String s) {
        int end = 0;
        while (s != null && end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end == 0 ? null : Integer.valueOf(s.substring(0, end));
    }

    private boolean signed(Request request) {
        String query = request.rawQuery;
        int at = query == null ? -1 : query.lastIndexOf("&sign=");
        if (at < 0) {
            return false;
        }
        String endpoint = request.path.substring(PATH.length());
        return md5(PATH + endpoint + "?" + query.substring(0, at) + salt).equals(query.substring(at + 6));
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(PL);
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
