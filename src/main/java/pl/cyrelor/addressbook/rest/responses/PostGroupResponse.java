/*
 * Gson model of the reply to creating a group, holding the new id.
 */
package pl.cyrelor.addressbook.rest.responses;

import com.google.gson.annotations.SerializedName;

public class PostGroupResponse {

  @SerializedName("id")
  public String id;

}
