/*
 * Gson-mapped postal address for a subscription, where the serialized names map "zipCode" onto
 * postalCode and "lastName" onto surname. Gson builds it through the no-argument constructor, so
 * companyName and country keep their default values when the JSON leaves them out.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubscriptionAddress implements Serializable {
    @SerializedName("city")
    public String city;
    @SerializedName("companyName")
    public String companyName = "";
    @SerializedName("country")
    public String country = "Polska";
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("flatNo")
    public String flatNo;
    @SerializedName("houseNo")
    public String houseNo;
    @SerializedName("zipCode")
    public String postalCode;
    @SerializedName("street")
    public String street;
    @SerializedName("lastName")
    public String surname;

    public SubscriptionAddress() {
    }
}
