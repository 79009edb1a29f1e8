/*
 * Adds an id, symbol, price and status, all kept as strings, to the inherited card fields, and
 * maps the combined set to and from one flat JSON object. The order fields use the OCI_ keys, and
 * the card fields reuse the Address keys, so the card part of the JSON matches the format Address
 * uses. The company name is left out of this mapping: neither constructor nor toJSONObject touches
 * it, but the inherited toUrlParams still sends it.
 */
package pl.dalmevia.mobile.neokartka.service.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCartItem extends AAddress {
	public static final String	OCI_ID		= "id";
	public static final String	OCI_SYMBOL	= "symbol";
	public static final String	OCI_PRICE	= "price";
	public static final String	OCI_STATUS	= "status";
	/**
	 * Unlike the inherited card fields, these start as null rather than as empty strings.
	 */
	private String				id, symbol, price, status;
	/**
	 * Holds the last object built by toJSONObject; the inherited addressJsonObject is never set by
	 * this class.
	 */
	private JSONObject			ociJsonObject;

	/**
	 * id, symbol, price and status stay null, and the card fields keep their empty defaults.
	 */
	public OrderCartItem() {

	}

	// the second argument is not stored
	public OrderCartItem(String id, String name, String symbol, String price, String status, String cardSalutation,
			String cardRecipient, String cardPrafix, String cardStreet, String cardStreetNo, String cardHouseNo,
			String cardPostcode, String cardCity, String cardTitle, String cardContents, String cardSignature) {
		// The company name is not a parameter, so it keeps its empty default.
		super();
		this.id = id;
		this.symbol = symbol;
		this.price = price;
		this.status = status;

		// Card arguments are stored as given, including any nulls.
		this.cardSalutation = cardSalutation;
		this.cardRecipient = cardRecipient;
		this.cardPrafix = cardPrafix;
		this.cardStreet = cardStreet;
		this.cardStreetNo = cardStreetNo;
		this.cardHouseNo = cardHouseNo;
		this.cardPostcode = cardPostcode;
		this.cardCity = cardCity;
		this.cardTitle = cardTitle;
		this.cardContents = cardContents;
		this.cardSignature = cardSignature;
	}

	/**
	 * Builds a new object from the current fields on each call. A null field is left out, because
	 * put with a null value removes the key. The company name is never written.
	 */
	public JSONObject toJSONObject() {
		ociJsonObject = new JSONObject();
		try {
			ociJsonObject.put(OCI_ID, id);
			ociJsonObject.put(OCI_SYMBOL, symbol);
			ociJsonObject.put(OCI_PRICE, price);
			ociJsonObject.put(OCI_STATUS, status);

			ociJsonObject.put(Address.ADRES_CARD_SALUTATION, cardSalutation);
			ociJsonObject.put(Address.ADRES_CARD_RECIPIENT, cardRecipient);
			ociJsonObject.put(Address.ADRES_CARD_PREFIX, cardPrafix);
			ociJsonObject.put(Address.ADRES_CARD_STREET, cardStreet);
			ociJsonObject.put(Address.ADRES_CARD_STREET_NO, cardStreetNo);
			ociJsonObject.put(Address.ADRES_CARD_HOUSE_NO, cardHouseNo);
			ociJsonObject.put(Address.ADRES_CARD_POST_CODE, cardPostcode);
			ociJsonObject.put(Address.ADRES_CARD_CITY, cardCity);
			ociJsonObject.put(Address.ADRES_CARD_TITLE, cardTitle);
			ociJsonObject.put(Address.ADRES_CARD_CONTENTS, cardContents);
			ociJsonObject.put(Address.ADRES_CARD_SIGNATURE, cardSignature);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ociJsonObject;
	}

	/**
	 * Follows the same pattern as Address(String): only keys that are present are copied, and the
	 * others keep their defaults (null for the order fields, empty for the card fields). A
	 * JSONException is printed and stops reading at the failing key. ociJsonObject is not set
	 * here.
	 */
	public OrderCartItem(String json) {
		try {
			JSONObject orderItem = new JSONObject(json);
			if (orderItem.has(OCI_ID))
				id = orderItem.getString(OCI_ID);
			if (orderItem.has(OCI_SYMBOL))
				symbol = orderItem.getString(OCI_SYMBOL);
			if (orderItem.has(OCI_PRICE))
				price = orderItem.getString(OCI_PRICE);
			if (orderItem.has(OCI_STATUS))
				status = orderItem.getString(OCI_STATUS);

			if (orderItem.has(Address.ADRES_CARD_SALUTATION))
				cardSalutation = orderItem.getString(Address.ADRES_CARD_SALUTATION);
			if (orderItem.has(Address.ADRES_CARD_RECIPIENT))
				cardRecipient = orderItem.getString(Address.ADRES_CARD_RECIPIENT);
			if (orderItem.has(Address.ADRES_CARD_PREFIX))
				cardPrafix = orderItem.getString(Address.ADRES_CARD_PREFIX);
			if (orderItem.has(Address.ADRES_CARD_STREET))
				cardStreet = orderItem.getString(Address.ADRES_CARD_STREET);
			if (orderItem.has(Address.ADRES_CARD_STREET_NO))
				cardStreetNo = orderItem.getString(Address.ADRES_CARD_STREET_NO);
			if (orderItem.has(Address.ADRES_CARD_HOUSE_NO))
				cardHouseNo = orderItem.getString(Address.ADRES_CARD_HOUSE_NO);
			if (orderItem.has(Address.ADRES_CARD_POST_CODE))
				cardPostcode = orderItem.getString(Address.ADRES_CARD_POST_CODE);

			if (orderItem.has(Address.ADRES_CARD_CITY))
				cardCity = orderItem.getString(Address.ADRES_CARD_CITY);
			if (orderItem.has(Address.ADRES_CARD_TITLE))
				cardTitle = orderItem.getString(Address.ADRES_CARD_TITLE);
			if (orderItem.has(Address.ADRES_CARD_CONTENTS))
				cardContents = orderItem.getString(Address.ADRES_CARD_CONTENTS);
			if (orderItem.has(Address.ADRES_CARD_SIGNATURE))
				cardSignature = orderItem.getString(Address.ADRES_CARD_SIGNATURE);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
