/*
 * Collects the remote API's relative endpoint paths, query parameter names and two absolute URLs,
 * extending a shared constants class, plus enums that carry locale codes and action verbs. Paths
 * start with the API_PREFIX segment; the %s paths are completed with String.format, and query
 * parameters are appended as template pieces built by createParamEndpoint.
 */
package pl.dalmevia.mobile.neokartka.rest;

public class ApiConst extends pl.cyvarix.common.ApiConst {

    public static final String BASE_API_URL = "https://www.api-host.example/";
    public static final String API_PREFIX = "scmobile";

    public static final String STATUS_ENDPOINT = API_PREFIX + "/order/status/";
    public static final String ITEM_ENDPOINT = API_PREFIX + "/image/listImages";
    public static final String CATEGORY_ENDPOINT = API_PREFIX + "/category/listCategories";
    /**
     * %s is filled by String.format, and the trailing "?" opens the query string to which
     * createParamEndpoint pieces are appended.
     */
    public static final String IMAGE_ENDPOINT = API_PREFIX + "/image/%s?";
    public static final String PREORDER_ENDPOINT = API_PREFIX + "/order/preorder/%s?";
    public static final String ORDER_ENDPOINT = API_PREFIX + "/order/%s?";

    public static final String LANG_CODE_PARAM = "langCode";
    public static final String LOCALE_PARAM = "locale";
    public static final String TYPE_PARAM = "type";
    public static final String KEY_PARAM = "key";
    public static final String HASH_PARAM = "hash";
    public static final String CONTENTS_PARAM = "contents";
    public static final String SYMBOL_PARAM = "symbol";
    public static final String IS_CLIPART_PARAM = "clipart";
    public static final String ELEMENT_PARAM = "element";
    public static final String MD5_PARAM = "md5";
    public static final String ORDER_PARAM = "order";
    public static final String CATEGORY_PARAM = "category";

    public static final String TERMS_VERSION_URL = "https://mobile.api-host.example".concat("/docs/regulamin.json");
    public static final String HOLIDAYS_URL = "https://mobile.api-host.example".concat("/api/calendar/non_working_days_of_year/");

    /**
     * Builds one query parameter whose value is a URI template variable of the same name, e.g.
     * "langCode" gives "langCode={langCode}&"; the trailing & lets pieces be concatenated and
     * leaves one & after the last.
     */
    public static String createParamEndpoint(String param) {
        return String.format("%s={%s}&", param, param);
    }

    public enum LOCALE {
        PL("PL"),
        EN("EN");

        private String localeCode;

        LOCALE(String code) {
            localeCode = code;
        }

        /**
         * Returns the upper-case code the constant was built with, e.g. PL gives "PL".
         */
        public String getLocaleCode() {
            return localeCode;
        }
    }

    public enum ACTION {
        READ("read"),
        CREATE("create"),
        UPDATE("update"),
        DELETE("delete"),
        TEST("test");

        private String action;

        ACTION(String act) {
            action = act;
        }

        /**
         * Returns the lower-case verb, e.g. UPDATE gives "update".
         */
        public String getAction() {
            return action;
        }
    }
}
