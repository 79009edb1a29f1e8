/*
 * Reply to message creation: the inherited ErrorResponse fields plus the new id.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

public class NewMessageResponse extends ErrorResponse {

    @SerializedName("id")
    public String id;

}
