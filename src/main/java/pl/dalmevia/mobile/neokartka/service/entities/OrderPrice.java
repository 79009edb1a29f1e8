/*
 * Holds a symbol and a price as strings and converts them to and from a JSON object with those two
 * keys.
 */
package pl.dalmevia.mobile.neokartka.service.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPrice {
	private String		PAYMENTS_SYMBOL	= "symbol";
	private String		PAYMENTS_PRICE	= "price";

	private String		symbol			= "";
	private String		price			= "";
	private JSONObject	opJsonObject;

	public OrderPrice() {

	}

	/**
	 * Keys missing from the JSON keep their empty default. Malformed text is printed as an
	 * exception and leaves both fields empty.
	 */
	public OrderPrice(String json) {
		try {
			JSONObject orderprice = new JSONObject(json);
			if (orderprice.has(PAYMENTS_SYMBOL))
				this.symbol = orderprice.getString(PAYMENTS_SYMBOL);
			if (orderprice.has(PAYMENTS_PRICE))
				this.price = orderprice.getString(PAYMENTS_PRICE);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new object on each call and also keeps it in opJsonObject.
	 */
	public JSONObject toJSONObject() {
		opJsonObject = new JSONObject();
		try {
			opJsonObject.put(PAYMENTS_SYMBOL, symbol);
			opJsonObject.put(PAYMENTS_PRICE, price);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return opJsonObject;

	}

	public synchronized String getSymbol() {
		return symbol;
	}

	public synchronized void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public synchronized String getPrice() {
		return price;
	}

	public synchronized void setPrice(String price) {
		this.price = price;
	}

}
