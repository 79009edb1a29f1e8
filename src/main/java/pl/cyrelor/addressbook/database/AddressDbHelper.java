/*
 * Creates the SQLite schema for the address book and holds the table and column names that other
 * code uses to build queries and read cursors. The schema has a contacts table, a groups table and
 * a link table keyed by an address id paired with a group id. getInstance hands out one shared
 * helper built on the application context. Raising DATABASE_VERSION routes an existing database
 * through onUpgrade, which discards all stored data.
 */
package pl.cyrelor.addressbook.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AddressDbHelper extends SQLiteOpenHelper {

	/**
	 * Database table and column names
	 */
	public final static String TABLE_CONTACTS = "contacts";

	public final static String COL_ADDRESS_ID = "id";
	public final static String COL_MAILBOX_ID = "mailbox_id";
	public final static String COL_COMPANY_NAME = "company_name";
	public final static String COL_TITLE = "title";
	public final static String COL_FIRST_NAME = "first_name";
	public final static String COL_LAST_NAME = "surname";
	public final static String COL_EMAIL = "email";
	public final static String COL_STREET = "street";
	public final static String COL_HOUSE_NO = "house_no";
	public final static String COL_FLAT_NO = "flat_no";
	public final static String COL_CITY = "city";
	public final static String COL_POSTAL_CODE = "postal_code";
	public final static String COL_COUNTRY_CODE = "country_code";
	public final static String COL_TEMP_HIDDEN = "temp_hidden";

	public final static String TABLE_GROUPS = "groups";
	/**
	 * Shares the name "id" with COL_ADDRESS_ID, so joined queries must qualify it with the table
	 * name.
	 */
	public final static String COL_GROUP_ID = "id";
	public final static String COL_GROUP_NAME = "name";
	public final static String COL_GROUP_CREATED = "date_created";

	public final static String TABLE_CONTACTS_GROUPS = "contacts_in_groups";
	public final static String COL_CIG_ID = "connection_id";
	public final static String COL_CIG_ADDRESS_ID = "address_id";
	public final static String COL_CIG_GROUP_ID = "group_id";

	// augmented column names
	public static final String ALIAS_SORT_NAME = "sort_name";
	public static final String ALIAS_DISPLAY_NAME = "display_name";
	public static final String ALIAS_GROUP_SELECTED = "group_selected";

	private static final String DATABASE_NAME = "contacts.db";
	/**
	 * When this value is higher than the one stored in an existing database, the framework calls
	 * onUpgrade the next time the database is opened.
	 */
	private static final int DATABASE_VERSION = 5;

	private static AddressDbHelper mInstance;

	public AddressDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static AddressDbHelper getInstance(Context context) {
		if (mInstance == null) {
			// The application context lets the cached instance outlive any single activity without
			// holding it in memory.
			mInstance = new AddressDbHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// IF NOT EXISTS makes a repeated run harmless, including the call from onUpgrade after its
		// drops. temp_hidden defaults to 0 for rows inserted without it.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + " (" + COL_ADDRESS_ID + " TEXT PRIMARY KEY, " + COL_MAILBOX_ID
				+ " TEXT, " + COL_COMPANY_NAME + " TEXT, " + COL_TITLE + " TEXT, " + COL_FIRST_NAME + " TEXT, " + COL_LAST_NAME
				+ " TEXT, " + COL_EMAIL + " TEXT, " + COL_STREET + " TEXT, " + COL_HOUSE_NO + " TEXT, " + COL_FLAT_NO + " TEXT, "
				+ COL_CITY + " TEXT," + COL_POSTAL_CODE + " TEXT," + COL_COUNTRY_CODE + " TEXT," + COL_TEMP_HIDDEN
				+ " INTEGER DEFAULT 0);");

		// Reuses COL_TEMP_HIDDEN, so the same flag column exists in both the contacts and groups
		// tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GROUPS + " (" + COL_GROUP_ID + " TEXT PRIMARY KEY, " + COL_GROUP_NAME
				+ " TEXT, " + COL_GROUP_CREATED + " TEXT, " + COL_TEMP_HIDDEN + " INTEGER DEFAULT 0);");

		// The composite primary key lets each contact and group pair appear only once; the table
		// has no column of its own for a row id.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS_GROUPS + " (" + COL_CIG_ADDRESS_ID + " TEXT, " + COL_CIG_GROUP_ID
				+ " TEXT, " + "PRIMARY KEY (" + COL_CIG_ADDRESS_ID + ", " + COL_CIG_GROUP_ID + "));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any upgrade drops all tables and recreates them empty
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS_GROUPS);
		// The drops run first, so each CREATE here starts with no table of that name.
		onCreate(db);
	}

}
