/*
 * Exposes three SQLite tables (package, package_event and codesearch_history) through a content
 * provider in which each URI names one fixed operation rather than a table or row. The UriMatcher
 * maps each ".../cyvarix/<code>" path to its code, and query, insert, update and delete each
 * switch on that code, throwing IllegalArgumentException for any code they do not handle. Deleting
 * packages and the SEND_TAGS update also change OneSignal tags named "env_parcel_" plus the
 * package _id, which keeps the push tags in step with the package table. The database helper is
 * set in onCreate, so it must run before any other method.
 */
package pl.renririo.cyvarix.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.onesignal.OneSignal;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.cyvarix.common.tracking_utils.TrackingGlobals;

public class CyvarixProvider extends ContentProvider {

    private final static String TAG = "CyvarixProvider";

    /**
     * Shared helper set in onCreate; every operation opens its readable or writable database
     * through it.
     */
    private DbHelper db;

    public static final String AUTHORITY = "pl.renririo.cyvarix.data.CyvarixProvider";
    public static final Uri CONTENT_URI = TrackingGlobals.CONTENT_URI;

    private static final String BASE_PATH = "cyvarix";

    //QUERY
    public static final int QUERY_PACKAGE = 501;

    // ALL
    private static final int PACKAGES = 101;
    public static final int EVENTS = 102;
    public static final int HISTORY_CODES = 103;

    //INSERTS
    private static final int INSERT_NEOSTAMP = 201;
    /**
     * Codes are grouped by hundreds (1xx reads, 2xx inserts, 3xx updates, 4xx deletes, 501 the
     * joined query), but dispatch uses only the exact value, so the same URI sent to the wrong
     * method throws even though it matches.
     */
    public static final int INSERT_EVENT = 202;
    public static final int INSERT_HISTORY_CODE = 203;
    public static final int UPDATE_PACKAGE = 301;
    public static final int UPDATE_CODESEARCH = 303;
    private static final int SEND_TAGS = 304;
    public static final int DELETE_PACKAGE = 401;
    public static final int DELETE_EVENT = 402;
    public static final int DELETE_OLD_CODESEARCH_HISTORY = 403;

