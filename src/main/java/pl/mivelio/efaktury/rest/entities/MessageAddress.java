/*
 * Postal and mailbox address of a message's sender or recipient, mapped through the SerializedName
 * keys. createFromContact copies an address-book Address into a new instance. It then calls
 * initAddressType, which sets recipientAddressType according to whether a company name is present.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import pl.cyrelor.addressbook.rest.entities.Address;

public class MessageAddress implements Serializable {

    @SerializedName("countryCode")
    public String countryCode;
    @SerializedName("ssoId")
    public String ssoId;
    @SerializedName("postTitle")
    public String postTitle;
    @SerializedName("preTitle")
    public String preTitle;
    @SerializedName("company")
    public String company;
    /**
     * The JSON key surname fills lastName; every other field here uses its own name as its key.
     */
    @SerializedName("surname")
    public String lastName;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("zipCode")
    public String zipCode;
    @SerializedName("city")
    public String city;
    @SerializedName("recipientAddressType")
    public String recipientAddressType;
    @SerializedName("nip")
    public String nip;
    @SerializedName("type")
    public String type;
    @SerializedName("mailboxId")
    public String mailboxId;
    @SerializedName("street")
    public String street;
    @SerializedName("email")
    public String email;
    @SerializedName("flatNo")
    public String flatNo;
    @SerializedName("streetNo")
    public String streetNo;

    /**
     * Because the field is transient, both Gson and Java serialization skip msgId, so it is never
     * read from or written to JSON and is lost on serialization.
     */
    public transient String msgId;

    public void initAddressType() {
        // A non-empty company gives COMPANY, while null or "" gives PERSONAL; a company of only
        // spaces still gives COMPANY, since only isEmpty is tested.
        if(company != null && !company.isEmpty()) {
            recipientAddressType = AddressValidationType.COMPANY;
        } else {
            recipientAddressType = AddressValidationType.PERSONAL;
        }
    }

    public static MessageAddress createFromContact(Address address) {
        // A null address throws NullPointerException at the first field read. Only names, company,
        // street, house number, city, zip, country and mailbox id are copied, so flatNo, email,
        // nip, titles and type stay null. initAddressType runs last so that it sees the copied
        // company.
        MessageAddress res = new MessageAddress();
        res.firstName = address.firstName;
        res.lastName = address.lastName;
        res.company = address.companyName;
        res.street = address.street;
        res.streetNo = address.houseNo;
        res.city = address.city;
        res.zipCode = address.zipCode;
        res.countryCode = address.countryCode;
        res.mailboxId = address.mailboxId;
        res.initAddressType();
        return res;
    }

    public static class AddressType {
        public static final String SENDER = "SENDER";
        public static final String RECIPIENT = "RECIPIENT";
    }

    public static class AddressValidationType {
        public static final String COMPANY = "COMPANY";
        public static final String PERSONAL = "PERSONAL";
    }
}
