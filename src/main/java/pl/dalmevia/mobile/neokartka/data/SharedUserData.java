/*
 * Stores app data as JSON strings in one private SharedPreferences file, through a singleton
 * created lazily on the application context. Each save serialises with Gson and commits
 * synchronously. Each read parses the stored string; an absent key gives the empty-string default,
 * which Gson turns into null. History and alarm-event reads replace that null with an empty
 * collection, while the category, item and individual-card reads return it as is.
 * removeHistoryElementsIfObsolete clears the stored history once, guarded by a flag that turns
 * false after its first run.
 */
package pl.dalmevia.mobile.neokartka.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import pl.dalmevia.mobile.neokartka.rest.entities.Category;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;

public class SharedUserData {

	public static final String ALARM_MANAGER_EVENTS_LIST = "alarmManagerEventsList";
	public static final String HISTORY_ELEMENTS = "historyElements";
	public static final String CARD_INDIVIDUAL = "individualprice";
	public static final String CATEGORY_ITEMS = "categoryitems";
	public static final String CATEGORIES = "categories";
	public static final String SHOULD_CHECK_HISTORY_ELEMENTS = "shouldCheckHistoryElements_mob2d";
	public static final String TUTORIAL_HOME_ACTIVITY_ACTIVE = "tutorialHomeActivity";
	public static final String TUTORIAL_COLLAGE_CREATOR_ACTIVITY_ACTIVE = "tutorialCollageCreatorActivity";

	private static SharedUserData instance;
	private SharedPreferences sharedPreferences = null;
	public static final String PREFS_NAME = "pocztapolskajojo";
	private Gson jsonParser;

	private SharedUserData(Context context) {
		sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		jsonParser = new GsonBuilder().create();
	}

	/**
	 * Keeps the application context, so the instance never holds the caller's activity or service.
	 */
	public static SharedUserData getInstance(Context context) {
		if (instance == null) {
			instance = new SharedUserData(context.getApplicationContext());
		}
		return instance;
	}

	public void saveCategories(Category[] categories) {
		sharedPreferences
				.edit()
				.putString(CATEGORIES,
						jsonParser.toJson(categories)).commit();
	}

	public Category[] getCategories() {
		// The anonymous TypeToken subclass captures the array type for Gson; returns null when
		// nothing has been saved.
		Type type = new TypeToken<Category[]>() {
		}.getType();
		Category[] categories = jsonParser.fromJson(
				sharedPreferences.getString(CATEGORIES, ""), type);

		return categories;
	}

	public void saveCategoryItems(Category category,
			PredefinedImageItem[] predefinedImageItems) {
		// Items are stored per category under CATEGORY_ITEMS plus the category symbol, e.g. symbol
		// "xy" gives the key "categoryitemsxy"; category must be non-null.
		sharedPreferences
				.edit()
				.putString(CATEGORY_ITEMS + category.getSymbol(),
						jsonParser.toJson(predefinedImageItems)).commit();
	}

	/**
	 * Reads the same per-category key as saveCategoryItems; returns null if that category was
	 * never saved.
	 */
	public PredefinedImageItem[] getCategoryItems(Category category) {
		Type type = new TypeToken<PredefinedImageItem[]>() {
		}.getType();
		PredefinedImageItem[] predefinedImageItems = jsonParser.fromJson(
				sharedPreferences.getString(CATEGORY_ITEMS
						+ category.getSymbol(), ""), type);

		return predefinedImageItems;
	}

	public void saveCardIndividual(PredefinedImageItem predefinedImageItem) {
		sharedPreferences
				.edit()
				.putString(CARD_INDIVIDUAL,
						jsonParser.toJson(predefinedImageItem)).commit();
	}

	public PredefinedImageItem getCardIndividual() {
		Type type = new TypeToken<PredefinedImageItem>() {
		}.getType();
		PredefinedImageItem PredefinedImageItem = jsonParser.fromJson(
				sharedPreferences.getString(CARD_INDIVIDUAL, ""), type);

		return PredefinedImageItem;
	}

	/**
	 * Never returns null: missing data gives an empty map. Malformed JSON throws
	 * JsonParseException, which removeHistoryElementsIfObsolete catches.
	 */
	public HashMap<String, HistoryElement> getHistoryElements() {
		Type type = new TypeToken<HashMap<String, HistoryElement>>() {
		}.getType();
		HashMap<String, HistoryElement> historyElements = jsonParser.fromJson(
				sharedPreferences.getString(HISTORY_ELEMENTS, ""), type);
		if (historyElements == null) {
			historyElements = new HashMap<>();
		}
		return historyElements;
	}

	public void saveHistoryElements(HashMap<String, HistoryElement> historyElements) {
		sharedPreferences
				.edit()
				.putString(HISTORY_ELEMENTS,
						jsonParser.toJson(historyElements)).commit();
	}

	public ArrayList<TimeEvent> getAlarmManagerEvents() {
		Type type = new TypeToken<ArrayList<TimeEvent>>() {
		}.getType();

		String serializedAlarmEventsList = sharedPreferences.getString(ALARM_MANAGER_EVENTS_LIST, "");
		ArrayList<TimeEvent> events = jsonParser.fromJson(serializedAlarmEventsList, type);
		if (events == null) {
			events = new ArrayList<>();
		}

		return events;
	}

	/**
	 * Parses the whole list again on each call and returns the first event whose id equals
	 * requestCode, or null.
	 */
	public TimeEvent getAlarmManagerEvent(int requestCode) {
		ArrayList<TimeEvent> alarmManagerEvents = getAlarmManagerEvents();

		for (int i = 0; i < alarmManagerEvents.size(); i++) {
			if (alarmManagerEvents.get(i).getId() == requestCode) {
				return alarmManagerEvents.get(i);
			}
		}

		return null;
	}

	/**
	 * Runs only while the flag is unset or true. Stored history is removed if it parses to a
	 * non-empty map or fails to parse; either way the finally block sets the flag to false and
	 * commits, so later calls do nothing.
	 */
	public void removeHistoryElementsIfObsolete() {
		if (sharedPreferences.getBoolean(SHOULD_CHECK_HISTORY_ELEMENTS, true)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			try{
				HashMap<String, HistoryElement> elements = getHistoryElements();
				if (elements.size() > 0) {
					editor.remove(HISTORY_ELEMENTS);
				}
			} catch (JsonParseException e) {
				editor.remove(HISTORY_ELEMENTS);
			} finally {
				editor.putBoolean(SHOULD_CHECK_HISTORY_ELEMENTS, false);
				editor.commit();
			}
		}
	}

	public boolean shouldCheckHistoryElements() {
		return sharedPreferences.getBoolean(SHOULD_CHECK_HISTORY_ELEMENTS, true);
	}

	/**
	 * Returns true until a value has been saved.
	 */
	public boolean isTutorialHomeActivityActive() {
		return sharedPreferences.getBoolean(TUTORIAL_HOME_ACTIVITY_ACTIVE, true);
	}

	public void saveTutorialHomeActivityActive(boolean active) {
		sharedPreferences.edit().putBoolean(TUTORIAL_HOME_ACTIVITY_ACTIVE, active).commit();
	}

	public boolean isTutorialCollageCreatorActivityActive() {
		return sharedPreferences.getBoolean(TUTORIAL_COLLAGE_CREATOR_ACTIVITY_ACTIVE, true);
	}

	public void saveTutorialCollageCreatorActivityActive(boolean active) {
		sharedPreferences.edit().putBoolean(TUTORIAL_COLLAGE_CREATOR_ACTIVITY_ACTIVE, active).commit();
	}
}
