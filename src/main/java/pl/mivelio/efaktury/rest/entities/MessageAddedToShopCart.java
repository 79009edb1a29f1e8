/*
 * Single-field response carrying cookieGuid, the value that the order endpoints take as a query
 * parameter.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

public class MessageAddedToShopCart {

    @SerializedName("cookieGuid")
    public String cookieGuid;
}
