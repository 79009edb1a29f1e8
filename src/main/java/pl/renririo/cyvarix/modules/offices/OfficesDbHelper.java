/*
 * Opens the offices database from a file supplied by OfficeAssetsCopier instead of creating a
 * schema, which is why onCreate and onUpgrade are empty. getWritableDatabase obtains the file
 * through the copier. It asks again with findDb(true) when the stored version is nonzero and older
 * than the constant given to the superclass. getReadableDatabase first tries that writable path
 * and, only on SQLiteException, opens the existing file read-only. Both getters share the cached
 * mDatabase and the mIsInitializing guard, and both are synchronized on the instance; getInstance
 * hands out one shared helper.
 */
package pl.renririo.cyvarix.modules.offices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import pl.renririo.cyvarix.modules.copyutils.DbCopier;

public class OfficesDbHelper extends SQLiteOpenHelper {
    /**
     * OfficeWebCopier passes this same name to WebCopier, so both classes refer to one file.
     */
    public static final String DATABASE_NAME = "pocztapp.db";
 	private Context context;
 	public static final String TABLE_OFFICE = "up", TABLE_CITY = "miasto", TABLE_GMINA="gmina", 
 			TABLE_POWIAT = "powiat", TABLE_WOJEWODZTWO="wojewodztwo", 
 			TABLE_HOURS = "godziny", TABLE_HOLIDAYS = "swieta";
 	public static final String COL_ID = "id", COL_PARENT_ID = "parent_id", COL_NAME = "nazwa", COL_CODE = "kod",
    					COL_STREET = "ulica", COL_AVG_RATING = "ocena", COL_RATINGS_COUNT = "liczba_ocen",
    					COL_LAT = "y", COL_LNG="x", COL_OFFICE_TYPE = "typ", COL_TEZ = "tez",
    					COL_WEEKDAY = "dzien", COL_OPENING = "godzina_otwarcia", 
    					COL_CLOSING = "godzina_zamkniecia", COL_OFFICE_ID = "up_id", 
    					COL_DATE="data", COL_ATM = "bankomat", COL_POCZTEX="pocztex",
    					COL_HANDICAPPED = "niepelnosprawni", COL_COLLECT = "odbiorwpunkcie", 
    					COL_CHARGEPHONE = "doladowanie_tel_kom", COL_PHONE = "telefon",
    					COL_POBOX="skrytki", COL_ECOMMERCE = "ecommerce", COL_CYVARIX="cyvarix";
 	
 	public static final String ALIAS_GROUP_ID = "group_id", ALIAS_GROUP_LAT="group_lat",
 						ALIAS_GROUP_LNG="group_lng", ALIAS_GROUP_NAME="group_name",
 						ALIAS_OFFICE_NAME = "office_name", ALIAS_CITY_NAME="city_name",
 						ALIAS_OFFICE_COUNT = "up_count", ALIAS_OPEN="open";
 	
    private DbCopier dbCopier;
    
	private static OfficesDbHelper mInstance = null;
	
	private SQLiteDatabase mDatabase = null;
	private boolean mIsInitializing = false;
	private String mName;
	    
	/**
	 * Creates the helper on the first call only; later calls return that instance and ignore their
	 * context argument.
	 */
	public static OfficesDbHelper getInstance(Context appContext) {
		if (mInstance == null) {
			mInstance = new OfficesDbHelper(appContext);
		}

		return mInstance;
	}
	
	public OfficesDbHelper(Context context) {
		// The same version constant is checked in both database getters, so all three places must
		// change together.
		super(context, DATABASE_NAME, null, 1485742143);
		this.context = context;
		mName = DATABASE_NAME;
		dbCopier = new OfficeAssetsCopier(context);
	}
	
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
        // A cached handle is returned even when it was opened read-only.
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;  // The database is already open for business
        }

        if (mIsInitializing) {
            throw new IllegalStateException("getReadableDatabase called recursively");
        }

        // If we have a read-write database open, return it.
        // If we fail to open a read-write database, then getWritableDatabase() will throw
        // a SQLiteException and we will open it read-only instead like requested.
        try {
            // getWritableDatabase clears mIsInitializing in its own finally block, so the
            // read-only attempt below can set the flag again.
            return getWritableDatabase();
        } catch (SQLiteException e) {
            if (mName == null) throw e;  // Can't open a temp database read-only!
        }

        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;
            String path = context.getDatabasePath(mName).getPath();
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            // A read-only file cannot be replaced, so any version other than the expected one is
            // refused.
            if (db.getVersion() != 1485742143) {
                throw new SQLiteException("Can't upgrade read-only database from version " +
                        db.getVersion() + " to " + 1485742143 + ": " + path);
            }
            onOpen(db);
            mDatabase = db;
            return mDatabase;
        } finally {
            mIsInitializing = false;
            // Closes the handle only when it was not stored, that is, when the version check or
            // onOpen threw.
            if (db != null && db != mDatabase) db.close();
        }
    }
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
        // A cached read-only handle is not reused here; it is replaced by the copier's database
        // below.
        if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
            return mDatabase;  // The database is already open for business
        }

        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;
            db = dbCopier.findDb(false);
        	// file is open
            int version = db.getVersion();
			// A stored version one below the constant is closed and fetched again with
			// findDb(true); version 0, or any value at or above the constant, is kept.
			if(version != 0 && version < 1485742143) {
				// outdated, make a new copy
				db.close();
				db = null;
				db = dbCopier.findDb(true);
			}
            onOpen(db);
            success = true;
        } finally {
            mIsInitializing = false;
            // On success the previous handle is closed, ignoring any error, and the new one is
            // cached. On failure only the new handle is closed, and the exception propagates.
            if (success) {
            	if(mDatabase != null)
            	try {
            		mDatabase.close();
            	} catch(Exception e) {}
                mDatabase = db;
            } else {
                if (db != null) db.close();
            }
        }

        return db;
    }
	
	@Override
    public synchronized void close() {
        // Clearing mDatabase makes the next getter call open the file again.
        if (mIsInitializing) throw new IllegalStateException("Closed during initialization");

        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

}
