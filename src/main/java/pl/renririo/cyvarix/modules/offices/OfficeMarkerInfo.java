/*
 * Holds the type, id and optional rating data that the info window shows for one marker. Equality
 * depends on type and id only, so two instances with different ratings can still be equal map
 * keys.
 */
package pl.renririo.cyvarix.modules.offices;

public class OfficeMarkerInfo {
	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_GROUP = 2;
	
	public int type;			// TYPE_SINGLE or TYPE_GROUP
	public int id;
	/**
	 * Stays null until a rating is set; the info window treats null as no rating.
	 */
	public Float avgRank = null;
	public int ratings = 0;
	
	public OfficeMarkerInfo(int type, int id) {
		this.type = type;
		this.id = id;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals; for id 5 and type 1 it gives (31 + 5) * 31 + 1 =
		// 1117.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OfficeMarkerInfo other = (OfficeMarkerInfo) obj;
		if (id != other.id)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}
