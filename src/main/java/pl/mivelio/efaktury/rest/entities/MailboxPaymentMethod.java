/*
 * Payment option parsed from the server and exposed through the payments library's PaymentMethod
 * interface. The getters return the fields unchanged, and only price and paymentType have setters
 * for changes after parsing.
 */
package pl.mivelio.efaktury.rest.entities;

import com.futuremind.payments.models.PaymentMethod;
import com.google.gson.annotations.SerializedName;

public class MailboxPaymentMethod implements PaymentMethod {

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * The server's totalPrice key fills price; every value here, quantity included, is kept as a
     * string.
     */
    @SerializedName("totalPrice")
    protected String price;
    @SerializedName("paymentType")
    protected String paymentType;
    @SerializedName("projectId")
    protected String projectId;
    @SerializedName("symbol")
    protected String symbol;
    @SerializedName("quantity")
    protected String quantity;
    /**
     * Stays the string "false" unless the body supplies isQtyUpdatable, because the no-argument
     * constructor runs this initializer and Gson overwrites the field only when the key is
     * present.
     */
    @SerializedName("isQtyUpdatable")
    protected String qtyUpdatable = "false";

    @Override
    public String toString() {
        return "PaymentMethod | projectId: " + projectId;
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
