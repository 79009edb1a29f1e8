/*
 * Serves the mailbox table from the database opened by MailboxesDbHelper through a
 * ContentProvider. Only query returns data: it checks the URI against a single matcher entry, then
 * runs the caller's projection, selection, arguments and sort order on the table through the
 * helper's readable database. Insert and update throw for every URI, and delete reports zero rows.
 */
package pl.renririo.cyvarix.modules.mailboxes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

public class MailboxesProvider extends ContentProvider {

    private static final String TAG = MailboxesProvider.class.getSimpleName();

    /**
     * The authority and base path here must agree with the URIs callers pass in, because
     * sURIMatcher is built from these same strings.
     */
    private static final String AUTHORITY = "pl.renririo.cyvarix.data.MailboxesProvider";
    private static final String BASE_PATH = "mailboxes";

    public static final int MAILBOXES = 101;


    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Registers the single accepted path, "mailboxes/101" under AUTHORITY, mapped to code
     * MAILBOXES; any other URI matches as NO_MATCH.
     */
    static
    {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + MAILBOXES, MAILBOXES);
    }

    /**
     * Gets the process-wide helper in onCreate; each query asks it for a database, which it opens
     * once and then caches.
     */
    private MailboxesDbHelper db;

    public MailboxesProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int nRowsDeleted = 0;
        return nRowsDeleted;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The switch has only a default branch, so every URI, matching or not, ends in
        // IllegalArgumentException.
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
    }

    @Override
    public boolean onCreate() {
        db = MailboxesDbHelper.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;
        try
        {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(MailboxesDbHelper.TABLE_MAILBOXES);
            // The switch only validates the URI; MAILBOXES adds no WHERE clause, so the caller's
            // selection is applied as given.
            int uriType = sURIMatcher.match(uri);
            switch (uriType)
            {
                case MAILBOXES:
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            // The two nulls are groupBy and having; the query can throw SQLiteException while
            // opening or reading the database.
            cursor = queryBuilder.query(db.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        }
        catch(SQLiteException ex){
            Crashlytics.logException(ex);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Like insert, every URI reaches the default branch and throws.
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
    }




}
