/*
 * Gson model of one page of the address book: the address list, its size and whether more results
 * follow.
 */
package pl.cyrelor.addressbook.rest.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pl.cyrelor.addressbook.rest.entities.Address;

public class GetAddressBookResponse {

     @SerializedName("addressList")
     public List<Address> addressList = new ArrayList<>();

     @SerializedName("size")
     public int size;

     @SerializedName("moreResults")
     public boolean moreResults;
  }
