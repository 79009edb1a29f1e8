/*
 * Holds a customer's name, address and company details, each bound by Gson to the JSON key in its
 * @SerializedName annotation.
 */
package pl.cyvarix.common.authentication.data;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class MainAddress {
    @SerializedName("firstName") public String firstName;
    @SerializedName("lastName") public String lastName;
    @SerializedName("street") public String street;
    @SerializedName("houseNo") public String houseNo;
    @SerializedName("flatNo") public String flatNo;
    @SerializedName("city") public String city;
    @SerializedName("postalCode") public String postalCode;
    @SerializedName("countryCode") public String countryCode;
    @SerializedName("customerType") public String customerType;
    @SerializedName("companyName") public String companyName;
    /**
     * Bound to the JSON key "tin", so the Java field name differs from the name on the wire.
     */
    @SerializedName("tin") public String nip;
}
