/*
 * Serializable result of a rating call: Gson fills body and info from the "body" and "opis" keys,
 * while officeId has no mapping and is set by the caller.
 */
package pl.renririo.cyvarix.modules.offices.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RatingResponseData implements Serializable{
	@SerializedName("body")
	private Body body;

	@SerializedName("opis")
	private String info;

	private int officeId;

	public Body getBody() {
		return body;
	}

	public String getInfo() {
		return info;
	}

	public int getOfficeId() {
		return officeId;
	}

	public void setOfficeId(int officeId) {
		this.officeId = officeId;
	}
}
