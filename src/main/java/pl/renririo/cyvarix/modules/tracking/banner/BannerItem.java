/*
 * Gson-mapped, serializable model of one banner. Each private field is filled from the JSON key in
 * its SerializedName, so renaming a field is harmless, but changing an annotation changes which
 * key is read.
 */
package pl.renririo.cyvarix.modules.tracking.banner;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerItem implements Serializable {

  @SerializedName("bannerPath")
  private String path;

  @SerializedName("destinationURL")
  private String url;

  @SerializedName("backgroundColor")
  private String backgroundColor;
  
  @SerializedName("placement")
  private String placement;
  
  @SerializedName("destinationURI")
  private String destinationUri;  

  /**
   * If the key is absent from the JSON, this keeps its default of false.
   */
  @SerializedName("flagActive")
  private boolean isActive;

  public boolean isActive() {
    return isActive;
  }

  public String getPath() {
    return path;
  }

  public String getUrl() {
    return url;
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }

  public String getPlacement() {
    return placement;
  }

  public String getDestinationUri() {
    return destinationUri;
  }
}
