/*
 * Holds the twelve card address strings shared by its subclasses and turns them into a URL-encoded
 * form string whose keys are scoped by an address name. Every field starts as an empty string and
 * can be changed through the synchronized accessors or directly by subclasses. toUrlParams reads
 * the fields in a fixed order. toJSONObject only returns addressJsonObject, which this class never
 * assigns, so it is null unless a subclass stores one.
 */
package pl.dalmevia.mobile.neokartka.service.entities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public abstract class AAddress {

	/**
	 * Charset name passed to URLEncoder; UTF-8 is a charset that every Java platform must support.
	 */
	private static final String	ENCODE	= "UTF-8";

	/**
	 * Builds key=value pairs joined by "&", with no leading "?". Each key is
	 * createStartAddress(addressName, field), and both the key and the value are URL-encoded, so
	 * the brackets in the key are escaped. For example, with addressName "1" and city "Nowy Targ"
	 * the pair becomes address%281%29.cardCity=Nowy+Targ. The pairs come in this order:
	 * salutation, recipient, company name, prefix, street, street number, house number, postcode,
	 * city, title, signature, contents.
	 */
	public String toUrlParams(String addressName) {
		StringBuilder sb = new StringBuilder();
		try {
			// Six fields (salutation, company name, prefix, house number, title, signature) are
			// null-checked, and a null one is sent with an empty value, so its key is still
			// present in the output.
			if (cardSalutation != null) {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardSalutation"), ENCODE)).append("=");
				sb.append(URLEncoder.encode(cardSalutation, ENCODE)).append("&");
			} else {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardSalutation"), ENCODE)).append("=");
				sb.append("").append("&");
			}
			// Recipient, street, street number, postcode, city and contents are encoded without a
			// null check, so they must be non-null when this runs; URLEncoder.encode throws
			// NullPointerException for a null string.
			sb.append(URLEncoder.encode(createStartAddress(addressName, "cardRecipient"), ENCODE)).append("=");
			sb.append(URLEncoder.encode(cardRecipient, ENCODE)).append("&");

			if (cardCompanyName != null) {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardCompanyName"), ENCODE)).append("=");
				sb.append(URLEncoder.encode(cardCompanyName, ENCODE)).append("&");
			} else {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardCompanyName"), ENCODE)).append("=");
				sb.append("").append("&");
			}

			if (cardPrafix != null) {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardPrafix"), ENCODE)).append("=");
				sb.append(URLEncoder.encode(cardPrafix, ENCODE)).append("&");
			} else {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardPrafix"), ENCODE)).append("=");
				sb.append("").append("&");
			}
			sb.append(URLEncoder.encode(createStartAddress(addressName, "cardStreet"), ENCODE)).append("=");
			sb.append(URLEncoder.encode(cardStreet, ENCODE)).append("&");
			sb.append(URLEncoder.encode(createStartAddress(addressName, "cardStreetNo"), ENCODE)).append("=");
			sb.append(URLEncoder.encode(cardStreetNo, ENCODE)).append("&");
			if (cardHouseNo != null) {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardHouseNo"), ENCODE)).append("=");
				sb.append(URLEncoder.encode(cardHouseNo, ENCODE)).append("&");
			} else {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardHouseNo"), ENCODE)).append("=");
				sb.append("").append("&");
			}
			sb.append(URLEncoder.encode(createStartAddress(addressName, "cardPostcode"), ENCODE)).append("=");
			sb.append(URLEncoder.encode(cardPostcode, ENCODE)).append("&");
			sb.append(URLEncoder.encode(createStartAddress(addressName, "cardCity"), ENCODE)).append("=");
			sb.append(URLEncoder.encode(cardCity, ENCODE)).append("&");
			if (cardTitle != null) {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardTitle"), ENCODE)).append("=");
				sb.append(URLEncoder.encode(cardTitle, ENCODE)).append("&");
			} else {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardTitle"), ENCODE)).append("=");
				sb.append("").append("&");
			}

			if (cardSignature != null) {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardSignature"), ENCODE)).append("=");
				sb.append(URLEncoder.encode(cardSignature, ENCODE)).append("&");
			} else {
				sb.append(URLEncoder.encode(createStartAddress(addressName, "cardSignature"), ENCODE)).append("=");
				sb.append("").append("&");
			}
			sb.append(URLEncoder.encode(createStartAddress(addressName, "cardContents"), ENCODE)).append("=");
			// The last pair gets no trailing "&", so the string ends on the contents value.
			sb.append(URLEncoder.encode(cardContents, ENCODE));

		} catch (UnsupportedEncodingException e) {
			// Only reached if the UTF-8 charset were unsupported, which the Java platform rules
			// out, so this branch is not expected to run.
			sb.append(createStartAddress(addressName, "cardSalutation")).append(URLEncoder.encode(cardSalutation))
					.append("&");
			sb.append(createStartAddress(addressName, "cardRecipient")).append(URLEncoder.encode(cardRecipient))
					.append("&");
			sb.append(createStartAddress(addressName, "cardCompanyName")).append(URLEncoder.encode(cardCompanyName))
					.append("&");
			sb.append(createStartAddress(addressName, "cardPrafix")).append(URLEncoder.encode(cardPrafix)).append("&");
			sb.append(createStartAddress(addressName, "cardStreet")).append(URLEncoder.encode(cardStreet)).append("&");
			sb.append(createStartAddress(addressName, "cardStreetNo")).append(URLEncoder.encode(cardStreetNo)).append(
					"&");
			sb.append(createStartAddress(addressName, "cardHouseNo")).append(URLEncoder.encode(cardHouseNo)).append("&");
			sb.append(createStartAddress(addressName, "cardPostcode")).append(URLEncoder.encode(cardPostcode)).append(
					"&");
			sb.append(createStartAddress(addressName, "cardCity")).append(URLEncoder.encode(cardCity)).append("&");
			sb.append(createStartAddress(addressName, "cardTitle")).append(URLEncoder.encode(cardTitle)).append("&");
			sb.append(createStartAddress(addressName, "cardContents")).append(URLEncoder.encode(cardContents))
					.append("&");
			sb.append(createStartAddress(addressName, "cardSignature")).append(URLEncoder.encode(cardSignature));

		}
		return sb.toString();
	}

	/**
	 * All twelve fields start as empty strings, so a fresh instance sends every key with an empty
	 * value. Subclasses assign these fields directly, without going through the setters.
	 */
	protected String	cardSalutation	= "", cardRecipient = "", cardCompanyName = "", cardPrafix = "",
			cardStreet = "", cardStreetNo = "", cardHouseNo = "", cardPostcode = "", cardCity = "", cardTitle = "",
			cardContents = "", cardSignature = "";

	/**
	 * Address stores its JSON form here; it stays null for any instance that never assigns it.
	 */
	protected JSONObject	addressJsonObject;

	/**
	 * Returns the stored object as is, or null if nothing has been stored. Address and
	 * OrderCartItem override this method to rebuild the object from the fields instead.
	 */
	public JSONObject toJSONObject() {
		return addressJsonObject;
	}

	/**
	 * Forms the key before encoding: for example, ("home", "cardCity") gives
	 * "address(home).cardCity". A null name becomes "address(null)..." through string
	 * concatenation.
	 */
	private String createStartAddress(String addressName, String startName) {
		return "address(" + addressName + ")." + startName;
	}

	/**
	 * These accessors lock on the instance, so a value set in one thread is visible to a later get
	 * in another thread.
	 */
	public synchronized String getCardSalutation() {
		return cardSalutation;
	}

	public synchronized void setCardSalutation(String adresCardSalutation) {
		this.cardSalutation = adresCardSalutation;
	}

	public synchronized String getCardRecipient() {
		return cardRecipient;
	}

	public synchronized void setCardRecipient(String adresCardRecipient) {
		this.cardRecipient = adresCardRecipient;
	}

	public synchronized String getCardPrafix() {
		return cardPrafix;
	}

	public synchronized void setCardPrafix(String adresCardPrefix) {
		this.cardPrafix = adresCardPrefix;
	}

	public synchronized String getCardStreet() {
		return cardStreet;
	}

	public synchronized void setCardStreet(String adresCardStreet) {
		this.cardStreet = adresCardStreet;
	}

	public synchronized String getCardStreetNo() {
		return cardStreetNo;
	}

	public synchronized void setCardStreetNo(String adresCardStreetNo) {
		this.cardStreetNo = adresCardStreetNo;
	}

	public synchronized String getCardHouseNo() {
		return cardHouseNo;
	}

	public synchronized void setCarHouseNo(String adresCardHouseNo) {
		this.cardHouseNo = adresCardHouseNo;
	}

	public synchronized String getCardPostCode() {
		return cardPostcode;
	}

	public synchronized void setCardPostCode(String adresCardPostCode) {
		this.cardPostcode = adresCardPostCode;
	}

	public synchronized String getCardCity() {
		return cardCity;
	}

	public synchronized void setCardCity(String adresCardCity) {
		this.cardCity = adresCardCity;
	}

	public synchronized String getCardTitle() {
		return cardTitle;
	}

	public synchronized void setCardTitle(String adresCardTitle) {
		this.cardTitle = adresCardTitle;
	}

	public synchronized String getCardContents() {
		return cardContents;
	}

	public synchronized void setCardContents(String adresCardContents) {
		this.cardContents = adresCardContents;
	}

	public synchronized String getCardSignature() {
		return cardSignature;
	}

	public synchronized void setCardSignature(String adresCardSignature) {
		this.cardSignature = adresCardSignature;
	}

	public synchronized String getCardCompanyName() {
		return cardCompanyName;
	}

	public synchronized void setCardCompanyName(String adresCardCompanyName) {
		this.cardCompanyName = adresCardCompanyName;
	}

}
