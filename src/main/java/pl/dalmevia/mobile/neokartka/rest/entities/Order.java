/*
 * Carries one card order through a two-step exchange: a pre-order request (sender, recipients,
 * card and device details), a pre-order response listing payment methods, then an order request
 * (buyer, terms, price) and an order response (order number, status, date). Each public field is
 * tagged with one or more of the four nested runtime annotations to show which of these messages
 * it belongs to, and Gson keys come from the FIELD_ constants. Greeting and signature texts are
 * held privately on the Order and copied into every Recipient when set.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import pl.cyvarix.common.authentication.ProfileConstants;

public class Order implements Serializable {
    public static final String FIELD_SHOPCODE = "shopcode";
    public static final String FIELD_BUYER_DETAIL = "buyerDetail";
    public static final String FIELD_QUANTITY = "quantity";
    public static final String FIELD_INVOICE = "invoice";
    public static final String FIELD_TERMS = "termsAcceptance";

    public static final String FIELD_RESPONSE_CODE = "code";
    public static final String FIELD_RESPONSE_MESSAGE = "message";
    /**
     * Shared set of agreement keys that every new order accepts by default.
     */
    public static final HashSet<String> TERMS = new HashSet<String>(Arrays.asList(
            ProfileConstants.Agreement.GENERAL_TERMS_ACCEPTANCE_DATE,
            ProfileConstants.Agreement.TERMS_AND_CONDITIONS_ECARD));
    private static final String FIELD_CHANNEL_SYSTEM_VERSION = "channelSystemVersion";
    private static final String FIELD_CHANNEL = "channel";
    private static final String FIELD_ORDER_NO = "orderNr";
    private static final String FIELD_STATUS = "orderStatus";
    private static final String FIELD_CREATE_DATE = "orderCreateDate";
    private static final String FIELD_SENDER = "sender";
    private static final String FIELD_RECIPIENT = "recipient";
    private static final String FIELD_CARD_TYPE = "cardType";
    private static final String FIELD_CARD_ORIENTATION = "cardOrientation";
    private static final String FIELD_CARD_FORMAT = "cardFormat";
    private static final String FIELD_APPLICATION = "application";
    private static final String FIELD_APPLICATION_VERSION = "applicationVersion";
    private static final String FIELD_CHANNEL_SYSTEM = "channelSystem";
    private static final String FIELD_DELIVERY_TYPE = "deliveryType";
    private static final String FIELD_GEO = "geo";
    private static final String FIELD_ITEM_TYPE = "itemType";
    private static final String FIELD_PRICE = "orderPrice";
    private static final String FIELD_ITEM_SYMBOL = "itemSymbol";
    private static final String FIELD_PAYMENT_ITEM = "projectItem";
    private static final String FIELD_SENDING_DATE = "sendingDate";
    public static final String FIELD_QTY_UPDATABLE = "qtyUpdatable";

    public static final String DELIVERY_ECONOMY = "ECON";

    @SerializedName(FIELD_SHOPCODE) @OrderRequest public String shopcode = "ECARD";
    @SerializedName(FIELD_BUYER_DETAIL) @OrderRequest public Buyer buyer;
    @SerializedName(FIELD_INVOICE) @OrderRequest public String invoice = "false";
    /**
     * Each order gets its own copy of TERMS, so adding or removing a term on one order leaves the
     * shared static set and other orders unchanged.
     */
    @SerializedName(FIELD_TERMS) @OrderRequest public HashSet<String> terms = new HashSet<String>(TERMS);
    /**
     * Tagged both ways because the price is sent with the order request and also read back from
     * the order response.
     */
    @SerializedName(FIELD_PRICE) @OrderRequest @OrderResponse public String price;

    /**
     * The response code and message share their keys between the pre-order and order responses, so
     * one pair of fields serves both.
     */
    @SerializedName(FIELD_RESPONSE_CODE) @OrderResponse @PreOrderResponse public String responseCode;
    @SerializedName(FIELD_RESPONSE_MESSAGE) @OrderResponse @PreOrderResponse public String message;
    @SerializedName(FIELD_ORDER_NO) @OrderResponse public String orderNo;
    @SerializedName(FIELD_STATUS) @OrderResponse public String status;
    @SerializedName(FIELD_CREATE_DATE) @OrderResponse public String createDate;
    @SerializedName(FIELD_PAYMENT_ITEM) @PreOrderResponse public ArrayList<NeocardPaymentMethod> paymentMethods;

    @SerializedName(FIELD_SENDER) @PreOrderRequest public Sender sender;
    @SerializedName(FIELD_CARD_FORMAT) @PreOrderRequest public String mCardFormat = "A5";
    @SerializedName(FIELD_CARD_ORIENTATION) @PreOrderRequest public String mCardOrientation =  "horizontal";
    @SerializedName(FIELD_CARD_TYPE) @PreOrderRequest public String mCardType = "postcard";
    @SerializedName(FIELD_APPLICATION) @PreOrderRequest public String mApp;
    @SerializedName(FIELD_APPLICATION_VERSION) @PreOrderRequest public String mAppVersion;
    @SerializedName(FIELD_CHANNEL_SYSTEM) @PreOrderRequest public String mChannelSystem = "Android";
    /**
     * Filled when the Order is constructed with the device's Android release string.
     */
    @SerializedName(FIELD_CHANNEL_SYSTEM_VERSION) @PreOrderRequest public String mChannelSystemVersion = Build.VERSION.RELEASE;
    @SerializedName(FIELD_DELIVERY_TYPE) @PreOrderRequest public String mDeliveryType = DELIVERY_ECONOMY;
    @SerializedName(FIELD_GEO) @PreOrderRequest public String mGeo = "";
    @SerializedName(FIELD_ITEM_TYPE) @PreOrderRequest public String mItemType = "itemType";
    @SerializedName(FIELD_ITEM_SYMBOL) @PreOrderRequest public String imageGuid;
    @SerializedName(FIELD_CHANNEL) @PreOrderRequest public String mChannel = "mobile";
    @SerializedName(FIELD_SENDING_DATE) @PreOrderRequest public String mSendingDate = "";
    /**
     * Starts as an empty list so the setters below can loop over it before any recipient is added.
     */
    @SerializedName(FIELD_RECIPIENT) @PreOrderRequest public ArrayList<Recipient> recipients = new ArrayList<Recipient>();
    /**
     * Holds the project id of the chosen payment method; it has no SerializedName or message
     * annotation.
     */
    public String chosenProjectId;

    private String cardSignature;
    private String cardFirstGreetings;
    private String cardSecondGreetings;

    public String getSignature() {
        return cardSignature;
    }

    public String getFirstGreetings() {
        return cardFirstGreetings;
    }

    public String getSecondGreetings() {
        return cardSecondGreetings;
    }

    /**
     * Stores the signature and copies it into each recipient already in the list; recipients added
     * afterwards keep their own value, so recipients must be added before this is called.
     */
    public void setSignature(String cardSignature) {
        this.cardSignature = cardSignature;
        if(recipients != null){
            for(int i=0; i<recipients.size(); i++){
                recipients.get(i).cardSignature = cardSignature;
            }
        }
    }

    /**
     * Copies the first greeting into every recipient's cardGreetings, which is sent as
     * "cardContents"; a later recipient is not updated.
     */
    public void setFirstGreetings(String cardFirstGreetings) {
        this.cardFirstGreetings = cardFirstGreetings;
        if(recipients != null){
            for(int i=0; i<recipients.size(); i++){
                recipients.get(i).cardGreetings = cardFirstGreetings;
            }
        }
    }

    /**
     * Copies the second greeting into every recipient's cardSecondGreetings, sent as
     * "cardAdditionalContents"; only recipients present at the time of the call are changed.
     */
    public void setSecondGreetings(String cardSecondGreetings) {
        this.cardSecondGreetings = cardSecondGreetings;
        if(recipients != null){
            for(int i=0; i<recipients.size(); i++){
                recipients.get(i).cardSecondGreetings = cardSecondGreetings;
            }
        }
    }

    @Override
    public String toString() {
        // Summarizes the pre-order state, listing paymentMethods through
        // NeocardPaymentMethod.toString.
        return "Order ||| " + "imageGuid: " + imageGuid + "/ responseCode: " + responseCode + " / paymentItems: " + paymentMethods;
    }

    /**
     * Marks fields sent in the order request; runtime retention lets these four markers be read by
     * reflection while the app runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface OrderRequest {}

    /**
     * Marks fields read from the order response.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface OrderResponse {}

    /**
     * Marks fields sent in the pre-order request, including those in Sender and Recipient.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface PreOrderRequest {}

    /**
     * Marks fields read from the pre-order response, including those in NeocardPaymentMethod.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface PreOrderResponse {}
}
