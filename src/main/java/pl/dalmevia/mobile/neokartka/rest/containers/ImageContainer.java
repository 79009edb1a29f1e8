/*
 * Holds the image identifier from a JSON response: Gson binds the "imageGuid" key to guid, and
 * getGuid returns it read-only.
 */
package pl.dalmevia.mobile.neokartka.rest.containers;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ImageContainer implements Serializable {
    public static final String FIELD_GUID = "imageGuid";

    @SerializedName(FIELD_GUID) private String guid;

    public String getGuid() {
        return guid;
    }
}
