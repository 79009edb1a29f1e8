/*
 * Gathers the constants that RestComunicationServiceHelper uses to build requests: endpoint URLs,
 * query-parameter prefixes, JSON key names, repository type names and the numeric action codes. It
 * also holds the language codes appended after the locale prefix. Query URLs are formed as
 * endpoint + "?" + prefix + value.
 */
package pl.dalmevia.mobile.neokartka.service;

public interface RestComunicationServiceHelperContract {

    /**
     * The endpoint URLs below spell out this base in full instead of building on it, so changing
     * the base alone does not move them.
     */
    String BASE_API_URL = "https://cards.example/do/api/";
    String GET_CATEGORY_API_URL = "https://cards.example/do/api/category/read";
    String GET_ITEM_API_URL = "https://cards.example/do/api/item/read";
    /**
     * Each prefix already ends in "=", so the value is concatenated directly, as in "locale=" +
     * "PL".
     */
    String ADD_CATEGORY_BASE = "category=";
    String ADD_LOCALE_BASE = "locale=";
    String ADD_SYMBOL_BASE = "symbol=";
    String ADD_HASH_BASE = "hash=";
    String ADD_ORDER_BASE = "order=";
    String ADD_TYPE_BASE = "type=";
    String GET_STATUS_API_URL = "https://cards.example/do/api/status/read";
    String GET_ORDER_API_URI = "https://cards.example/do/api/order/read";
    String POST_ORDER_API_URI = "https://cards.example/do/api/order/create";
    String GET_REPOSITORY_API_URL = "https://cards.example/do/api/repository/read";
    String GET_CONTENTS_API_URL = "https://cards.example/do/api/contents/test";
    String GET_ORDER_API_URI_CREATE = "https://cards.example/do/api/order/create";
    String GET_CREATE_IMAGE = "https://cards.example/do/api/image/create";
    String NEO_CONTEST = "https://mobile.post.example" + "/docs/contest/contest_check.json";
    String NEO_VERSION = "http://stamps.example/docs/version/version_check.json";
    // Jsony
    String JSON_ITEMS_MAIN = "items";
    String JSON_CATEGORIES_MAIN = "categories";
    String JSON_IMAGES_MAIN = "images";
    String JSON_REPOSITORY_PAYMENT_MAIN = "repositories";
    String JSON_ERROR = "errors";
    // Typy repozytorium
    String REPOSITORY_TYPE_DELIVERY_STATUS = "deliveryStatus";
    String REPOSITORY_TYPE_ORDER_STATUS = "orderStatus";
    String REPOSITORY_TYPE_PAYMENT = "payment";
    String REPOSITORY_TYPE_PAYMENT_STATUS = "paymentStatus";
    String REPOSITORY_TYPE_PROMOTION = "promotion";
    String REPOSITORY_TYPE_CONTENTS_ELEMENT = "contentsElement";
    // Kody czynności
    int EXTRA_ACTUALIZATION = 0;
    int EXTRA_GET_CATEGORY = 1;
    int EXTRA_GET_ITEM = 2;
    int EXTRA_POST_ORDER = 3;
    int EXTRA_POST_IMAGE = 4;
    int EXTRA_GET_REPOSITORY_PAYMENT = 6;
    int EXTRA_GET_STATUS = 7;
    int EXTRA_CONTENTS = 8;
    int EXTRA_NEO_CONTEST = 9;
    int EXTRA_NEO_VERSION = 10;
    int TIMER_START = 111;
    int TIMER_STOP = 112;

    /**
     * Plain string holders; helper commands use only PL.
     */
    class AVAILABLE_LANGUAGES {

        public static final String PL = "PL";
        public static final String EN = "EN";
    }
}
