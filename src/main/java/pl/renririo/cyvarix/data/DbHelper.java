/*
 * Creates and upgrades the local SQLite schema: a package table, an event table keyed by datetime
 * and package id, a status table mapping status codes to progress levels, and a code-search
 * history table. Table and column names are public constants for queries elsewhere. onCreate
 * builds all four tables with every current column and fills the status table. onUpgrade either
 * adds columns step by step and refills the status codes, or drops the status and history tables
 * and reruns onCreate, depending on the old and new versions.
 */
package pl.renririo.cyvarix.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The single SQLite helper for cyvarix.db. getInstance keeps only the application context, so a
 * passed Activity is not held.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cyvarix.db";
    /**
     * onUpgrade compares newVersion with 24 and 25 exactly, so raising this number needs a
     * matching step there for newer columns to be added.
     */
    private static final int DATABASE_VERSION = 25;


    public static final String TABLE_PACKAGE = "package";
    public static final String TABLE_EVENT = "package_event";
    public static final String TABLE_STATUS = "event_status";
    public static final String TABLE_CODES_HISTORY = "codesearch_history";

    public static final String COL_CREATED = "created";
    public static final String COL_HAS_SEEN = "has_seen";

    /**
     * Contains every column that onUpgrade adds, so a fresh install at version 25 needs no upgrade
     * steps; status defaults to 100.
     */
    private static final String TABLE_PACKAGE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_PACKAGE + " (_id TEXT PRIMARY KEY, " +
            "name TEXT DEFAULT NULL, " +
            "type TEXT, " +
            "mass REAL DEFAULT NULL, " +
            "date_start TEXT, " +
            "country_start TEXT, " +
            "country_end TEXT, " +
            "office_start TEXT, " +
            "office_end TEXT, " +
            "status INTEGER DEFAULT 100, " +
            "terminated INTEGER DEFAULT 0," +
            "hidden INTEGER DEFAULT 0," +
            "is_neostamp INTEGER DEFAULT 0," +
            "neostamp_should_be_visible INTEGER DEFAULT 1," +
            "neostamp_state TEXT," +
            "neostamp_owner_login TEXT," +
            "created INTEGER," +
            "has_seen INTEGER DEFAULT 0, " +
            "is_package INTEGER DEFAULT 0," +
            "delivered INTEGER DEFAULT 0," +
            "is_new INTEGER DEFAULT 0," +
            "is_manually_added INTEGER DEFAULT 0" +
            ");";

    public static final String COL_ID = "_id";

    public static final String COL_NAME = "name";
    public static final String COL_TYPE = "type";
    public static final String COL_MASS = "mass";
    public static final String COL_DATE_START = "date_start";
    public static final String COL_COUNTRY_START = "country_start";
    public static final String COL_COUNTRY_END = "country_end";
    public static final String COL_OFFICE_START = "office_start";
    public static final String COL_OFFICE_END = "office_end";
    public static final String COL_STATUS = "status";
    public static final String COL_TERMINATED = "terminated";
    public static final String COL_HIDDEN = "hidden";
    public static final String COL_IS_NEOSTAMP = "is_neostamp";
    @Deprecated
    public static final String COL_IS_NEOSTAMP_VISIBLE = "neostamp_should_be_visible";
    public static final String COL_IS_PACKAGE = "is_package";
    public static final String COL_DELIVERED = "delivered";
    public static final String COL_IS_NEW = "is_new";
    public static final String COL_MANUALLY_ADDED = "is_manually_added";

    //neostamps
    public static final String COL_NEOSTAMP_STATE = "neostamp_state";
    public static final String COL_NEOSTAMP_OWNER = "neostamp_owner_login";

    /**
     * The composite primary key allows one event per package per datetime string; a second row
     * with the same pair conflicts with the key.
     */
    private static final String TABLE_EVENT_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENT + " (datetime TEXT, " +
            "package_id TEXT, " +
            "code TEXT, " +
            "name TEXT, " +
            "office_details TEXT, " +
            "office_lat REAL, " +
            "office_lng REAL, PRIMARY KEY (datetime, package_id));";

    public static final String COL_DATETIME = "datetime";
    public static final String COL_PACKAGE_ID = "package_id";
    public static final String COL_CODE = "code";
    public static final String COL_OFFICE_DETAILS = "office_details";
    public static final String COL_OFFICE_LAT = "office_lat";
    public static final String COL_OFFICE_LNG = "office_lng";

    /**
     * Has no key or uniqueness rule; duplicates are avoided only because insertPackageStatusCodes
     * empties the table before refilling it.
     */
    private static final String TABLE_STATUS_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_STATUS + " (code TEXT, progress_level INTEGER );";

    public static final String COL_PROGRESS = "progress_level";

    private static DbHelper mInstance = null;

    public static DbHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DbHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("DbHelper", "create db");

        // Every table uses IF NOT EXISTS, so the rebuild path in onUpgrade can call this while the
        // package and event tables still exist; the status table must exist before
        // insertPackageStatusCodes fills it.
        db.execSQL(TABLE_PACKAGE_CREATE);
        db.execSQL(TABLE_EVENT_CREATE);
        db.execSQL(TABLE_STATUS_CREATE);
        db.execSQL(TABLE_CODES_HISTORY_CREATE);

        insertPackageStatusCodes(db);

    }

    /**
     * Refills the status table from a fixed map of code to progress level: -1 for one group of
     * codes, then 1, 2, 3 and 4. It runs in onCreate and on every upgrade whose target is 21 or
     * higher, so edits to the map reach existing databases only through such an upgrade.
     */
    private void insertPackageStatusCodes(SQLiteDatabase db) {

        HashMap<String, Integer> statusMap1 = new HashMap<>();

        statusMap1.put("P_BRAKN", -1);
        statusMap1.put("P_WVOICE", -1);
        statusMap1.put("P_REJ", -1);
        statusMap1.put("P_REJ_KN", -1);
        statusMap1.put("P_WEMAIL", -1);
        statusMap1.put("P_WFAX", -1);


        statusMap1.put("P_WSMS", -1);

        statusMap1.put("P_NAD", 1);
        int lvl = 2;
        statusMap1.put("P_WPUCPP", lvl);
        statusMap1.put("P_ZPUCPP", lvl);
        statusMap1.put("P_ZPUCWKP", lvl);
        statusMap1.put("P_ZWC", lvl);
        statusMap1.put("P_WPUCWKP", lvl);
        statusMap1.put("P_WYOC", lvl);
        statusMap1.put("P_WZL", lvl);
        statusMap1.put("P_WYPL", lvl);
        statusMap1.put("P_WEPL", lvl);
        statusMap1.put("P_WEOC", lvl);
        statusMap1.put("G", lvl);
        statusMap1.put("P_RUD", lvl);
        statusMap1.put("P_PCWY", lvl);
        statusMap1.put("E", lvl);
        statusMap1.put("P_CZDKN", lvl);
        statusMap1.put("P_ZDUN", lvl);
        statusMap1.put("P_SDUNKP", lvl);
        statusMap1.put("P_PZL", lvl);
        statusMap1.put("P_OWUWPW", lvl);

        lvl = 3;
        statusMap1.put("P_KOD", lvl);
        statusMap1.put("P_WD", lvl);
        statusMap1.put("P_NDPD", lvl);
        statusMap1.put("P_NDPJ", lvl);
        statusMap1.put("P_NDK", lvl);
        statusMap1.put("P_NDZAP", lvl);
        statusMap1.put("P_ND", lvl);
        statusMap1.put("P_A", lvl);
        statusMap1.put("P_AK", lvl);
        statusMap1.put("P_PA", lvl);
        statusMap1.put("P_KWD", lvl);
        statusMap1.put("P_DDP", lvl);

        lvl = 4;
        statusMap1.put("P_D", lvl);
        statusMap1.put("P_S", lvl);
        statusMap1.put("P_OWU", lvl);
        statusMap1.put("P_OWUWPP", lvl);
        statusMap1.put("P_OWUK", lvl);
        statusMap1.put("P_WUPD", lvl);
        statusMap1.put("P_OWP", lvl);

        // The delete and all inserts share one transaction, so readers never see a half-filled
        // table; endTransaction commits only because setTransactionSuccessful was called first.
        db.beginTransaction();

        db.execSQL("DELETE FROM " + TABLE_STATUS);

        Set<Map.Entry<String, Integer>> entries = statusMap1.entrySet();

        Map.Entry<String, Integer> entry;

        // entry is set in the loop body and the INSERT runs in the update clause, so each entry is
        // inserted once, right after it is read. HashMap order is unspecified, which does not
        // matter because the rows carry no order.
        for (Iterator<Map.Entry<String, Integer>> it = entries.iterator(); it.hasNext(); db.execSQL("INSERT INTO " + TABLE_STATUS + " (" + COL_CODE + "," + COL_PROGRESS + ") VALUES " + "('" + entry.getKey() + "', " + entry.getValue() + ") ")) {
            entry = it.next();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public static final String COL_CITY_ID = "city_id";
    public static final String COL_CITY_NAME = "city_name";
    public static final String COL_STREET_NAME = "street_name";
    public static final String COL_STREET_NO = "street_number";

    /**
     * datetime is an INTEGER PRIMARY KEY here, which SQLite treats as the rowid, so each history
     * entry needs a distinct datetime; the event table uses the same column name as TEXT.
     */
    private static final String TABLE_CODES_HISTORY_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_CODES_HISTORY + " (" +
            COL_DATETIME + " INTEGER PRIMARY KEY, " +
            COL_CITY_ID + " INTEGER, " +
            COL_CITY_NAME + " TEXT, " +
            COL_STREET_NAME + " TEXT, " +
            COL_STREET_NO + " TEXT );";

    /**
     * Example 17 to 25: the first branch adds five columns and then recurses as 18 to 25. That
     * call takes the second branch, refills the status codes, adds has_seen, is_package, delivered
     * and is_new because 18 < 24, and adds is_manually_added because the target is 25.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrades from below 18 add the neostamp and created columns, then run the steps for
        // version 21 and later when the target is 21 or higher.
        if (oldVersion < 18 && newVersion >= 18) {
            db.execSQL("ALTER TABLE " + TABLE_PACKAGE + " ADD COLUMN " + COL_IS_NEOSTAMP + " INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE " + TABLE_PACKAGE + " ADD COLUMN " + COL_NEOSTAMP_STATE + " TEXT;");
            db.execSQL("ALTER TABLE " + TABLE_PACKAGE + " ADD COLUMN " + COL_NEOSTAMP_OWNER + " TEXT;");
            db.execSQL("ALTER TABLE " + TABLE_PACKAGE + " ADD COLUMN " + COL_IS_NEOSTAMP_VISIBLE + " INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE " + TABLE_PACKAGE + " ADD COLUMN " + COL_CREATED + " INTEGER DEFAULT 0;");
            if (newVersion >= 21) {
                onUpgrade(db, 18, newVersion);
            }

        } else if (newVersion >= 21) {

            insertPackageStatusCodes(db);

            // Parsed as (oldVersion < 24 && newVersion == 25) || newVersion == 24, since && binds
            // tighter than ||. Example 24 to 25: false, so only is_manually_added is added; 22 to
            // 24: true.
            if (oldVersion < 24 && newVersion == 25 || newVersion == 24) {
                db.execSQL("ALTER TABLE " + TABLE_PACKAGE + " ADD COLUMN " + COL_HAS_SEEN + " INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + TABLE_PACKAGE + " ADD COLUMN " + COL_IS_PACKAGE + " INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + TABLE_PACKAGE + " ADD COLUMN " + COL_DELIVERED + " INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + TABLE_PACKAGE + " ADD COLUMN " + COL_IS_NEW + " INTEGER DEFAULT 0;");
            }

            if (newVersion == 25) {
                db.execSQL("ALTER TABLE " + TABLE_PACKAGE + " ADD COLUMN " + COL_MANUALLY_ADDED + " INTEGER DEFAULT 0;");
            }
        } else {
            // Reached when the target is below 21 and the first branch did not apply, for example
            // 18 to 20. Only the status and history tables are dropped; onCreate then re-creates
            // them and refills the status codes, while the package and event tables stay as they
            // are.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATUS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CODES_HISTORY);

            onCreate(db);
        }
    }
}
