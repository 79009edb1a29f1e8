/*
 * Top-level body of the category list response: Gson fills categories from the "categories" JSON
 * array.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

public class CategoriesListResponse {
    private static final String FIELD_CATEGORIES = "categories";

    @SerializedName(FIELD_CATEGORIES) private Category[] categories;

    /**
     * Returns the deserialized array itself, or null when the key was missing from the response.
     */
    public Category[] getCategories() {
        return categories;
    }
}
