/*
 * Gson target for formats.json, whose formats array fills formatsList.
 */
package pl.dalmevia.mobile.neokartka.cardmodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FormatsContainer {
    @SerializedName("formats")
    public ArrayList<Format> formatsList;
}
