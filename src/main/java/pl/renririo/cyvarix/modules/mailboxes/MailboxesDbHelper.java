package pl.renririo.cyvarix.modules.mailboxes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import pl.renririo.cyvarix.modules.copyutils.DbCopier;

/**
 * Opens a prebuilt database handed over by a DbCopier instead of building tables, which is why
 * onCreate and onUpgrade are empty. The number passed to super must stay equal to the version
 * checked in getWritableDatabase and getReadableDatabase.
 */
public class MailboxesDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "skrzynki.db";
    public static final String TABLE_MAILBOXES = "skrzynki";
    public static final String COL_ID = "id";
    public static final String COL_CITY = "city";
    public static final String COL_STREET = "street";
    public static final String COL_NUMBER = "number";
    public static final String COL_LOCATION = "location";
    public static final String COL_EMPTYING = "emptying_time";
    public static final String COL_HANDICAPPED = "access_for_disabled";
    public static final String COL_LAT = "latitude";
    public static final String COL_LNG = "longitude";
    private static final int DATABASE_VERSION = 1;


    private static MailboxesDbHelper mInstance;
    private DbCopier dbCopier;
    private static Context context;


    private SQLiteDatabase mDatabase = null;
    private boolean mIsInitializing = false;
    private String mName;



    /**
     * Private, so instances come only from getInstance.
     */
    private MailboxesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1485742175);
        this.context = context;
        mName = DATABASE_NAME;
        dbCopier = new MailboxAssetsCopier(context);
    }

    /**
     * Get the singleton instance of the MailboxesDbHelper
     * @param context app context
     * @return the singleton instance of the MailboxesDbHelper
     */
    public static MailboxesDbHelper getInstance(Context context) {
        // The application context is stored, so the static instance does not keep an Activity
        // alive.
        if (mInstance == null)
            mInstance = new MailboxesDbHelper(context.getApplicationContext());
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}


    /**
     * Open the database copied from the assets for reading and writing. If the existing copy is older than
     * the expected version, it is copied again. {@link #onOpen} is called on the opened database.
     * <p/>
     * <p>Once opened successfully, the database is cached, so you can call this method every time you need to write to the database. (Make sure to call {@link #close} when you no
     * longer need the database.)</p>
     *
     * @return a read/write database object valid until {@link #close} is called
     * @throws SQLiteException if the database cannot be opened for writing
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Only a writable cached handle is reused here. A read-only one left by
        // getReadableDatabase falls through and is replaced.
        if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly())
            return mDatabase; // The database is already open for business

        // Guards against onOpen or the copier calling back into this method while a handle is
        // being set up.
        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;

            db = dbCopier.findDb(false);


            int version = db.getVersion();
            // A version of 0 is kept as it is. Any other version below the expected number makes
            // the copier be asked again with true.
            if (version != 0 && version < 1485742175) {
                db.close();
                db = null;
                db =  dbCopier.findDb(true);
            }

            onOpen(db);
            success = true;
            return db;
        } finally {
            mIsInitializing = false;
            // On success the old cached handle is closed before the new one replaces it, and close
            // errors are swallowed so they cannot hide the returned handle. On failure only the
            // new handle is closed and mDatabase stays unchanged.
            if (success) {
                if (mDatabase != null) {
                    try {
                        mDatabase.close();
                    } catch (Exception e) {
                    }
                }

                mDatabase = db;
            } else {
                if (db != null) db.close();
            }
        }
    }

    /**
     * Create and/or open a database. This will be the same object returned by {@link #getWritableDatabase} unless some problem requires the database to be opened read-only. In
     * that case, a read-only database object will be returned.
     *
     * @return a database object valid until {@link #getWritableDatabase} or {@link #close} is called.
     * @throws SQLiteException if the database cannot be opened
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Any open handle is good enough for reading, whether read-only or not.
        if (mDatabase != null && mDatabase.isOpen())
            return mDatabase; // The database is already open for business

        if (mIsInitializing) {
            throw new IllegalStateException("getReadableDatabase called recursively");
        }

        try {
            return getWritableDatabase();
        } catch (SQLiteException e) {
            // mName is set in the constructor, so every SQLiteException reaches the read-only
            // fallback below. Other exceptions propagate.
            if (mName == null) throw e;
            // Can't open a temp database read-only!
        }

        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;
            String path = context.getDatabasePath(mName).getPath();
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            // A read-only handle cannot be upgraded, so any version other than the expected one is
            // rejected.
            if (db.getVersion() != 1485742175) {
                throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion() + " to 1485742175: " + path);
            }
            onOpen(db);
            mDatabase = db;
            return mDatabase;
        } finally {
            mIsInitializing = false;
            // Closes the handle unless it was cached, that is, after the version check or onOpen
            // throws.
            if (db != null && db != mDatabase) db.close();
        }
    }

    /**
     * Close any open database object.
     */
    @Override
    public synchronized void close() {
        // Closing is refused while either get method is still setting up a handle.
        if (mIsInitializing) throw new IllegalStateException("Closed during initialization");

        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }

}
