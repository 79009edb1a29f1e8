package pl.cyvarix.common;

/**
 * Addresses of the documents the modules link to: terms, price list and the consumer information
 * pages of the account (1), postcard (3) and payment (4) flows.
 */
public class ApiConst {

    public static final String URL_REGULATIONS = "https://mobile.service.example/docs/regulamin.html";
    public static final String URL_TARIFF = "https://mobile.service.example/docs/cennik.html";
    public static final String CONSUMER_INFO_URL_1 = "https://mobile.service.example/docs/informacja_konsument_1.html";
    public static final String CONSUMER_INFO_URL_3 = "https://mobile.service.example/docs/informacja_konsument_3.html";
    public static final String CONSUMER_INFO_URL_4 = "https://mobile.service.example/docs/informacja_konsument_4.html";
}
