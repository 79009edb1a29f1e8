/*
 * Holds the current terms version number and the link to the terms text, read by Gson from the
 * version and link keys.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

public class TermsVersion {
    private static final String FIELD_TERMS_VERSION = "version";
    private static final String FIELD_TERMS_URL = "link";

    @SerializedName(FIELD_TERMS_VERSION)
    private int mTermsVersionCode;

    @SerializedName(FIELD_TERMS_URL)
    private String mTermsUrl;


    public String getTermsUrl() {
        return mTermsUrl;
    }

    /**
     * Returns the integer read from the version key.
     */
    public int getTermsTimestamp() {
        return mTermsVersionCode;
    }
}
