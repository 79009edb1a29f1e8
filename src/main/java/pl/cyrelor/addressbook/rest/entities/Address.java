package pl.cyrelor.addressbook.rest.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One address book contact as the contacts API sends and receives it (Gson, by field name).
 */
public class Address implements Serializable {

    public String id;
    public String title;
    public String firstName;
    public String lastName;
    public String street;
    public String houseNo;
    public String flatNo;
    public String city;
    public String zipCode;
    public String countryCode;
    public String companyName;
    public String mailboxId;
    public String email;

    /**
     * Set locally while a delete is pending; transient keeps it out of the JSON.
     */
    public transient boolean tmpHidden;

    /**
     * The contact's groups; a group with selected set is one the contact belongs to.
     */
    public ArrayList<GroupDetails> groupDetails;
}
