package pl.dalmevia.mobile.neokartka.service.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A legacy order as stored in the history table's jsonOrder column: the order's JSON fields, kept
 * as read.
 */
public class Order {

	private JSONObject fields = new JSONObject();

	public Order() {
	}

	/**
	 * On malformed JSON the stack trace is printed and the order stays empty.
	 */
	public Order(String json) {
		try {
			fields = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJSONObject() {
		return fields;
	}
}
