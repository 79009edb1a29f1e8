/*
 * Gson model of a chosen-addresses reply; unlike the address-book page, size and the moreResult
 * flag arrive as strings.
 */
package pl.cyrelor.addressbook.rest.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pl.cyrelor.addressbook.rest.entities.Address;

public class GetChosenAddressResponse {

    @SerializedName("addressList")
    public List<Address> addressList = new ArrayList<>();

    @SerializedName("size")
    public String size;

    @SerializedName("moreResult")
    public String moreResult;
}
