package pl.cyvarix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Shared preferences helper. For store/read persistent data
 */
public class SharedPreferencesHelper {
    public static final String PREFS_NAME = "pocztapolskajojofaktury";
    public static final String MESSAGES_OFFSET = "messagesoffset";
    /**
     * 25 messages per page until saveMessagesPageSize stores another value.
     */
    public static final int MESSAGES_OFFSET_DEFAULT = 25;
    public static final String HOLIDAYS_LIST = "holidayslist";
    private SharedPreferences sharedPreferences = null;

    private Gson jsonParser;
    /**
     * Built from the context of the first getInstance call; contexts passed later are ignored.
     */
    private static SharedPreferencesHelper instance;

    /**
     * Same shape that saveHolidays writes: a JSON array of "yyyy-MM-dd" strings.
     */
    private static final String FALLBACK_HOLIDAYS = "[\"2015-01-01\", \"2015-01-06\", \"2015-04-05\", \"2015-04-06\", \"2015-05-01\", \"2015-05-03\", \"2015-05-24\", \"2015-06-04\", \"2015-08-15\", \"2015-11-01\", \"2015-11-11\", \"2015-12-25\", \"2015-12-26\", \"2016-01-01\", \"2016-01-06\", \"2016-03-27\", \"2016-03-28\", \"2016-05-01\", \"2016-05-03\", \"2016-05-15\", \"2016-05-26\", \"2016-08-15\", \"2016-11-01\", \"2016-11-11\", \"2016-12-25\", \"2016-12-26\"]";

    private SharedPreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        jsonParser = new GsonBuilder().create();
    }

    public static SharedPreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesHelper(context);
        }

        return instance;
    }

    /**
     * Getter of saved number of messages in one page.
     *
     * @return the number of messages per page.
     */
    public int getMessagesPageSize() {
        return sharedPreferences.getInt(MESSAGES_OFFSET, MESSAGES_OFFSET_DEFAULT);
    }

    /**
     * Save number of messages per page.
     *
     * @param size messages per page to be saved.
     */
    public void saveMessagesPageSize(int size) {
        // commit() writes synchronously and blocks the calling thread, unlike apply().
        sharedPreferences.edit().putInt(MESSAGES_OFFSET, size).commit();
    }

    /**
     * @return saved list of holiday days, the fallback list if none is saved
     */
    public String[] getHolidays() {
        String result = sharedPreferences.getString(HOLIDAYS_LIST, null);

        // Null, "" and "[]" all reset the stored list to the fallback. Saving an empty array
        // therefore gets replaced on the next read.
        if (result == null || result.equals("") || result.equals("[]")) {
            initHolidays();

            result = sharedPreferences.getString(HOLIDAYS_LIST, "");
        }

        // Any other stored value must parse as a JSON array of strings. "[ ]" with a space is not
        // caught above and yields an empty array.
        return jsonParser.fromJson(result, String[].class);
    }

    /**
     * Save list of holiday days
     *
     * @param size list of holiday days
     */
    public void saveHolidays(String[] size) {
        sharedPreferences.edit().putString(HOLIDAYS_LIST, jsonParser.toJson(size)).commit();
    }

    public void initHolidays() {
        sharedPreferences.edit().putString(HOLIDAYS_LIST, FALLBACK_HOLIDAYS).commit();
    }
}
