/*
 * Gson model of the reply to creating a contact, holding the new id.
 */
package pl.cyrelor.addressbook.rest.responses;

import com.google.gson.annotations.SerializedName;

public class PostContactResponse {

    @SerializedName("id")
    public String id;

}
