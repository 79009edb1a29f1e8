/*
 * Describes one predefined card image from the category image list, with JSON keys bound through
 * the FIELD_ constants. The three URL fields hold relative paths, and their getters prefix them
 * with the service's base address. Symbol, name, price and contents can also be set in code.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PredefinedImageItem implements Serializable {
    /**
     * Orientation codes; orientation defaults to HORIZONTAL when the response has no
     * "imageOrientation".
     */
    public static final String HORIZONTAL = "HOR";
    public static final String VERTICAL = "VER";

    private static final String FIELD_GUID = "imageGuid";
    private static final String FIELD_NAME = "imageName";
    private static final String FIELD_PRICE = "price";
    private static final String FIELD_MINI = "miniURL";
    private static final String FIELD_BIG = "largeURL";
    private static final String FIELD_ORIGINAL = "originalURL";
    private static final String FIELD_CONTENTS = "contents";
    private static final String FIELD_ORIENTATION = "imageOrientation";

    @SerializedName(FIELD_GUID) private String guid;
    @SerializedName(FIELD_NAME) private String name;
    /**
     * Read as a number and kept as a double; stays 0.0 when the key is missing.
     */
    @SerializedName(FIELD_PRICE) private double price;
    @SerializedName(FIELD_MINI) private String miniUrl;
    @SerializedName(FIELD_BIG) private String bigUrl;
    @SerializedName(FIELD_ORIGINAL) private String originalURL;
    @SerializedName(FIELD_CONTENTS) private String contents;
    @SerializedName(FIELD_ORIENTATION) public String orientation = HORIZONTAL;

    // Image URLs arrive relative to the service's base address
    private String getUrl(String relative) {
        return "https://www.cards.example/".concat(relative);
    }

    public String getSymbol() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Builds the full address on each call from the stored relative path; the stored value itself
     * is never changed.
     */
    public String getMiniUrl() {
        return getUrl(miniUrl);
    }

    public String getBigUrl() {
        return getUrl(bigUrl);
    }

    public String getOriginalURL() {
        return getUrl(originalURL);
    }

    public String getContents() {
        return contents;
    }

    /**
     * Sets the same guid that getSymbol returns and that is sent as "imageGuid".
     */
    public void setSymbol(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    @Override
    public String toString() {
        // Shows the URL fields as stored, without the base address that the getters add.
        return "PredefinedImageItem{" +
                "guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", price=" + price +
                ", miniUrl='" + miniUrl + '\'' +
                ", bigUrl='" + bigUrl + '\'' +
                ", originalURL='" + originalURL + '\'' +
                ", contents='" + contents + '\'' +
                ", orientation='" + orientation + '\'' +
                '}';
    }
}
