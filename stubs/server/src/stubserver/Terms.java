/*
 * Stand-in for the terms backend on mobile.api-host.example: the terms-version document that
 * the dashboard fetches on every start (ApiConst.TERMS_VERSION_URL, read into TermsVersion) and
 * the terms page that document links to. Seeded from data/terms.properties and
 * data/regulamin.html; tests change the served version with setVersion.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.Properties;

public class Terms {

    public static final String HOST = "mobile.api-host.example";
    public static final String VERSION_PATH = "/docs/regulamin.json";

    private final StubServer server;
    private volatile long version;
    private volatile String link;

    Terms(StubServer server) {
        this.server = server;
        reset();
        server.route(HOST, VERSION_PATH, this::versionDocument);
        URI page = URI.create(link);
        server.route(page.getHost(), page.getPath(), server.file("regulamin.html", "text/html; charset=utf-8"));
    }

    /** The served "version": the terms' timestamp in seconds. */
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /** The served "link": the terms page's URL. */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /** Back to the values in data/terms.properties. */
    public void reset() {
        Properties seed = new Properties();
        try {
            seed.load(new StringReader(server.readData("terms.properties")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        version = Long.parseLong(seed.getProperty("version").trim());
        link = seed.getProperty("link").trim();
    }

    private Response versionDocument(Request request) {
        if (!request.method.equals("GET")) {
            return Response.status(405);
        }
        JsonObject doc = new JsonObject();
        doc.addProperty("version", version);
        doc.addProperty("link", link);
        return Response.json(doc.toString());
    }
}
