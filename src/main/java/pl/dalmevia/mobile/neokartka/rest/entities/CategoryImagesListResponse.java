/*
 * Response carrying the images of the requested categories together with a response code. Gson
 * binds the code through FIELD_RESPONSE_CODE.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

public class CategoryImagesListResponse {
    public static final String FIELD_IMAGES = "images";
    public static final String FIELD_RESPONSE_CODE = "code";

    /**
     * Unlike responseCode this field has no SerializedName, so FIELD_IMAGES does not bind to it;
     * it is set through setImages.
     */
    private PredefinedImageItem[] images_array;
    @SerializedName(FIELD_RESPONSE_CODE) public String responseCode;

    public PredefinedImageItem[] getImages() {
        return images_array;
    }

    /**
     * Stores the given array itself, not a copy, so later changes to that array show through
     * getImages.
     */
    public void setImages(PredefinedImageItem[] images) {
        this.images_array = images;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
