/*
 * Gson-mapped response of the stamp-list call: a code and message, plus an items block holding one
 * page of stamps and a flag saying whether another page follows.
 */
package pl.renririo.cyvarix.modules.tracking.neostamp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class NeoStampsContainer implements Serializable {

  @SerializedName("code")
  public String responseCode;

  @SerializedName("message")
  public String message;
  
  @SerializedName("items")
  public Items container;

  public class Items implements Serializable {
    
    @SerializedName("more")
    public boolean more;
    
    @SerializedName("clientRegisteredStamps")
    public ArrayList<NeoStamp> stamps;
  }
}
