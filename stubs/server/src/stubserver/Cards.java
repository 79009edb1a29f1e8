/*
 * Stand-in for the postcard catalogue service (www.cardservice.example, its clipart twin on
 * www.post.example) and its image host www.cards.example: the categories, the predefined images,
 * frames ("active cards") and stickers listed by category and kind, and the image files they
 * point to, drawn as plain one-colour placeholders. Seeded from data/cards.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Cards {

    public static final String HOST = "www.cardservice.example";
    public static final String CLIPART_HOST = "www.post.example";
    public static final String IMAGE_HOST = "www.cards.example";

    /** Longest side in px of the mini, large and original image files. */
    private static final Map<String, Integer> SIZES = Map.of("mini", 120, "large", 600, "original", 1200);

    private final StubServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private JsonArray categories;
    private JsonArray images;

    Cards(StubServer server) {
        this.server = server;
        reset();
        server.route(HOST, "/scmobile/category/listCategories", this::listCategories);
        server.route(HOST, "/scmobile/image/listImages", this::listImages);
        server.route(CLIPART_HOST, "/scmobile/image/listImages", this::listImages);
        server.route(IMAGE_HOST, "/cards/{size}/{file}", this::imageFile);
    }

    /** Back to data/cards.json. */
    public void reset() {
        JsonObject seed = JsonParser.parseString(server.readData("cards.json")).getAsJsonObject();
        categories = seed.getAsJsonArray("categories");
        images = seed.getAsJsonArray("images");
    }

    private Response listCategories(Request request) {
        if (!request.method.equals("GET")) {
            return Response.status(405);
        }
        String lang = request.query("locale") == null ? "PL" : request.query("locale");
        JsonArray list = new JsonArray();
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            JsonObject names = category.getAsJsonObject("name");
            JsonObject out = new JsonObject();
            String id = category.get("categoryId").getAsString();
            out.addProperty("categoryId", id);
            out.addProperty("categoryName", (names.has(lang) ? names.get(lang) : names.get("PL")).getAsString());
            out.addProperty("imageCount", count(id));
            out.add("channel", category.get("channel"));
            out.add("partner", category.get("partner"));
            out.add("order", category.get("order"));
            list.add(out);
        }
        JsonObject body = new JsonObject();
        body.add("categories", list);
        return Response.json(body.toString());
    }

    private int count(String categoryId) {
        int count = 0;
        for (JsonElement image : images) {
            JsonElement category = image.getAsJsonObject().get("categoryId");
            if (category != null && !category.isJsonNull() && category.getAsString().equals(categoryId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Images in the asked categories (all when none is asked) of the asked kinds: the flags
     * template, frame and clipart; with no flag set, templates.
     */
    private Response listImages(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        JsonObject query = request.json().getAsJsonObject();
        Set<String> categoryIds = new HashSet<>();
        if (query.has("categoryIds")) {
            for (JsonElement id : query.getAsJsonArray("categoryIds")) {
                if (!id.isJsonNull()) {
                    categoryIds.add(id.getAsString());
                }
            }
        }
        boolean template = flag(query, "template");
        boolean frame = flag(query, "frame");
        boolean clipart = flag(query, "clipart");
        if (!template && !frame && !clipart) {
            template = true;
        }
        JsonArray list = new JsonArray();
        for (JsonElement element : images) {
            JsonObject image = element.getAsJsonObject();
            JsonElement category = image.get("categoryId");
            String kind = image.get("kind").getAsString();
            boolean kindAsked = (template && kind.equals("template")) || (frame && kind.equals("frame"))
                    || (clipart && kind.equals("clipart"));
            boolean inCategory = categoryIds.isEmpty()
                    || (category != null && !category.isJsonNull() && categoryIds.contains(category.getAsString()));
            if (kindAsked && inCategory) {
                String guid = image.get("imageGuid").getAsString();
                JsonObject out = new JsonObject();
                out.addProperty("imageGuid", guid);
                out.add("imageName", image.get("imageName"));
                out.add("price", image.get("price"));
                out.addProperty("miniURL", "cards/mini/" + guid + ".png");
                out.addProperty("largeURL", "cards/large/" + guid + ".png");
                out.addProperty("originalURL", "cards/original/" + guid + ".png");
                out.add("contents", image.get("contents"));
                out.add("imageOrientation", image.get("imageOrientation"));
                list.add(out);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", "0");
        body.add("images", list);
        return Response.json(body.toString());
    }

    private static boolean flag(JsonObject query, String name) {
        return query.has(name) && query.get(name).getAsBoolean();
    }

    /** The placeholder file of an image: its colour, in its orientation, at the asked size. */
    private Response imageFile(Request request) throws IOException {
        String size = request.var("size");
        String file = request.var("file");
        if (!SIZES.containsKey(size) || !file.endsWith(".png")) {
            return Response.status(404);
        }
        String guid = file.substring(0, file.length() - 4);
        JsonObject image = null;
        for (JsonElement element : images) {
            if (element.getAsJsonObject().get("imageGuid").getAsString().equals(guid)) {
                image = element.getAsJsonObject();
            }
        }
        if (image == null) {
            return Response.status(404);
        }
        String key = size + "/" + guid;
        byte[] png = files.get(key);
        if (png == null) {
            int side = SIZES.get(size);
            boolean vertical = image.get("imageOrientation").getAsString().equals("VER");
            int width = vertical ? side * 7 / 10 : side;
            int height = vertical ? side : side * 7 / 10;
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = picture.createGraphics();
            g.setColor(Color.decode(image.get("color").getAsString()));
            g.fillRect(0, 0, width, height);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", out);
            png = out.toByteArray();
            files.put(key, png);
        }
        return Response.bytes("image/png", png);
    }
}
