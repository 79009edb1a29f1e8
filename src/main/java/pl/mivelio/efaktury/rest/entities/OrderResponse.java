/*
 * Holds the server's reply to an order as Gson fills it; the keys orderNr and orderStatus land in
 * orderNo and status.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

/**
 * DTOs for placing an order - response
 *
 */
public class OrderResponse {
    @SerializedName("code")
    public String code;
    @SerializedName("message")
    public String message;
    @SerializedName("orderNr")
    public String orderNo;
    @SerializedName("orderStatus")
    public String status;
    /**
     * The key is spelled OrderPrice with a capital O, and Gson matches names case-sensitively, so
     * a reply using orderPrice leaves this null.
     */
    @SerializedName("OrderPrice")
    public String price;
    @SerializedName("orderCreateDate")
    public String createDate;
}
