/*
 * Constants for the stamp-sync preference, plus a helper that puts tracking numbers into their
 * stored form.
 */
package pl.renririo.cyvarix.modules.tracking.neostamp;

public class NeoStampUtils {

  public static final int SYNC_STAMPS_NOT_SPECIFIED = -1;
  public static final int DO_NOT_SYNC_STAMPS = 0;
  public static final int SYNC_STAMPS = 1;
  public static final String PREFS_SYNC_NEOSTAMPS = "sync_neostamps";
  
  /**
   * Removes every "(" and ")", so "(00)123" becomes "00123"; a null argument throws
   * NullPointerException.
   */
  public static String prepareTrackingId(String trackingId) {
    return trackingId.replace("(", "").replace(")", "");
  }
}
