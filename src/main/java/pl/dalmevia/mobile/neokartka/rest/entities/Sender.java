/*
 * Holds a sender's address and contact details for order requests, serialized by Gson under the
 * key in each annotation and Serializable so it can be passed whole. Every field carries the
 * Order.PreOrderRequest marker. The static factory copies these details from a ProfileHelper. It
 * returns null instead when no account is signed in and the profile has no first name.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.ProfileHelper;

public class Sender implements Serializable {

    @Order.PreOrderRequest
    @SerializedName("postalCode")
    public String code;

    @Order.PreOrderRequest
    @SerializedName("city")
    public String city;

    @Order.PreOrderRequest
    @SerializedName("street")
    public String street;

    @Order.PreOrderRequest
    @SerializedName("houseNr")
    public String bldNo;

    @Order.PreOrderRequest
    @SerializedName("apartmentNr")
    public String aptNo;

    @Order.PreOrderRequest
    @SerializedName("companyName")
    public String company = "";

    @Order.PreOrderRequest
    @SerializedName("countryCode")
    public String countryCode  = "PL";

    @Order.PreOrderRequest
    @SerializedName("phone")
    public String phone = "";

    @Order.PreOrderRequest
    @SerializedName("email")
    public String email;

    @Order.PreOrderRequest
    @SerializedName("firstName")
    public String firstName;

    @Order.PreOrderRequest
    @SerializedName("lastName")
    public String lastName;

    /**
     * Signed in means AccountUtils returns an account for the given context.
     */
    private static boolean isLogged(Context context) {
        return AccountUtils.getAccount(context) != null;
    }


    public static Sender createFromProfileHelper(ProfileHelper profileHelper, Context context) {
        // A signed-in user always gets a Sender. A guest gets one only if the profile holds a
        // non-empty first name: a guest whose first name is "" or null gets null.
        if(!isLogged(context) && (profileHelper.getFirstName() == null || profileHelper.getFirstName().isEmpty())) return null;

        Sender sender = new Sender();
        sender.firstName = profileHelper.getFirstName();
        sender.lastName = profileHelper.getLastName();
        sender.email = profileHelper.getEmail();
        sender.city = profileHelper.getCity();
        sender.company = profileHelper.getCompanyName();
        sender.code = profileHelper.getZipCode();
        sender.street = profileHelper.getStreet();
        sender.bldNo = profileHelper.getHouse();
        sender.aptNo = profileHelper.getFlat();
        sender.countryCode = profileHelper.getCountryCode();

        return sender;
    }
}
