/*
 * Holds the API base URL and the salt that is appended before hashing when requests are signed.
 */
package pl.renririo.cyvarix.modules.codesearch;

public class CodesearchMetaData {

  public static final String API_URL = "https://mobile.postcodes.example" + "/kody/api/1/";

  public static final String SALT = "&SIGNING_SALT_PLACEHOLDER";
}
