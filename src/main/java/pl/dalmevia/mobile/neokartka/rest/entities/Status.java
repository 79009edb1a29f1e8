/*
 * Gson model of one order's status as sent by the server, exposing the status code, order number
 * and payment state as read-only strings under the keys named by the constants.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

public class Status {

    private static final String FIELD_STATUS_CODE = "statusCode";
    private static final String FIELD_ORDER_NR = "orderNr";
    private static final String FIELD_PAYMENT_STATE = "paymentState";

    @SerializedName(FIELD_STATUS_CODE)
    private String mStatusCode;

    @SerializedName(FIELD_ORDER_NR)
    private String mOrderNr;

    @SerializedName(FIELD_PAYMENT_STATE)
    private String mPaymentState;


    public String getOrderNr() {
        return mOrderNr;
    }

    public String getPaymentState() {
        return mPaymentState;
    }

    public String getStatusCode() {
        return mStatusCode;
    }
}
