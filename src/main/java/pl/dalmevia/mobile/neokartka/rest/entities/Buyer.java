/*
 * Describes the buyer part of an order request, with Gson keys fixed by SerializedName and every
 * field marked with Order.OrderRequest. A Buyer is built either from the signed-in profile through
 * createFromProfileHelper or from an order's Sender through copyFromSender, and both fill the
 * public fields directly. createP24CustomerInfo then reads those fields back to build the customer
 * record for the payment library. Fields that neither factory sets keep their initial values, such
 * as phone "" and country "Polska".
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.futuremind.payments.models.SerializableP24Info;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import pl.cyvarix.common.authentication.ProfileHelper;

public class Buyer implements Serializable {
    /**
     * Customer type sent when no other type is known: used when the profile gives an empty type,
     * and always by copyFromSender.
     */
    private static final String INDIVIDUAL_CUSTOMER_TYPE = "individual";

    @SerializedName("city") @Order.OrderRequest public String city;
    @SerializedName("companyName") @Order.OrderRequest public String company = "";
    @SerializedName("countryCode") @Order.OrderRequest public String countryCode = "PL";
    @SerializedName("country") @Order.OrderRequest public String country = "Polska";
    @SerializedName("streetNo") @Order.OrderRequest public String aptNo;
    @SerializedName("firstName") @Order.OrderRequest public String firstName;
    @SerializedName("lastName") @Order.OrderRequest public String lastName;
    @SerializedName("street") @Order.OrderRequest public String street;
    @SerializedName("houseNo") @Order.OrderRequest public String bldNo;
    @SerializedName("email") @Order.OrderRequest public String email;
    @SerializedName("phone") @Order.OrderRequest public String phone = "";
    @SerializedName("postCode") @Order.OrderRequest public String code;
    @SerializedName("customerType") @Order.OrderRequest public String customerType;
    @SerializedName("tin") @Order.OrderRequest public String nip;


    /**
     * Copies name, company, email, address, customer type, country code and tax number from the
     * profile; phone and country are not touched and keep their defaults "" and "Polska".
     */
    public static Buyer createFromProfileHelper(ProfileHelper helper) {
        Buyer buyer = new Buyer();
        buyer.firstName = helper.getFirstName();
        buyer.lastName = helper.getLastName();
        buyer.company = helper.getCompanyName();
        buyer.email = helper.getEmail();
        buyer.city = helper.getCity();
        buyer.code = helper.getZipCode();
        buyer.street = helper.getStreet();
        buyer.bldNo = helper.getHouse();
        buyer.aptNo = helper.getFlat();
        // getCustomerType must not return null because isEmpty is called on it; an empty type
        // becomes "individual", and any other value such as "company" is kept.
        buyer.customerType = helper.getCustomerType().isEmpty() ? INDIVIDUAL_CUSTOMER_TYPE : helper.getCustomerType();
        // Replaces the "PL" default even when the profile returns null or empty.
        buyer.countryCode = helper.getCountryCode();
        buyer.nip = helper.getNip();

        return buyer;
    }

    /**
     * Copies only the name, email and address fields a Sender carries, so company stays "", nip
     * stays null, phone stays "" and the type is forced to individual.
     */
    public static Buyer copyFromSender(Sender sender) {
        Buyer buyer = new Buyer();
        buyer.firstName = sender.firstName;
        buyer.lastName = sender.lastName;
        buyer.email = sender.email;
        buyer.city = sender.city;
        buyer.code = sender.code;
        buyer.street = sender.street;
        buyer.bldNo = sender.bldNo;
        buyer.aptNo = sender.aptNo;
        buyer.countryCode = sender.countryCode;
        buyer.customerType = INDIVIDUAL_CUSTOMER_TYPE;

        return buyer;
    }

    /**
     * Builds a new SerializableP24Info on each call from the current field values; later edits to
     * this Buyer do not reach an object already returned.
     */
    public SerializableP24Info createP24CustomerInfo() {
        SerializableP24Info p24Info = new SerializableP24Info();
        // The language is fixed to "pl" whatever country the buyer is in.
        p24Info.setLanguage("pl");
        // Street, building and apartment are joined as "street bldNo/aptNo", for example "Long
        // 5/12", or as "street bldNo" when there is no apartment.
        p24Info.setClientAddress(street+" "+bldNo+(aptNo == null || aptNo.isEmpty() ? "" : "/"+aptNo));
        p24Info.setClientCity(city);
        p24Info.setClientZipCode(code);
        // Name is "firstName lastName" joined by one space, for example "Ann" and "Lee" give "Ann
        // Lee"; a null part appears as "null".
        p24Info.setClientName(firstName + " " + lastName);
        p24Info.setClientCountry(countryCode);
        p24Info.setClientEmail(email);
        return p24Info;
    }
}
