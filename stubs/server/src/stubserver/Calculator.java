/*
 * Stand-in for the price calculator server (plain HTTP at com.futuremind.calculator.Globals.HOST,
 * which runs set to 127.0.0.1), priced from data/calculator.json:
 * - port 15002, /mobipost.json.cennik/priceList/ (com.futuremind.calculator):
 *   getFields: POST {"screen":"P"|"D","fieldValues":[{"id","values":[..]}]} -> the form of that
 *     screen as the posted values shape it {code, message, actions[], fields[]};
 *   getPriceList: POST [{"id","values"}] -> {code, message, priceValues[]} computed from the tariff;
 *   getPlaces?postcode=NNNNN -> {"cities":[..]}.
 * - port 15000, the same getFields path for the older form (modules.calculator): POST
 *   [{"id","wartosc":bool}] -> {"dane":[{id,typ,etykieta,dane}]}.
 * Codes: 0 ok, 1 unreadable request, 2 a value is missing, 3 no service carries that weight.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Calculator {

    public static final String HOST = "127.0.0.1:15002";
    public static final String OLD_HOST = "127.0.0.1:15000";
    public static final String PATH = "/mobipost.json.cennik/priceList/";

    // Field ids; the part after the last "()" is the type the app builds.
    static final String TARIFF = "pCennik()1()switch";
    static final String PICKUP = "pOdbior()2()switch";
    static final String SERVICE = "pUsluga()3()select";
    // The foreign tariff's services get their own id, since the app reuses a field's view by its id.
    static final String FOREIGN_SERVICE = "pUslugaZagraniczna()3()select";
    static final String WEIGHT = "pWaga()4()number";
    static final String SIZE = "pGabaryt()5()select";
    static final String COUNTRY = "pKraj()6()select";
    static final String RECEIVER = "pKodOdbiorcy()7()postcode";
    static final String SENDER = "pKodNadawcy()8()postcode";
    static final String INSURANCE = "dUbezpieczenie()4()checkbox";
    static final String DECLARED = "dWartosc()5()number";

    private final JsonObject tariff;

    Calculator(StubServer server) {
        tariff = JsonParser.parseString(server.readData("calculator.json")).getAsJsonObject();
        server.route(HOST, PATH + "getFields", this::getFields);
        server.route(HOST, PATH + "getPriceList", this::getPriceList);
        server.route(HOST, PATH + "getPlaces", this::getPlaces);
        server.route(OLD_HOST, PATH + "getFields", this::getOldFields);
    }

    private Response getFields(Request request) {
        Map<String, JsonArray> values;
        String screen;
        try {
            JsonObject body = request.json().getAsJsonObject();
            screen = body.get("screen").getAsString();
            values = valuesById(body.getAsJsonArray("fieldValues"));
        } catch (RuntimeException e) {
            return Response.json(reply(1, null).toString());
        }
        JsonObject reply = reply(0, null);
        JsonArray fields = reply.getAsJsonArray("fields");
        JsonArray actions = reply.getAsJsonArray("actions");
        boolean domestic = !"Z".equals(first(values, TARIFF));
        String serviceId = domestic ? SERVICE : FOREIGN_SERVICE;
        if (screen.equals("P")) {
            fields.add(field("pNaglowek()0()label", "label", "Przesyłka"));
            fields.add(select(TARIFF, "switch", "Rodzaj cennika", values("K", "Krajowy", "Z", "Zagraniczny")));
            fields.add(select(PICKUP, "switch", "Nadanie", values("K", "W placówce", "D", "Odbiór przez kuriera")));
            JsonArray services = new JsonArray();
            double maxKg = 0;
            for (JsonElement e : tariff.getAsJsonArray("services")) {
                JsonObject service = e.getAsJsonObject();
                if (service.get("domestic").getAsBoolean() == domestic) {
                    services.add(value(service.get("value").getAsString(), service.get("label").getAsString()));
                    if (first(values, serviceId) == null || first(values, serviceId).equals(service.get("value").getAsString())) {
                        maxKg = Math.max(maxKg, heaviest(service));
                    }
                }
            }
            fields.add(select(serviceId, "select", "Usługa", services));
            JsonObject weight = field(WEIGHT, "number", "Waga");
            weight.addProperty("units", "kg");
            weight.addProperty("fraction", true);
            weight.addProperty("max", (int) maxKg);
            weight.addProperty("required", true);
            fields.add(weight);
            if (domestic) {
                fields.add(select(SIZE, "select", "Gabaryt", tariff.getAsJsonArray("sizes")));
                fields.add(field(RECEIVER, "postcode", "Kod pocztowy odbiorcy"));
            } else {
                fields.add(select(COUNTRY, "select", "Kraj przeznaczenia", tariff.getAsJsonArray("countries")));
            }
            if ("D".equals(first(values, PICKUP))) {
                fields.add(field(SENDER, "postcode", "Kod pocztowy nadawcy"));
            }
            actions.add(action("options", "D"));
            actions.add(action("submit", "P"));
        } else if (screen.equals("D")) {
            fields.add(field("dNaglowek()0()label", "label", "Usługi dodatkowe"));
            for (JsonElement e : tariff.getAsJsonArray("options")) {
                JsonObject option = e.getAsJsonObject();
                fields.add(field(option.get("id").getAsString(), "checkbox", option.get("label").getAsString()));
            }
            if (values.containsKey(INSURANCE)) {
                JsonObject declared = field(DECLARED, "number", "Deklarowana wartość");
                declared.addProperty("units", "zł");
                declared.addProperty("fraction", true);
                declared.addProperty("max", 50000);
                fields.add(declared);
            }
            actions.add(action("back", "P"));
            actions.add(action("submit", "D"));
        } else {
            return Response.json(reply(1, null).toString());
        }
        return Response.json(reply.toString());
    }

    private Response getPriceList(Request request) {
        Map<String, JsonArray> values;
        try {
            values = valuesById(request.json().getAsJsonArray());
        } catch (RuntimeException e) {
            return Response.json(reply(1, null).toString());
        }
        boolean domestic = !"Z".equals(first(values, TARIFF));
        double weight = number(first(values, WEIGHT));
        if (weight <= 0) {
            return Response.json(reply(2, "Podaj wagę przesyłki.").toString());
        }
        double factor = 1;
        String destination = null;
        if (domestic) {
            JsonArray receiver = values.get(RECEIVER);
            if (receiver != null && receiver.size() > 1) {
                destination = receiver.get(1).getAsString();
            }
        } else {
            JsonObject country = find(tariff.getAsJsonArray("countries"), "value", first(values, COUNTRY));
            if (country == null) {
                return Response.json(reply(2, "Wybierz kraj przeznaczenia.").toString());
            }
            factor = country.get("factor").getAsDouble();
            destination = country.get("label").getAsString();
        }

        // Extra services: pickup from home and the options ticked on screen D.
        double extra = 0;
        StringBuilder details = new StringBuilder();
        if ("D".equals(first(values, PICKUP))) {
            if (values.get(SENDER) == null) {
                return Response.json(reply(2, "Podaj kod pocztowy nadawcy.").toString());
            }
            JsonObject pickup = tariff.getAsJsonObject("pickup");
            extra += addDetail(details, pickup.get("label").getAsString(), pickup.get("price").getAsDouble());
        }
        for (JsonElement e : tariff.getAsJsonArray("options")) {
            JsonObject option = e.getAsJsonObject();
            String id = option.get("id").getAsString();
            if (!"true".equals(first(values, id))) {
                continue;
            }
            double price;
            if (option.has("pricePer1000")) {
                double declared = number(first(values, DECLARED));
                if (declared <= 0) {
                    return Response.json(reply(2, "Podaj deklarowaną wartość przesyłki.").toString());
                }
                price = Math.ceil(declared / 1000) * option.get("pricePer1000").getAsDouble();
            } else {
                price = option.get("price").getAsDouble();
            }
            extra += addDetail(details, option.get("label").getAsString(), price);
        }

        String size = first(values, SIZE) == null ? "A" : first(values, SIZE);
        JsonObject reply = reply(0, null);
        JsonArray prices = new JsonArray();
        double heaviest = 0;
        for (JsonElement e : tariff.getAsJsonArray("services")) {
            JsonObject service = e.getAsJsonObject();
            String chosen = first(values, domestic ? SERVICE : FOREIGN_SERVICE);
            if (service.get("domestic").getAsBoolean() != domestic
                    || (chosen != null && !chosen.equals(service.get("value").getAsString()))) {
                continue;
            }
            heaviest = Math.max(heaviest, heaviest(service));
            for (JsonElement b : service.getAsJsonArray("bands")) {
                JsonObject band = b.getAsJsonObject();
                if (weight <= band.get("maxKg").getAsDouble()) {
                    JsonObject price = new JsonObject();
                    price.addProperty("priceName", service.get("label").getAsString());
                    price.addProperty("grossPrice", round(band.get(size).getAsDouble() * factor));
                    price.addProperty("notes", service.get("notes").getAsString()
                            + (destination == null ? "" : ". Doręczenie: " + destination));
                    if (extra > 0) {
                        price.addProperty("grossPriceOfAdditionalServices", round(extra));
                        price.addProperty("detailsOfAdditionalServices", details.toString());
                    }
                    prices.add(price);
                    break;
                }
            }
        }
        if (prices.size() == 0) {
            return Response.json(reply(3, String.format(Locale.ROOT,
                    "Przesyłka jest za ciężka: największa dopuszczalna waga to %.0f kg.", heaviest)).toString());
        }
        reply.add("priceValues", prices);
        return Response.json(reply.toString());
    }

    private Response getPlaces(Request request) {
        String postcode = request.query("postcode") == null ? "" : request.query("postcode").replace("-", "");
        JsonObject reply = new JsonObject();
        JsonElement cities = tariff.getAsJsonObject("places").get(postcode);
        reply.add("cities", cities == null ? new JsonArray() : cities);
        return Response.json(reply.toString());
    }

    /** The older form: a fieldset of services, the weight, the options; insurance adds a value field. */
    private Response getOldFields(Request request) {
        Map<String, Boolean> checked = new HashMap<>();
        for (JsonElement e : request.json().getAsJsonArray()) {
            checked.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().get("wartosc").getAsBoolean());
        }
        JsonArray services = new JsonArray();
        for (JsonElement e : tariff.getAsJsonArray("services")) {
            services.add(old(e.getAsJsonObject().get("value").getAsString(), "option", e.getAsJsonObject().get("label").getAsString(), null));
        }
        JsonArray shipment = new JsonArray();
        shipment.add(old("usluga", "select", "Usługa", services));
        shipment.add(old("waga", "text", "Waga (kg)", null));
        JsonArray extras = new JsonArray();
        for (JsonElement e : tariff.getAsJsonArray("options")) {
            JsonObject option = e.getAsJsonObject();
            extras.add(old(option.get("id").getAsString(), "checkbox", option.get("label").getAsString(), null));
        }
        if (Boolean.TRUE.equals(checked.get(INSURANCE))) {
            extras.add(old(DECLARED, "text", "Deklarowana wartość (zł)", null));
        }
        JsonArray dane = new JsonArray();
        dane.add(old("przesylka", "fieldset", "Przesyłka", shipment));
        dane.add(old("uslugi", "fieldset", "Usługi dodatkowe", extras));
        JsonObject reply = new JsonObject();
        reply.add("dane", dane);
        return Response.json(reply.toString());
    }

    private static JsonObject old(String id, String type, String label, JsonArray children) {
        JsonObject field = new JsonObject();
        field.addProperty("id", id);
        field.addProperty("typ", type);
        field.addProperty("etykieta", label);
        if (children != null) {
            field.add("dane", children);
        }
        return field;
    }

    private static Map<String, JsonArray> valuesById(JsonArray fieldValues) {
        Map<String, JsonArray> values = new HashMap<>();
        for (JsonElement e : fieldValues) {
            JsonObject field = e.getAsJsonObject();
            values.put(field.get("id").getAsString(), field.getAsJsonArray("values"));
        }
        return values;
    }

    private static String first(Map<String, JsonArray> values, String id) {
        JsonArray list = values.get(id);
        return list == null || list.size() == 0 ? null : list.get(0).getAsString();
    }

    private static double number(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.replace(",", "."));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double heaviest(JsonObject service) {
        JsonArray bands = service.getAsJsonArray("bands");
        return bands.get(bands.size() - 1).getAsJsonObject().get("maxKg").getAsDouble();
    }

    private static double addDetail(StringBuilder details, String label, double price) {
        details.append(details.length() == 0 ? "" : ", ")
                .append(String.format(new Locale("pl", "PL"), "%s %.2f zł", label, price));
        return price;
    }

    private static double round(double price) {
        return Math.round(price * 100) / 100.0;
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject reply(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        reply.add("actions", new JsonArray());
        reply.add("fields", new JsonArray());
        return reply;
    }

    private static JsonObject field(String id, String type, String label) {
        JsonObject field = new JsonObject();
        field.addProperty("id", id);
        field.addProperty("type", type);
        field.addProperty("label", label);
        return field;
    }

    private static JsonObject select(String id, String type, String label, JsonArray values) {
        JsonObject field = field(id, type, label);
        field.add("values", values);
        return field;
    }

    private static JsonArray values(String... pairs) {
        JsonArray values = new JsonArray();
        for (int i = 0; i < pairs.length; i += 2) {
            values.add(value(pairs[i], pairs[i + 1]));
        }
        return values;
    }

    private static JsonObject value(String value, String label) {
        JsonObject v = new JsonObject();
        v.addProperty("value", value);
        v.addProperty("label", label);
        return v;
    }

    private static JsonObject action(String type, String screen) {
        JsonObject action = new JsonObject();
        action.addProperty("type", type);
        action.addProperty("screen", screen);
        return action;
    }
}
