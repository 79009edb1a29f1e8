/*
 * Request body that asks for the images of one or more categories: addCategoryId appends ids to
 * the "categoryIds" array, and three public flags choose templates, frames or cliparts.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CategoryImagesListRequest {
    private static final String FIELD_CATEGORY_IDS = "categoryIds";

    /**
     * Starts empty and keeps insertion order; a repeated id is appended again rather than merged.
     */
    @SerializedName(FIELD_CATEGORY_IDS) private ArrayList<String> categoryIds = new ArrayList<>();
    /**
     * Each flag is sent as false unless a caller sets it before serialization.
     */
    @SerializedName("template") public boolean template = false;
    @SerializedName("frame") public boolean frame = false;
    @SerializedName("clipart") public boolean clipart = false;

    public void addCategoryId(String id) {
        categoryIds.add(id);
    }
}
