/*
 * Turns each server action into an Intent that starts RestComunicationService. The action code
 * goes under GET_FROM_SERVER. The target URL goes under COMMAND_EXTRA_SINGLE, or a URL array under
 * COMMAND_EXTRA_MULTIPLE, built from the contract's constants. Most commands attach the
 * RestResultReceiver from the two-argument constructor, so results come back asynchronously. Each
 * command method returns its int action code widened to long, so a caller can match later results
 * to the request.
 */
package pl.dalmevia.mobile.neokartka.service;

import android.content.Context;
import android.content.Intent;

import pl.dalmevia.mobile.avantispayments.receivers.RestResultReceiver;

public class RestComunicationServiceHelper implements RestComunicationServiceHelperContract {

    /**
     * Extra key for the action code; its values are the EXTRA_ and TIMER_ constants from the
     * helper contract.
     */
    public static final String GET_FROM_SERVER = "getFromServer";
    @SuppressWarnings("unused")
    private static final String TAG = RestComunicationServiceHelper.class.getSimpleName();
    /**
     * Used both as the Intent's package context and to call startService, so it must stay valid
     * while commands are issued.
     */
    private Context mContext;
    /**
     * Stays null when the one-argument constructor is used, and most commands then leave out the
     * callback extra.
     */
    private RestResultReceiver restServiceCallback;

    /**
     * With this constructor no receiver is stored, so commands send no callback extra, except
     * getStatus, which always adds the field even when it is null.
     */
    public RestComunicationServiceHelper(Context context) {

        this.mContext = context;
    }

    public RestComunicationServiceHelper(Context context,
            RestResultReceiver restServiceCallback) {

        this.mContext = context;
        this.restServiceCallback = restServiceCallback;
    }

