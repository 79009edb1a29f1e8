/*
 * Runs a fixed five-step chain against the mailbox and shop-cart endpoints for a hard-coded paper
 * letter: it creates a draft message, sends it, adds it to the shop cart, fetches the payment
 * prices for that cart and places an order with the first payment type offered. Each step is a
 * private method that builds its own headers from the current token and posts through the
 * inherited RestTemplate. The id or cookie GUID returned by one step is the input of the next. A
 * 401 in any step renews the token and repeats just that step, and all steps draw on the one
 * inherited retry counter. Only the price list and cookie GUID are returned.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.rest.entities.HybridMessagePrintOptions;
import pl.mivelio.efaktury.rest.entities.MessageAddedToShopCart;
import pl.mivelio.efaktury.rest.entities.MessageAddress;
import pl.mivelio.efaktury.rest.entities.NewMessage;
import pl.mivelio.efaktury.rest.entities.NewMessageResponse;
import pl.mivelio.efaktury.rest.entities.OrderResponse;
import pl.mivelio.efaktury.rest.entities.SendMessageResponse;
import pl.mivelio.efaktury.rest.entities.ShopcartPaymentMethods;

/**
 * The result type is the nested TestMsgResponse, passed to the superclass so the base request
 * knows what loadDataFromNetwork yields.
 */
@Deprecated
public class TestFullMsgRequest extends AuthBackedSpringRequest<TestFullMsgRequest.TestMsgResponse> {
    /**
     * Base for the message endpoints used by createMessage, sendMessage and addMessageToShopcart.
     */
    private static final String MAILBOX_URL = "https://www.mailbox-service.example/mailboxapi/v2";
    /**
     * Base for the shop-cart endpoints, which also take the token as a query parameter.
     */
    private static final String SHOPCART_URL = "https://www.mailbox-service.example/scmobile";
    private final Context cxt;

    public TestFullMsgRequest(Context cxt) {
        super(TestMsgResponse.class, cxt);
        this.cxt = cxt;
    }

    @Override
    public TestMsgResponse loadDataFromNetwork() throws Exception {
        TestMsgResponse testMsgResponse = new TestMsgResponse();
        // Order matters: the message id from this call feeds sending and the cart, and the cart's
        // cookie GUID feeds pricing and ordering; any exception aborts the remaining steps.
        NewMessageResponse newMessageResponse = createMessage();
        // The send response is discarded; only a thrown exception stops the chain here.
        sendMessage(newMessageResponse.id);
        MessageAddedToShopCart messageAddedToShopCart = addMessageToShopcart(newMessageResponse.id);
        ShopcartPaymentMethods shopcartPaymentMethods = getPricesForCard(messageAddedToShopCart.cookieGuid);

        // Picks the first offered payment type; an empty paymentMethods list makes get(0) throw
        // IndexOutOfBoundsException before any order is placed.
        String firstPaymentMethodValue = shopcartPaymentMethods.paymentMethods.get(0).getPaymentType();
        // The order response is not kept in the result.
        createOrder(messageAddedToShopCart.cookieGuid, firstPaymentMethodValue);

        testMsgResponse.paymentMethodsResponse = shopcartPaymentMethods;
        testMsgResponse.cookieGuid = messageAddedToShopCart.cookieGuid;

        return testMsgResponse;
    }

