/*
 * One payment option returned in the pre-order response, exposed through the payment library's
 * PaymentMethod interface. Gson fills the protected fields from the "projectItem" entries of an
 * Order, and the getters only hand those raw strings back.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.futuremind.payments.models.PaymentMethod;
import com.google.gson.annotations.SerializedName;

public class NeocardPaymentMethod implements PaymentMethod {

    @Order.PreOrderResponse @SerializedName("paymentType") protected String paymentType;
    @Order.PreOrderResponse @SerializedName("projectId") protected String projectId;
    @Order.PreOrderResponse @SerializedName("symbol") protected String symbol;
    @Order.PreOrderResponse @SerializedName("quantity") protected String quantity;
    /**
     * The JSON key "totalPrice" is read into price and returned by getPrice, kept as text with no
     * parsing.
     */
    @Order.PreOrderResponse @SerializedName("totalPrice") protected String price;
    /**
     * When the response omits "qtyUpdatable" the value stays the string "false", so
     * getQtyUpdatable does not return null for a missing key.
     */
    @Order.PreOrderResponse @SerializedName("qtyUpdatable") protected String qtyUpdatable = "false";

    @Override
    public String toString() {
        // Prints only projectId; Order.toString uses this for each element of paymentMethods.
        return "PaymentMethod | "+"projectId: " + projectId;
    }

    @Override
    public String getPaymentType() {
        return paymentType;
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public String getQuantity() {
        return quantity;
    }

    @Override
    public String getQtyUpdatable() {
        return qtyUpdatable;
    }

    @Override
    public String getPrice() {
        return price;
    }


}