    /**  Uruchamia timer pobierajacy informacje o statusie zamówienia
     * @param orderId Id zamówienia*/
    public void startOrderStatusTimer(final long orderId) {

        // Timer commands never attach the callback and carry no URL, only an action code and, for
        // start, the order id.
        Intent intent = new Intent(mContext, RestComunicationService.class);
        // The order id is put as a long under COMMAND_EXTRA_ITEM, the same key commandGetItem
        // fills with a String symbol, so the type under that key depends on the action code.
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_ITEM, orderId);
        intent.putExtra(GET_FROM_SERVER, TIMER_START);
        mContext.startService(intent);
    }
    /** wyłączenie timera */
    public void stopOrderStatusTimer() {

        Intent intent = new Intent(mContext, RestComunicationService.class);
        // Stopping sends only TIMER_STOP (112), with no order id.
        intent.putExtra(GET_FROM_SERVER, TIMER_STOP);
        mContext.startService(intent);
    }
    /**
     * Uruchamia serwis do synchronizacji danych z serwerem wykonując tylko getRequests
     *
     * @return long indexCommand*/
    public long commandActualization() {

        // Unlike the single-request commands, this Intent never gets the callback extra, even when
        // a receiver is set.
        Intent intent = new Intent(mContext, RestComunicationService.class);
        intent.putExtra(GET_FROM_SERVER, EXTRA_ACTUALIZATION);
        String[] commandRequestArray = { GET_CATEGORY_API_URL + "?" + ADD_LOCALE_BASE + AVAILABLE_LANGUAGES.PL,
                GET_ITEM_API_URL + "?" + ADD_CATEGORY_BASE };
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_MULTIPLE, commandRequestArray);
        mContext.startService(intent);
        // Returns EXTRA_ACTUALIZATION, which is 0, widened to long.
        return EXTRA_ACTUALIZATION;
    }
    /**
     * pobiera z serwera zaktualizowane kategorie produktów
     *
     * @return long indexCommand */
    public long commandGetCategorys() {

        Intent intent = new Intent(mContext, RestComunicationService.class);
        intent.putExtra(GET_FROM_SERVER, EXTRA_GET_CATEGORY);
        // The receiver is attached only when set, so with the one-argument constructor the request
        // still runs but carries no callback.
        if (restServiceCallback != null) {

            intent.putExtra(RestComunicationService.SERVICE_CALLBACK_EXTRA,
                            restServiceCallback);
        }
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_SINGLE, GET_CATEGORY_API_URL + "?" + ADD_LOCALE_BASE + AVAILABLE_LANGUAGES.PL);
        mContext.startService(intent);
        return EXTRA_GET_CATEGORY;
    }
    /**
     * Pobiera z serwera zapytanie o produkt z wybranego produktu
     *
     * @param itemSymbol
     *            nazwa symbolu produktu
     * @return idComand
     */
    public long commandGetItem(final String itemSymbol) {

        Intent intent = new Intent(mContext, RestComunicationService.class);
        intent.putExtra(GET_FROM_SERVER, EXTRA_GET_ITEM);
        if (restServiceCallback != null) {

            intent.putExtra(RestComunicationService.SERVICE_CALLBACK_EXTRA,
                            restServiceCallback);
        }
        // The symbol is stored on its own under COMMAND_EXTRA_ITEM and also joined into the URL,
        // so both carry the same value.
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_ITEM, itemSymbol);
        // The symbol is appended as given with no encoding, so the caller must pass a value
        // already fit for a query string; for "AB12" the URL is ".../item/read?symbol=AB12".
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_SINGLE, GET_ITEM_API_URL + "?" + ADD_SYMBOL_BASE + itemSymbol);
        mContext.startService(intent);
        return EXTRA_GET_ITEM;
    }
    /**
     * pobiera status zamwaiania
     *
     * @param orderNumber
     *            numer zamowienia
     * @param orderUid
     *            Unikalny numer KluczHash zmówienia
     * @return id komendy*/
    public long commandGetOrderStatus(final String orderNumber,
            final String orderUid) {

        Intent intent = new Intent(mContext, RestComunicationService.class);
        intent.putExtra(GET_FROM_SERVER, EXTRA_GET_STATUS);
        if (restServiceCallback != null) {

            intent.putExtra(RestComunicationService.SERVICE_CALLBACK_EXTRA,
                            restServiceCallback);
        }
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_SINGLE,
                        GET_STATUS_API_URL + "?" + ADD_ORDER_BASE + orderNumber + "&" + ADD_HASH_BASE + orderUid);
        mContext.startService(intent);
        return EXTRA_GET_STATUS;
    }
    /**
     * wysyła do serwera zapytanie o zawartość (contents)
     *
     * @param jSonRequest
     *            Obiekt najczęściej jsona
     * @return id komendy
     */
    public long commandContents(final String jSonRequest) {

        Intent intent = new Intent(mContext, RestComunicationService.class);
        intent.putExtra(GET_FROM_SERVER, EXTRA_CONTENTS);
        if (restServiceCallback != null) {

            intent.putExtra(RestComunicationService.SERVICE_CALLBACK_EXTRA,
                            restServiceCallback);
        }
        // The URL has no query string; the request payload travels separately under
        // COMMAND_EXTRA_URL_ENCODED_REQUEST.
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_SINGLE, GET_CONTENTS_API_URL);
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_URL_ENCODED_REQUEST, jSonRequest);
        mContext.startService(intent);
        return EXTRA_CONTENTS;
    }
    /**
     * Wysyla do uslugi informacje o zamwieniu
     *
     * @param orderJSonString
     *            dane zamowienia w json
     * @param idOrder
     *            id zamowienia
     * @return int_command
     */
    public long commandPostOrder(final String orderJSonString,
            final int idOrder) {

        Intent intent = new Intent(mContext, RestComunicationService.class);
        intent.putExtra(GET_FROM_SERVER,
                        EXTRA_POST_ORDER);
        if (restServiceCallback != null) {

            intent.putExtra(RestComunicationService.SERVICE_CALLBACK_EXTRA,
                            restServiceCallback);
        }
        // GET_ORDER_API_URI_CREATE holds the same string as POST_ORDER_API_URI, so either names
        // the order creation endpoint.
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_SINGLE,
                        GET_ORDER_API_URI_CREATE);
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_URL_ENCODED_REQUEST,
                        orderJSonString);
        // The local order id is an int under COMMAND_EXTRA_ID, separate from the JSON payload.
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_ID,
                        idOrder);
        mContext.startService(intent);
        return EXTRA_POST_ORDER;
    }
    /**
     * Wysyla do usługi informacje obrazie do zamowienia
     *
     * @param imagePath
     *            ścieżka obrazu
     * @param idOrder
     *            numer zamowienia
     * @return int_command
     */
    public long commandPostImage(final String imagePath,
            final int idOrder) {

        Intent intent = new Intent(mContext, RestComunicationService.class);
        intent.putExtra(GET_FROM_SERVER,
                        EXTRA_POST_IMAGE);
        if (restServiceCallback != null) {

            intent.putExtra(RestComunicationService.SERVICE_CALLBACK_EXTRA,
                            restServiceCallback);
        }
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_SINGLE,
                        GET_CREATE_IMAGE);
        // Only the file path is put in the Intent, not the image bytes.
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_IMAGE_PATH,
                        imagePath);
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_ID,
                        idOrder);
        mContext.startService(intent);
        return EXTRA_POST_IMAGE;
    }
    /**
     * Uruchamia usługe
     *
     * @return int index transakcji
     */
    public long getStatus() {

        Intent intent = new Intent(mContext, RestComunicationService.class);
        // Sends the same action code and URL as commandGetCategorys, so results arrive tagged
        // EXTRA_GET_CATEGORY (1).
        intent.putExtra(GET_FROM_SERVER, EXTRA_GET_CATEGORY);
        // Puts the receiver without a null check, so with the one-argument constructor the extra
        // is present but holds null.
        intent.putExtra(RestComunicationService.SERVICE_CALLBACK_EXTRA, restServiceCallback);
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_SINGLE,
                GET_CATEGORY_API_URL + "?" + ADD_LOCALE_BASE + AVAILABLE_LANGUAGES.PL);
        mContext.startService(intent);
        return EXTRA_GET_CATEGORY;
    }

    /**
     * Requests a JSON file from another host, NEO_CONTEST, under action code 9; no query
     * parameters are added.
     */
    public long commandContest() {

        Intent intent = new Intent(mContext, RestComunicationService.class);
        if (restServiceCallback != null) {

            intent.putExtra(RestComunicationService.SERVICE_CALLBACK_EXTRA,
                            restServiceCallback);
        }
        intent.putExtra(GET_FROM_SERVER, EXTRA_NEO_CONTEST);
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_SINGLE,
                        NEO_CONTEST);
        mContext.startService(intent);
        return EXTRA_NEO_CONTEST;
    }

    /**
     * Like commandContest, but asks for NEO_VERSION under code 10; that URL uses plain http while
     * the other endpoints use https.
     */
    public long commandVersion() {

        Intent intent = new Intent(mContext, RestComunicationService.class);
        if (restServiceCallback != null) {

            intent.putExtra(RestComunicationService.SERVICE_CALLBACK_EXTRA,
                            restServiceCallback);
        }
        intent.putExtra(GET_FROM_SERVER, EXTRA_NEO_VERSION);
        intent.putExtra(RestComunicationService.COMMAND_EXTRA_SINGLE,
                        NEO_VERSION);
        mContext.startService(intent);
        return EXTRA_NEO_VERSION;
    }
}
