/*
 * Describes one card recipient in the pre-order request: address and contact fields, plus card
 * texts that Order's setters copy in. It builds a multi-line address label and a display name, and
 * tells whether the recipient's Country differs from Poland. equals and hashCode use the same
 * thirteen address and contact fields, so recipients that differ only in card texts count as
 * equal.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import pl.cyvarix.common.db.countries.Country;

public class Recipient implements Serializable {
    @SerializedName("city") @Order.PreOrderRequest public String city;
    @SerializedName("prefix") @Order.PreOrderRequest public String prefix;
    @SerializedName("houseNr") @Order.PreOrderRequest public String bldNo;
    @SerializedName("street") @Order.PreOrderRequest public String street;
    @SerializedName("apartmentNr") @Order.PreOrderRequest public String aptNo;
    @SerializedName("firstName") @Order.PreOrderRequest public String firstName;
    @SerializedName("lastName") @Order.PreOrderRequest public String lastName;
    @SerializedName("postalCode") @Order.PreOrderRequest public String code;
    @SerializedName("companyName") @Order.PreOrderRequest public String company;
    @SerializedName("phone") @Order.PreOrderRequest public String phone = "24585452";
    @SerializedName("email") @Order.PreOrderRequest public String email = "email@email.pt";
    @SerializedName("countryCode") @Order.PreOrderRequest public String countryCode;
    @SerializedName("cardTitle") @Order.PreOrderRequest public String cardTitle = "Card title";
    @SerializedName("cardSalutation") @Order.PreOrderRequest public String cardSalutation = "card Salutation";
    /**
     * Filled by Order.setSecondGreetings and sent under the key "cardAdditionalContents".
     */
    @SerializedName("cardAdditionalContents") @Order.PreOrderRequest public String cardSecondGreetings;
    /**
     * Filled by Order.setFirstGreetings and sent under the key "cardContents".
     */
    @SerializedName("cardContents") @Order.PreOrderRequest public String cardGreetings;
    @SerializedName("cardSignature") @Order.PreOrderRequest public String cardSignature = "Card signature";

    /**
     * Has no SerializedName or message annotation; isFromAbroad reads it, and equals and hashCode
     * compare it.
     */
    public Country country;

    /**
     * Builds up to five lines: optional company, optional prefix, then name, street line and
     * postcode with city. For example, with no company or prefix this gives "Ann Lee\nMain
     * 5/12\n00-950 Town", with no trailing newline.
     */
    public String getRecipientNiceString() {
        StringBuilder sb = new StringBuilder();
        if (company != null && !company.isEmpty()) sb.append(company).append("\n");
        if (prefix != null && !prefix.isEmpty()) sb.append(prefix).append("\n");
        sb.append(firstName).append(" ").append(lastName).append("\n");
        sb.append(street).append(" ").append(bldNo);
        // A null or empty apartment leaves "Main 5" without a slash.
        if (aptNo != null && !aptNo.isEmpty()) sb.append("/").append(aptNo);
        sb.append("\n");
        sb.append(code).append(" ").append(city);

        return sb.toString();
    }

    /**
     * Falls back to company only when both name parts are null or empty; if just one part is set,
     * the other shows as "null", for example "Ann null".
     */
    public String getNiceName() {
        if ((firstName == null || firstName.isEmpty()) && (lastName == null || lastName.isEmpty())) {
            return company;
        }
        return firstName + " " + lastName;
    }

    /**
     * country must not be null and must carry a countryId; the result is true for any id not equal
     * to the one from Country.getPoland.
     */
    public boolean isFromAbroad() {
        Country poland = Country.getPoland();
        return !country.countryId.equals(poland.countryId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Recipient recipient = (Recipient) o;

        if (aptNo != null ? !aptNo.equals(recipient.aptNo) : recipient.aptNo != null) return false;
        // city, code, countryCode, firstName, bldNo, lastName and street are compared without a
        // null check, so both recipients must have them set; the other fields treat two nulls as
        // equal.
        if (!city.equals(recipient.city)) return false;
        if (!code.equals(recipient.code)) return false;
        if (company != null ? !company.equals(recipient.company) : recipient.company != null)
            return false;
        if (!countryCode.equals(recipient.countryCode)) return false;
        // Uses Country.equals, while isFromAbroad compares only countryId.
        if (country != null ? !country.equals(recipient.country) : recipient.country != null)
            return false;
        if (email != null ? !email.equals(recipient.email) : recipient.email != null) return false;
        if (!firstName.equals(recipient.firstName)) return false;
        if (!bldNo.equals(recipient.bldNo)) return false;
        if (!lastName.equals(recipient.lastName)) return false;
        if (phone != null ? !phone.equals(recipient.phone) : recipient.phone != null) return false;
        if (prefix != null ? !prefix.equals(recipient.prefix) : recipient.prefix != null)
            return false;
        if (!street.equals(recipient.street)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, using the usual 31 multiplier, so
        // equal recipients get equal hashes; the same seven fields must be non-null here as in
        // equals.
        int result = city.hashCode();
        result = 31 * result + bldNo.hashCode();
        result = 31 * result + (company != null ? company.hashCode() : 0);
        result = 31 * result + countryCode.hashCode();
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + firstName.hashCode();
        result = 31 * result + (aptNo != null ? aptNo.hashCode() : 0);
        result = 31 * result + lastName.hashCode();
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + code.hashCode();
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        result = 31 * result + street.hashCode();
        return result;
    }
}
