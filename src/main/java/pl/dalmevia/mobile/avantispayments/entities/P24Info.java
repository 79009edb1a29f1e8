/*
 * Holds a client's address, city, country, email, name, zip code and language as plain strings,
 * with one getter and one setter per field. No method checks or transforms a value, so nulls and
 * empty strings pass through unchanged.
 */
package pl.dalmevia.mobile.avantispayments.entities;

public class P24Info {
	/**
	 * The fields are public, so callers can assign them directly; the setters do nothing beyond
	 * that assignment.
	 */
	public String clientAddress;
	public String clientCity;
	public String clientCountry;
	public String clientEmail;
	public String clientName;
	public String clientZipCode;
	public String language;
	
	public String getClientAddress() {
		return clientAddress;
	}
	public String getClientCity() {
		return clientCity;
	}
	public String getClientCountry() {
		return clientCountry;
	}
	public String getClientEmail() {
		return clientEmail;
	}
	public String getClientName() {
		return clientName;
	}
	public String getClientZipCode() {
		return clientZipCode;
	}
	public String getLanguage() {
		return language;
	}
	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}
	public void setClientCity(String clientCity) {
		this.clientCity = clientCity;
	}
	public void setClientCountry(String clientCountry) {
		this.clientCountry = clientCountry;
	}
	public void setClientEmail(String clientEmail) {
		this.clientEmail = clientEmail;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	public void setClientZipCode(String clientZipCode) {
		this.clientZipCode = clientZipCode;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
}
