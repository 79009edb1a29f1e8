/*
 * Holds the JSON "collages" array. Gson leaves the list null when that key is missing.
 */
package pl.dalmevia.mobile.neokartka.cardmodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CollagesContainer {
	@SerializedName("collages")
	ArrayList<Collage> collageList;

	public List<Collage> getCollageList()
	{
		return collageList;
	}

}
