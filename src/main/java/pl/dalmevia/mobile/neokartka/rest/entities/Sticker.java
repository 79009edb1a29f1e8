/*
 * Gson model of one image with three relative paths and a guid; StickerContainer wraps a response
 * code and the list of images.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Sticker implements Serializable {

    public class StickerContainer {

        @SerializedName("code")
        int code;

        @SerializedName("images")
        public ArrayList<Sticker> stickers;

    }

    @SerializedName("miniURL")
    public String miniURL;

    /**
     * Each URL getter prepends the same fixed site prefix to the relative path. String.concat
     * needs the field to be non-null, so an unset path throws NullPointerException.
     */
    public String getMiniURL() {
        return "https://www.cards.example/".concat(miniURL);
    }

    @SerializedName("largeUrl")
    public String largeUrl;

    public String getLargeUrl() {
        return "https://www.cards.example/".concat(largeUrl);
    }

    @SerializedName("originalURL")
    public String originalURL;

    public String getOriginalURL() {
        return "https://www.cards.example/".concat(originalURL);
    }

    @SerializedName("imageGuid")
    public String imageGuid;

}
