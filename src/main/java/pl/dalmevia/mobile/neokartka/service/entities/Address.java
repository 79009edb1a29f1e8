/*
 * Maps the inherited card fields to and from JSON using the key constants, which match the field
 * names that toUrlParams uses. A JSON string fills the fields and keeps the parsed object.
 * toJSONObject later rebuilds a fresh object from the current fields and replaces the stored one,
 * and toString prints that rebuilt object.
 */
package pl.dalmevia.mobile.neokartka.service.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Address extends AAddress {
	/**
	 * JSON keys for the twelve card fields. OrderCartItem reuses them, so the card part of its
	 * JSON uses the same names.
	 */
	public static final String	ADRES_CARD_SALUTATION		= "cardSalutation";
	public static final String	ADRES_CARD_RECIPIENT		= "cardRecipient";
	public static final String	ADRES_CARD_COMPANYNAME		= "cardCompanyName";
	public static final String	ADRES_CARD_PREFIX			= "cardPrafix";
	public static final String	ADRES_CARD_STREET			= "cardStreet";
	public static final String	ADRES_CARD_STREET_NO		= "cardStreetNo";
	public static final String	ADRES_CARD_HOUSE_NO			= "cardHouseNo";
	public static final String	ADRES_CARD_POST_CODE		= "cardPostcode";
	public static final String	ADRES_CARD_CITY				= "cardCity";
	public static final String	ADRES_CARD_TITLE			= "cardTitle";
	public static final String	ADRES_CARD_CONTENTS			= "cardContents";
	public static final String	ADRES_CARD_SIGNATURE		= "cardSignature";

	/**
	 * Leaves every field at its inherited empty string.
	 */
	public Address() {

	}

	/**
	 * Copies only the keys that are present, so a missing key keeps its empty default. On a
	 * JSONException the stack trace is printed, any fields read before the failure keep their
	 * values, and addressJsonObject stays null. Malformed text fails at the parse, before any
	 * field is set.
	 */
	public Address(String json) {
		try {
			JSONObject adress = new JSONObject(json);
			if (adress.has(ADRES_CARD_SALUTATION))
				cardSalutation = adress.getString(ADRES_CARD_SALUTATION);
			if (adress.has(ADRES_CARD_RECIPIENT))
				cardRecipient = adress.getString(ADRES_CARD_RECIPIENT);
			if (adress.has(ADRES_CARD_COMPANYNAME))
				cardCompanyName = adress.getString(ADRES_CARD_COMPANYNAME);
			if (adress.has(ADRES_CARD_PREFIX))
				cardPrafix = adress.getString(ADRES_CARD_PREFIX);

			if (adress.has(ADRES_CARD_STREET))
				cardStreet = adress.getString(ADRES_CARD_STREET);
			if (adress.has(ADRES_CARD_STREET_NO))
				cardStreetNo = adress.getString(ADRES_CARD_STREET_NO);
			if (adress.has(ADRES_CARD_HOUSE_NO))
				cardHouseNo = adress.getString(ADRES_CARD_HOUSE_NO);
			if (adress.has(ADRES_CARD_POST_CODE))
				cardPostcode = adress.getString(ADRES_CARD_POST_CODE);

			if (adress.has(ADRES_CARD_CITY))
				cardCity = adress.getString(ADRES_CARD_CITY);

			if (adress.has(ADRES_CARD_TITLE))
				cardTitle = adress.getString(ADRES_CARD_TITLE);

			if (adress.has(ADRES_CARD_CONTENTS))
				cardContents = adress.getString(ADRES_CARD_CONTENTS);
			if (adress.has(ADRES_CARD_SIGNATURE))
				cardSignature = adress.getString(ADRES_CARD_SIGNATURE);
			// Assigned only after every key has been read, so it is set only when parsing fully
			// succeeds.
			this.addressJsonObject = adress;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the JSON on every call, so the text reflects the current fields rather than the
	 * string given to the constructor.
	 */
	public String toString() {
		return toJSONObject().toString();
	}

	/**
	 * Creates a new object on each call and overwrites addressJsonObject, which drops any extra
	 * keys the parsed input had beyond these twelve.
	 */
	public JSONObject toJSONObject() {
		addressJsonObject = new JSONObject();
		try {
			addressJsonObject.put(ADRES_CARD_SALUTATION, cardSalutation);
			addressJsonObject.put(ADRES_CARD_RECIPIENT, cardRecipient);
			addressJsonObject.put(ADRES_CARD_COMPANYNAME, cardCompanyName);
			addressJsonObject.put(ADRES_CARD_PREFIX, cardPrafix);

			addressJsonObject.put(ADRES_CARD_STREET, cardStreet);
			addressJsonObject.put(ADRES_CARD_STREET_NO, cardStreetNo);
			addressJsonObject.put(ADRES_CARD_HOUSE_NO, cardHouseNo);
			addressJsonObject.put(ADRES_CARD_POST_CODE, cardPostcode);
			addressJsonObject.put(ADRES_CARD_CITY, cardCity);

			addressJsonObject.put(ADRES_CARD_TITLE, cardTitle);

			addressJsonObject.put(ADRES_CARD_CONTENTS, cardContents);

			addressJsonObject.put(ADRES_CARD_SIGNATURE, cardSignature);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return addressJsonObject;
	}

}
