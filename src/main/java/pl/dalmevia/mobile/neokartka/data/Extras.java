/*
 * String keys for Bundle extras; HistoryElement writes and restores its Bundle with the collage,
 * order and item keys.
 */
package pl.dalmevia.mobile.neokartka.data;

public class Extras {

	public static final String EXTRA_COLLAGE = "collage";
	public static final String EXTRA_ORDER = "order";
	public static final String EXTRA_PREDEFINED_IMAGE_ITEM = "item";
	public static final String EXTRA_ACTIVE_CARD = "active_card";
	public static final String EXTRA_HISTORY_ID = "historyId";

	public static final String RUN_FROM_HISTORY = "run_from_history";
}
