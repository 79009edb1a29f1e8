/*
 * Plain serializable holder pairing a rating with an office id. Only rating carries @Expose, so a
 * Gson instance set to require @Expose writes rating alone and leaves officeId out of the JSON.
 */
package pl.renririo.cyvarix.modules.offices.rest.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RatingRequestHolder implements Serializable {

	@Expose
	@SerializedName("rating")
	private int rating;

	private int officeId;

	public RatingRequestHolder(){}

	public RatingRequestHolder(int rating, int officeId) {
		this.rating = rating;
		this.officeId = officeId;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getOfficeId() {
		return officeId;
	}

	public void setOfficeId(int officeId) {
		this.officeId = officeId;
	}
}
