/*
 * Holds the two server base URLs and the relative endpoint paths used for the mailbox REST calls,
 * plus one header name and two parameter names. Words in braces such as {messageId} are template
 * placeholders, and each must be replaced with a value before a request is made. Query templates
 * carry paging through pageSize and offset.
 */
package pl.mivelio.efaktury.rest;

public class ApiConst {

    /**
     * Every path below starts with a slash, so it is joined directly onto a base with no separator
     * added.
     */
    public static final String API_BASE = "https://www.post.example/scmobile";
    public static final String API_MAILBOX = "https://www.post.example/mailboxapi/v2";

    public static final String GET_FOLDERS = "/messages/folders";
    /**
     * The three listing templates share their paging parameters: offset and pageSize select a
     * window, and orderByAttribute picks the sort key. orderByDirection is fixed at 0 here, unlike
     * GET_PRODUCTS and GET_SUBSCRIPTIONS, where it is a placeholder.
     */
    public static final String GET_MESSAGES = "/messages?folder={folder}&pageSize={pageSize}&offset={offset}&orderByAttribute={orderBy}&orderByDirection=0";
    public static final String GET_TRASHBIN = "/messages/trashbin?folder={folder}&pageSize={pageSize}&offset={offset}&orderByAttribute={orderBy}&orderByDirection=0";
    public static final String GET_MESSAGES_SEARCH = "/messages/search?folder={folder}&pageSize={pageSize}&offset={offset}&orderByAttribute={orderBy}&orderByDirection=0&searchQuery={searchPhrase}";
    /**
     * There is no placeholder and the path ends with a slash, so the message id is concatenated
     * onto it rather than substituted.
     */
    public static final String GET_MESSAGE = "/messages/";

    public static final String UPDATE_MESSAGE = "/messages/{id}";
    public static final String PUT_MARK_READ = "/messages/markRead/{msgId}";

    /**
     * For a given id this yields the same path as UPDATE_MESSAGE, so the request method is what
     * separates the two calls.
     */
    public static final String MOVE_TO_TRASH = "/messages/{messageId}";
    public static final String PERMANENTLY_REMOVE_FROM_TRASH = "/messages/trashbin/delete/{messageId}";
    public static final String RESTORE_FROM_TRASH = "/messages/trashbin/restore/{messageId}";

    public static final String CREATE_MESSAGE = "/messages";
    /**
     * SEND_MESSAGE and ADD_MESSAGE_TO_SHOPCART take the same three parameters: messageId,
     * priceListType and lang.
     */
    public static final String SEND_MESSAGE = "/messages/sendMessage?messageId={messageId}&priceListType={priceListType}&lang={lang}";
    public static final String ADD_MESSAGE_TO_SHOPCART = "/messages/addDraftMessageToShopCart?messageId={messageId}&priceListType={priceListType}&lang={lang}";

    public static final String GET_ATTACHMENTS = "/messages/{messageId}/attachements";
    public static final String GET_ATTACHMENT_CONTENT = "/messages/attachment/{attachmentId}/content";
    /**
     * Placeholder case differs between templates ({messageid} here, {messageId} in
     * GET_ATTACHMENTS), so substitution must use the exact name written in each template.
     */
    public static final String DELETE_ATTACHMENT = "/messages/{messageid}/attachement/{attachmentid}";
    public static final String UPLOAD_ATTACHMENT = "/messages/{messageid}/attachements/upload";

    public static final String GET_PARCEL = "/parcels/{id}";

    public static final String ORDER_STATUS = "/order/status";

    /**
     * The order calls pass token and cookieGuid in the query string; cookieGuid has the same name
     * as the field in MessageAddedToShopCart.
     */
    public static final String GET_SHOPCART_PRICES = "/order/getShopCartDirectpayPrices?token={token}&cookieGuid={cookieGuid}&langCode={langCode}";
    public static final String POST_ORDER = "/order/createOrderForShopCartAndPaymentType?token={token}&cookieGuid={cookieGuid}&langCode={langCode}&selectedPaymentType={selectedPaymentType}";
    public static final String GET_PRODUCTS = "/products?promoted={promoted}&pageSize={pageSize}&offset={offset}&orderByAttribute={orderByAttribute}&orderByDirection={orderByDirection}";
    public static final String GET_SUBSCRIPTIONS = "/products/subscriptions?pageSize={pageSize}&offset={offset}&orderByAttribute={orderByAttribute}&orderByDirection={orderByDirection}";
    public static final String SUBSCRIBE_PRODUCT = "/products/{productId}/subscribe?clientId={clientId}&subscriptionname={subscriptionName}";

    public static final String REJECT_REGISTERED = "/messages/reg/reject/{id}";
    public static final String ACCEPT_REGISTERED = "/messages/reg/accept/{id}";

    /**
     * Header name under which a token is sent; the order endpoints instead take token as a query
     * parameter.
     */
    public static final String HEADER_TOKEN = "Token";

    /**
     * PARAM_MESSAGE_ID matches the lower-case {messageid} in DELETE_ATTACHMENT and
     * UPLOAD_ATTACHMENT, and PARAM_ATTACHEMENT_ID matches {attachmentId} in
     * GET_ATTACHMENT_CONTENT.
     */
    public static final String PARAM_MESSAGE_ID = "messageid";
    public static final String PARAM_ATTACHEMENT_ID = "attachmentId";
}