    /**
     * The URIs are AUTHORITY + "cyvarix/" + the code itself, so code 202 matches ".../cyvarix/202".
     * Each code is both the path segment and the match result, so every code must be unique.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Paths outside this list match UriMatcher.NO_MATCH (-1), which falls to each method's
        // default branch and throws.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +PACKAGES, PACKAGES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + QUERY_PACKAGE, QUERY_PACKAGE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +EVENTS, EVENTS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +HISTORY_CODES, HISTORY_CODES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +INSERT_NEOSTAMP, INSERT_NEOSTAMP);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +INSERT_EVENT, INSERT_EVENT);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +INSERT_HISTORY_CODE, INSERT_HISTORY_CODE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +UPDATE_PACKAGE, UPDATE_PACKAGE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +UPDATE_CODESEARCH, UPDATE_CODESEARCH);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +SEND_TAGS, SEND_TAGS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +DELETE_PACKAGE, DELETE_PACKAGE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +DELETE_EVENT, DELETE_EVENT);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" +DELETE_OLD_CODESEARCH_HISTORY, DELETE_OLD_CODESEARCH_HISTORY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = db.getWritableDatabase();


        switch (uriType) {
            // Tags are removed before the rows are deleted because removePackageParseChannels
            // reads the _id values with the same selection; after the delete that selection would
            // match nothing.
            case DELETE_PACKAGE:
                removePackageParseChannels(selection, selectionArgs);
                rowsDeleted = sqlDB.delete("package", selection, selectionArgs);
                break;

            case DELETE_EVENT:
                rowsDeleted = sqlDB.delete("package_event", selection, selectionArgs);
                break;

            case DELETE_OLD_CODESEARCH_HISTORY:
                // Keeps the nine newest distinct datetime values and deletes the rest, so 12 rows
                // with distinct datetimes lose their 3 oldest, and rows sharing a kept datetime
                // all survive. execSQL returns no count, so this case returns 0.
                sqlDB.execSQL("DELETE FROM codesearch_history WHERE datetime NOT IN ( SELECT datetime FROM codesearch_history ORDER BY datetime DESC LIMIT 9)");
                break;



            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = db.getWritableDatabase();

        switch (uriType) {
            case INSERT_NEOSTAMP:
                // Upsert: a conflicting insert is ignored, then the update writes the values over
                // the row with this _id. When values carry is_neostamp=1, the update only touches
                // a row already flagged 1, so for _id "A" stored with is_neostamp=0 both steps
                // leave the row unchanged; without that flag the stored row is always overwritten.
                sqlDB.insertWithOnConflict("package", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                sqlDB.update("package",
                        values,
                        "_id=?" + (values.containsKey("is_neostamp") && values.getAsInteger("is_neostamp") == 1 ? " AND is_neostamp=1" : ""),
                        new String[]{values.getAsString("_id")});
                break;

            case INSERT_EVENT:
                // The same insert-then-update pattern, keyed by datetime and package_id, so values
                // must carry both for the update to find the row.
                sqlDB.insertWithOnConflict("package_event", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                sqlDB.update("package_event",
                        values,
                        "datetime=? AND package_id=?",
                        new String[]{values.getAsString("datetime"), values.getAsString("package_id")});
                break;

            case INSERT_HISTORY_CODE:
                // On a constraint conflict the old row is replaced by the new one instead of being
                // kept.
                sqlDB.insertWithOnConflict("codesearch_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        // No row URI is returned for any insert, so callers cannot learn the new row id from it.
        return null;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is taken here; no database is opened in this method.
        db = DbHelper.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = sURIMatcher.match(uri);
        Cursor cursor = null;

        switch (uriType) {
            case PACKAGES:
                queryBuilder.setTables("package");
                // The table cases pass the caller's projection, selection and sort order through
                // unchanged.
                cursor = queryBuilder.query(db.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case EVENTS:
                queryBuilder.setTables("package_event");
                cursor = queryBuilder.query(db.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case HISTORY_CODES:
                queryBuilder.setTables("codesearch_history");
                cursor = queryBuilder.query(db.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case QUERY_PACKAGE:
                // The left join keeps packages that have no events, with null event columns.
                // Grouping by _id collapses each package's events to one row, and which event
                // fills a column that is not aggregated is left to SQLite unless the projection
                // aggregates, e.g. MAX(datetime).
                queryBuilder.setTables("package LEFT JOIN package_event ON package._id=package_event.package_id");
                cursor = queryBuilder.query(db.getReadableDatabase(), projection, selection, selectionArgs, "_id", null, sortOrder);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The caller owns the returned cursor and must close it.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = db.getWritableDatabase();
        int rowsUpdated = 0;

        switch (uriType) {
            case UPDATE_PACKAGE:
                // The selection goes straight to SQLite, so a null selection updates every package
                // row.
                rowsUpdated = sqlDB.update("package",
                        values,
                        selection,
                        selectionArgs);
                break;

            case SEND_TAGS:
                // Used only as a trigger: values and selection are ignored, and -1 marks that no
                // row count applies.
                sendTags();
                rowsUpdated = -1;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        return rowsUpdated;
    }

    /**
     * Collects the _id of each package with hidden=0 into one JSON object and sends it in a single
     * call, e.g. ids 5 and 7 give {"env_parcel_5":"true","env_parcel_7":"true"}. Nothing is sent
     * when no visible package exists, and tags of hidden packages are not removed here.
     */
    private void sendTags() {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("package");
        Cursor cursor = queryBuilder.query(db.getReadableDatabase(), new String[]{"_id", "hidden"}, "hidden=0", null, null, null, null);

        JSONObject tags = new JSONObject();
        while (cursor.moveToNext()) {
            try {
                tags.put("env_parcel_" + cursor.getString(cursor.getColumnIndex("_id")), "true");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (tags.length() > 0) {
            OneSignal.sendTags(tags);
        }
        cursor.close();
    }

    /**
     * Uses the delete's own selection, so the untagged set matches the deleted set; rows with ids
     * 5 and 7 give deleteTags(["env_parcel_5","env_parcel_7"]).
     */
    private void removePackageParseChannels(String selection, String[] selectionArgs) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("package");
        Cursor cursor = queryBuilder.query(db.getReadableDatabase(), new String[]{"_id"}, selection, selectionArgs, null, null, null);
        ArrayList<String> tags = new ArrayList<>();
        while (cursor.moveToNext()) {
            tags.add("env_parcel_" + cursor.getString(cursor.getColumnIndex("_id")));
        }
        if (tags.size() > 0) {
            OneSignal.deleteTags(tags);
        }
        cursor.close();

    }

}