    private NewMessageResponse createMessage() throws Exception {
        // Headers are rebuilt on every call, so the recursive retry below sends the renewed token
        // rather than the one that was rejected.
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        requestHeaders.add("Token", getToken());

        // The body is the hard-coded paper-mail message from createFakePpostMsg, serialized as
        // JSON.
        HttpEntity<NewMessage> requestEntity = new HttpEntity<>(createFakePpostMsg(), requestHeaders);

        try {
            ResponseEntity<NewMessageResponse> responseEntity = getRestTemplate().exchange(
                    MAILBOX_URL + "/messages",
                    HttpMethod.POST, requestEntity, NewMessageResponse.class);

            // Returns the parsed body, whose id identifies the new draft for the later steps.
            return responseEntity.getBody();
        } catch (HttpClientErrorException e) {
            // On 401 the token is renewed and only this step is repeated, at most max_retries
            // times in all. Other client errors are rethrown to the caller.
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED) && retries++ < max_retries) {
                setToken(updateToken());
                return createMessage();
            } else {
                throw e;
            }
        }
    }

    private SendMessageResponse sendMessage(String messageId) throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        requestHeaders.add("Token", getToken());

        // Headers-only entity: the message is identified entirely by the query string.
        HttpEntity<NewMessage> requestEntity = new HttpEntity<>(requestHeaders);

        // RestTemplate fills the {...} placeholders from the trailing arguments in order, e.g.
        // messageId "42" gives messageId=42&priceListType=1&lang=PL.
        try {
            // TODO: ustalic skad typ aplikacji oraz jezyk
            ResponseEntity<SendMessageResponse> responseEntity = getRestTemplate().exchange(
                    MAILBOX_URL + "/messages/sendMessage?messageId={messageId}&priceListType={priceListType}&lang={lang}",
                    HttpMethod.POST, requestEntity, SendMessageResponse.class, messageId, "1", "PL");

            return responseEntity.getBody();
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED) && retries++ < max_retries) {
                setToken(updateToken());
                return sendMessage(messageId);
            } else {
                throw e;
            }
        }
    }

    private MessageAddedToShopCart addMessageToShopcart(String messageId) throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        requestHeaders.add("Token", getToken());

        HttpEntity<NewMessage> requestEntity = new HttpEntity<>(requestHeaders);

        try {
            // TODO: ustalic skad typ aplikacji oraz jezyk
            ResponseEntity<MessageAddedToShopCart> responseEntity = getRestTemplate().exchange(
                    MAILBOX_URL + "/messages/addDraftMessageToShopCart?messageId={messageId}&priceListType={priceListType}&lang={lang}",
                    HttpMethod.POST, requestEntity, MessageAddedToShopCart.class, messageId, "1", "PL");

            // Same query shape as sendMessage; the returned cookieGuid names the cart that pricing
            // and ordering use.
            return responseEntity.getBody();
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED) && retries++ < max_retries) {
                setToken(updateToken());
                return addMessageToShopcart(messageId);
            } else {
                throw e;
            }
        }

    }

    private ShopcartPaymentMethods getPricesForCard(String cookieGuid) throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        requestHeaders.add("Token", getToken());

        HttpEntity<NewMessage> requestEntity = new HttpEntity<>(requestHeaders);

        // The token goes both in the Token header and, through the first placeholder, in the query
        // string; both read getToken() at call time, so a retry picks up the renewed value.
        try {
            // TODO: ustalic skad typ aplikacji oraz jezyk
            ResponseEntity<ShopcartPaymentMethods> responseEntity = getRestTemplate().exchange(
                    SHOPCART_URL + "/order/getShopCartDirectpayPrices?token={token}&cookieGuid={cookieGuid}&langCode={langCode}",
                    HttpMethod.POST, requestEntity, ShopcartPaymentMethods.class,
                    getToken(), cookieGuid, "PL");

            return responseEntity.getBody();
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED) && retries++ < max_retries) {
                setToken(updateToken());
                return getPricesForCard(cookieGuid);
            } else {
                throw e;
            }
        }
    }

    private OrderResponse createOrder(String cookieGuid, String selectPaymentType) throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        requestHeaders.add("Token", getToken());

        // A null body with headers makes the same headers-only request as the other steps.
        HttpEntity<NewMessage> requestEntity = new HttpEntity<>(null, requestHeaders);

        // TODO: ustalic skad typ aplikacji oraz jezyk
        try {
            // Placeholders are filled in order: token, cookieGuid, language code, then the chosen
            // payment type.
            ResponseEntity<OrderResponse> responseEntity = getRestTemplate().exchange(
                    SHOPCART_URL + "/order/createOrderForShopCartAndPaymentType?token={token}&cookieGuid={cookieGuid}&langCode={langCode}&selectedPaymentType={selectedPaymentType}",
                    HttpMethod.POST, requestEntity, OrderResponse.class,
                    getToken(), cookieGuid, "PL", selectPaymentType);

            return responseEntity.getBody();
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED) && retries++ < max_retries) {
                setToken(updateToken());
                return createOrder(cookieGuid, selectPaymentType);
            } else {
                throw e;
            }
        }
    }

    private NewMessage createFakeEpostMsg() {
        MessageAddress address = new MessageAddress();
        address.mailboxId = "100292220";
        address.recipientAddressType = "PERSONAL";

        NewMessage newMessage = new NewMessage();
        return newMessage;
    }

    /**
     * Builds the only message body sent by this class: a personal recipient with a postal address,
     * and black-and-white duplex printing copied from a print-options object.
     */
    private NewMessage createFakePpostMsg() {
        MessageAddress address = new MessageAddress();
        address.firstName = "Ala";
        address.lastName = "MaKota";
        address.street = "Zielona";
        address.streetNo = "1";
        address.city = "Warszawa";
        address.zipCode = "03-777";
        address.countryCode = "PL";
        address.recipientAddressType = "PERSONAL";


        HybridMessagePrintOptions printOptions = new HybridMessagePrintOptions();
        printOptions.messagePrintColor = "BW";
        printOptions.messagePrintMode = "DUPLEX";

        NewMessage newMessage = new NewMessage();
        newMessage.setRecipientAddress(address);
        newMessage.setPrintColor(printOptions.messagePrintColor);
        newMessage.setPrintMode(printOptions.messagePrintMode);
        return newMessage;
    }

    /**
     * Result returned by loadDataFromNetwork; it carries the prices fetched for the cart and the
     * cart's cookie GUID, not the order itself.
     */
    public static class TestMsgResponse {
        public ShopcartPaymentMethods paymentMethodsResponse;
        public String cookieGuid;
    }


}
