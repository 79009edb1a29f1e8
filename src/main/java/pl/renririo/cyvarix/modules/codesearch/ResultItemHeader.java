/*
 * Location header for a group of results: street, voivodeship, commune and city, plus an id.
 * getFormattedDetails builds the text line for display, and isSameCategory decides whether two
 * headers describe the same place by comparing the four text fields, each null-aware, much like
 * equals but leaving out id.
 */
package pl.renririo.cyvarix.modules.codesearch;

public class ResultItemHeader {

	public long id;
	public String street;
	public String voivodeship;
	public String commune;
	public String city;

	public ResultItemHeader(String street, String voivodeship, String commune, String city) {
		super();
		this.street = street;
		this.voivodeship = voivodeship;
		this.commune = commune;
		this.city = city;
	}
	
	public String getFormattedDetails() {
		// When commune and city are equal the commune is shown once, so "A", "B", "B" gives "A, B"
		// instead of "A, B, B".
		if (commune.equals(city)) {
			return voivodeship + ", " + city;
		}
		return voivodeship + ", " + commune + ", " + city;
	}

	public boolean isSameCategory(ResultItemHeader rhead) {
		if (this == rhead)
			return true;
		if (rhead == null)
			return false;
		// Exact class match is needed, so an instance of a subclass never counts as the same
		// category.
		if (getClass() != rhead.getClass())
			return false;
		if (city == null) {
			if (rhead.city != null)
				return false;
		} else if (!city.equals(rhead.city))
			return false;
		if (commune == null) {
			if (rhead.commune != null)
				return false;
		} else if (!commune.equals(rhead.commune))
			return false;
		if (street == null) {
			if (rhead.street != null)
				return false;
		} else if (!street.equals(rhead.street))
			return false;
		if (voivodeship == null) {
			if (rhead.voivodeship != null)
				return false;
		} else if (!voivodeship.equals(rhead.voivodeship))
			return false;
		return true;
	}
	
}
