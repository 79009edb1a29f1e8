/*
 * Gson target that pairs a code with the list of OrderStatus entries under the key orderStatus.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Order {
    @SerializedName("code")
    public String code;

    @SerializedName("orderStatus")
    public ArrayList<OrderStatus> orderStatus;
}
