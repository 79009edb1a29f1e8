/*
 * Holds one image category read from the category list response, with each JSON key bound through
 * the FIELD_ constants. id and order are public and can be written directly, while name, channel,
 * partner and the image count are only read through getters.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Category implements Serializable {
    /**
     * Named channel values; getChannel returns the raw string from the response, which can be
     * compared against these.
     */
    public static final String CHANNEL_ALL = "ALL";
    public static final String CHANNEL_INVISIBLE = "INVISIBLE";

    private static final String FIELD_ID = "categoryId";
    private static final String FIELD_NAME = "categoryName";
    private static final String FIELD_COUNT = "imageCount";
    private static final String FIELD_CHANNEL = "channel";
    private static final String FIELD_PARTNER = "partner";
    private static final String FIELD_ORDER = "order";

    @SerializedName(FIELD_ID) public String id;
    @SerializedName(FIELD_NAME) private String name;
    @SerializedName(FIELD_CHANNEL) private String channel;
    @SerializedName(FIELD_PARTNER) private String partner;
    /**
     * Count of images in the category, taken from "imageCount"; stays 0 when the key is absent.
     */
    @SerializedName(FIELD_COUNT) private int mCount;
    /**
     * Sort position taken from the "order" key; stays 0 when absent, so unordered categories tie
     * at 0.
     */
    @SerializedName(FIELD_ORDER) public int order;

    /**
     * The symbol is the category id itself, the same value that goes into
     * CategoryImagesListRequest.addCategoryId.
     */
    public String getSymbol() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getChannel() {
        return channel;
    }

    public String getPartner() {
        return partner;
    }

    public int getCount() {
        return mCount;
    }
}
