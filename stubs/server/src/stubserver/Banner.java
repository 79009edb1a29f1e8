/*
 * Stand-in for the banner documents on mobile.parcel-app.example that the tracking screen shows
 * (GetBannerRequest): the banner list /docs/banner.json, its image and the page it links to, from
 * data/banner.json, banner.png and banner.html.
 */
package stubserver;

public class Banner {

    public static final String HOST = "mobile.parcel-app.example";

    Banner(StubServer server) {
        server.route(HOST, "/docs/banner.json", server.file("banner.json", "application/json; charset=utf-8"));
        server.route(HOST, "/docs/banner.png", server.file("banner.png", "image/png"));
        server.route(HOST, "/docs/banner.html", server.file("banner.html", "text/html; charset=utf-8"));
    }
}
