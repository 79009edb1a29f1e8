/*
 * Gson model holding the list of address groups; the list starts empty rather than null.
 */
package pl.cyrelor.addressbook.rest.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pl.cyrelor.addressbook.rest.entities.GroupDetails;

public class GetGroupListResponse {
    @SerializedName("addressGroupList")
    public List<GroupDetails> addressGroupList = new ArrayList<>();
}
