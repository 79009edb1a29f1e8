/*
 * Gson-mapped, serializable record of one registered stamp, with fields filled from their
 * annotated JSON keys.
 */
package pl.renririo.cyvarix.modules.tracking.neostamp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NeoStamp implements Serializable {

  /**
   * Kept raw; callers strip the parentheses with prepareTrackingId before using it as a row id.
   */
  @SerializedName("rNumber")
  public String trackingId;
  
  @SerializedName("stampNr")
  public String stampId;

  @SerializedName("state")
  public String state;

  @SerializedName("dMatrix")
  public String dMatrix;

  @SerializedName("dateCreated")
  public String created;
}
