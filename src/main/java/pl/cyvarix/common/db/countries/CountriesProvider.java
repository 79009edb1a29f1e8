/*
 * Routes content URIs through a UriMatcher in which each operation has its own path, one for query
 * and one for insert. Any other URI is rejected with IllegalArgumentException, and delete and
 * update are not supported. Rows live in a SQLite file opened through the nested DbHelper. Because
 * country_id is unique, inserting a country that is already present replaces the old row. Every
 * insert notifies observers of CONTENT_URI, and every query cursor watches that same URI, so open
 * lists reload after new countries are cached.
 */
package pl.cyvarix.common.db.countries;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The countries table (_id, name, country_id) that the country pickers query; it is filled from
 * the asset countries_def_list.txt and from GetCountriesRequest.
 */
public class CountriesProvider extends ContentProvider {

    private static final String AUTHORITY = "pl.renririo.cyvarix.db.countries.CountriesProvider";
    private static final String BASE_PATH = "countries";
    /**
     * Base URI used for change notifications and as the prefix of the URIs below; it is not itself
     * matched.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    public static final String TABLE = "countries";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COUNTRY_ID = "country_id";

    /**
     * These codes double as the last path segment, giving paths such as countries/105 for queries
     * and countries/106 for inserts.
     */
    private static final int QUERY_COUNTRIES = 105;
    private static final int INSERT_COUNTRIES = 106;

    public static final class URI {
        public static final Uri QUERY_COUNTRIES = CONTENT_URI.buildUpon().appendPath(String.valueOf(CountriesProvider.QUERY_COUNTRIES)).build();
        public static final Uri INSERT_COUNTRIES = CONTENT_URI.buildUpon().appendPath(String.valueOf(CountriesProvider.INSERT_COUNTRIES)).build();
    }

    /**
     * Unmatched URIs make match() return NO_MATCH (-1), which differs from both codes.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + QUERY_COUNTRIES, QUERY_COUNTRIES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + INSERT_COUNTRIES, INSERT_COUNTRIES);
    }

    private DbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper opens no file; the database is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (sURIMatcher.match(uri) != QUERY_COUNTRIES) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Without a given sort order, rows come sorted by name.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : COLUMN_NAME);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sURIMatcher.match(uri) != INSERT_COUNTRIES) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // CONFLICT_REPLACE deletes the row with the same country_id and inserts a new one, so the
        // country gets a fresh _id.
        long id = dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (sURIMatcher.match(uri) != INSERT_COUNTRIES) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction commits the whole batch together; if an exception escapes the loop, the
        // finally block ends it without commit and nothing is written.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                db.insertWithOnConflict(TABLE, null, value, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        // Counts the rows passed in, not those written, because insertWithOnConflict reports a
        // failed row by returning -1 rather than throwing.
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // Schema version 1; raising it runs onUpgrade.
            super(context, "countries.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_NAME + " TEXT NOT NULL, " + COLUMN_COUNTRY_ID + " TEXT NOT NULL UNIQUE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the cached countries, and the table stays empty until they are
            // cached again.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
