/*
 * Exposes the address database through a content provider that picks each operation from a numeric
 * code at the end of the URI. Each of insert, query, update and delete matches the URI against the
 * codes registered in the static block. Each throws IllegalArgumentException for any code outside
 * its own switch, such as a query URI passed to delete. The nested URI class prebuilds the URIs
 * that callers pass in. onCreate fetches the shared AddressDbHelper, which every method then uses
 * to open the database.
 */
package pl.cyrelor.addressbook.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class AddressProvider extends ContentProvider {

	private static final String AUTHORITY = "pl.renririo.cyvarix.database.AddressProvider";
	private static final String BASE_PATH = "cyvarix";
	/**
	 * For resolver calls to reach this provider, the authority here must match the one the
	 * provider is registered under.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	/**
	 * Codes run in tens by operation: 100x query, 101x insert, 102x delete, 103x update.
	 */
	public static final int QUERY_CONTACT = 1001;
	public static final int QUERY_GROUP = 1002;
	public static final int QUERY_CONTACT_IN_GROUP = 1004;

	public static final int INSERT_CONTACT = 1011;
	public static final int INSERT_GROUP = 1012;
	public static final int INSERT_CONTACT_GROUP_RELATION = 1013;

	public static final int DELETE_CONTACT = 1021;
	public static final int DELETE_GROUP = 1022;
	public static final int DELETE_CONTACT_GROUP_RELATION = 1023;
	public static final int DELETE_USER_DATA = 1024;

	public static final int UPDATE_CONTACT = 1031;
	public static final int UPDATE_GROUP = 1032;
	public static final int UPDATE_CONTACT_IN_GROUP = 1033;

	/**
	 * Each code is registered as path "cyvarix/<code>", so "cyvarix/1012" matches INSERT_GROUP.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1001", QUERY_CONTACT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1002", QUERY_GROUP);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1004", QUERY_CONTACT_IN_GROUP);

		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1011", INSERT_CONTACT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1012", INSERT_GROUP);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1013", INSERT_CONTACT_GROUP_RELATION);

		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1021", DELETE_CONTACT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1022", DELETE_GROUP);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1023", DELETE_CONTACT_GROUP_RELATION);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1024", DELETE_USER_DATA);

		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1031", UPDATE_CONTACT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1032", UPDATE_GROUP);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/1033", UPDATE_CONTACT_IN_GROUP);

	}

	private AddressDbHelper db;

	/**
	 * The delete fields here hide the outer constants of the same name, so their values are
	 * written as AddressProvider.DELETE_GROUP and so on.
	 */
	public static final class URI {

		public static final Uri QUERY_CONTACT_URI = Uri.withAppendedPath(CONTENT_URI, String.valueOf(QUERY_CONTACT));
		public static final Uri INSERT_CONTACT_URI = Uri.withAppendedPath(CONTENT_URI, String.valueOf(INSERT_CONTACT));
		public static final Uri UPDATE_CONTACT_URI = Uri.withAppendedPath(CONTENT_URI, String.valueOf(UPDATE_CONTACT));

		public static final Uri QUERY_GROUPS_URI = Uri.withAppendedPath(CONTENT_URI, String.valueOf(QUERY_GROUP));
		public static final Uri INSERT_GROUPS_URI = Uri.withAppendedPath(CONTENT_URI, String.valueOf(INSERT_GROUP));

		public static final Uri QUERY_CONTACT_IN_GROUPS_URI = Uri.withAppendedPath(CONTENT_URI, String.valueOf(QUERY_CONTACT_IN_GROUP));
		public static final Uri INSERT_CONTACT_IN_GROUP_URI = Uri.withAppendedPath(CONTENT_URI, String.valueOf(INSERT_CONTACT_GROUP_RELATION));

		// DELETE

		public static final Uri DELETE_GROUP = Uri.withAppendedPath(CONTENT_URI, String.valueOf(AddressProvider.DELETE_GROUP));
		public static final Uri DELETE_CONTACT = Uri.withAppendedPath(CONTENT_URI, String.valueOf(AddressProvider.DELETE_CONTACT));
		public static final Uri DELETE_CONTACT_GROUP_RELATION = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(AddressProvider.DELETE_CONTACT_GROUP_RELATION));
		public static final Uri DELETE_USER_DATA = Uri.withAppendedPath(CONTENT_URI, String.valueOf(AddressProvider.DELETE_USER_DATA));

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = db.getWritableDatabase();

		switch (uriType) {

		case INSERT_CONTACT:
			// Insert-then-update works as an upsert. A new id is inserted, while an existing id is
			// skipped by the insert and then overwritten with these values by the update. The
			// values must contain COL_ADDRESS_ID, since it also selects the row to update.
			sqlDB.insertWithOnConflict(AddressDbHelper.TABLE_CONTACTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			sqlDB.update(AddressDbHelper.TABLE_CONTACTS, values, AddressDbHelper.COL_ADDRESS_ID + "=?",
					new String[] { values.getAsString(AddressDbHelper.COL_ADDRESS_ID) });
			break;

		case INSERT_GROUP:
			// The same upsert for groups, keyed by COL_GROUP_ID, which therefore must be present
			// in the values.
			sqlDB.insertWithOnConflict(AddressDbHelper.TABLE_GROUPS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			sqlDB.update(AddressDbHelper.TABLE_GROUPS, values, AddressDbHelper.COL_GROUP_ID + "=?",
					new String[] { values.getAsString(AddressDbHelper.COL_GROUP_ID) });
			break;

		case INSERT_CONTACT_GROUP_RELATION:
			// Because of the composite key, a repeated pair is a no-op; no update follows, since
			// the row holds only its key columns.
			sqlDB.insertWithOnConflict(AddressDbHelper.TABLE_CONTACTS_GROUPS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		// Returns null in every case, so callers never receive a row URI.
		return null;
	}

	@Override
	public boolean onCreate() {
		// The helper opens the database only when getReadableDatabase or getWritableDatabase is
		// first called, so onCreate does no disk work here.
		db = AddressDbHelper.getInstance(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sURIMatcher.match(uri);
		Cursor cursor = null;

		switch (uriType) {

		case QUERY_CONTACT:
			// The left joins keep contacts that have no group, and they give one row for each
			// contact and group pair.
			queryBuilder.setTables(AddressDbHelper.TABLE_CONTACTS + " " + "LEFT JOIN " + AddressDbHelper.TABLE_CONTACTS_GROUPS + " ON "
					+ AddressDbHelper.TABLE_CONTACTS + "." + AddressDbHelper.COL_ADDRESS_ID + " = " + AddressDbHelper.TABLE_CONTACTS_GROUPS
					+ "." + AddressDbHelper.COL_CIG_ADDRESS_ID + " LEFT JOIN " + AddressDbHelper.TABLE_GROUPS + " ON "
					+ AddressDbHelper.TABLE_GROUPS + "." + AddressDbHelper.COL_GROUP_ID + " = " + AddressDbHelper.TABLE_CONTACTS_GROUPS
					+ "." + AddressDbHelper.COL_CIG_GROUP_ID);
			// Grouping by the contact id collapses those rows to one per contact. For a contact in
			// several groups, non-aggregated group columns come from an arbitrary one of its rows.
			cursor = queryBuilder.query(db.getReadableDatabase(), projection, selection, selectionArgs, AddressDbHelper.TABLE_CONTACTS
					+ "." + AddressDbHelper.COL_ADDRESS_ID, null, sortOrder);
			break;

		case QUERY_GROUP:
			queryBuilder.setTables(AddressDbHelper.TABLE_GROUPS);
			// The caller's projection, selection, arguments and order pass through unchanged, with
			// no grouping.
			cursor = queryBuilder.query(db.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
			break;

		case QUERY_CONTACT_IN_GROUP:
			queryBuilder.setTables(AddressDbHelper.TABLE_CONTACTS_GROUPS);
			cursor = queryBuilder.query(db.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Watched from the query on, so a change notified before the loader delivers the cursor
		// still makes it reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = db.getWritableDatabase();
		int updated = 0;

		switch (uriType) {
		case UPDATE_CONTACT:
			// Each update case passes the caller's selection straight through, so a null selection
			// updates every row of the table.
			updated = sqlDB.update(AddressDbHelper.TABLE_CONTACTS, values, selection, selectionArgs);
			break;

		case UPDATE_GROUP:
			updated = sqlDB.update(AddressDbHelper.TABLE_GROUPS, values, selection, selectionArgs);
			break;

		case UPDATE_CONTACT_IN_GROUP:
			updated = sqlDB.update(AddressDbHelper.TABLE_CONTACTS_GROUPS, values, selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		return updated;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = db.getWritableDatabase();
		int rowsDeleted = 0;

		switch (uriType) {

		case DELETE_CONTACT:
			rowsDeleted = sqlDB.delete(AddressDbHelper.TABLE_CONTACTS, selection, selectionArgs);
			break;

		case DELETE_GROUP:
			// This removes only the row in the groups table; link rows that name the group stay
			// unless they are deleted through DELETE_CONTACT_GROUP_RELATION.
			rowsDeleted = sqlDB.delete(AddressDbHelper.TABLE_GROUPS, selection, selectionArgs);
			break;

		case DELETE_CONTACT_GROUP_RELATION:
			rowsDeleted = sqlDB.delete(AddressDbHelper.TABLE_CONTACTS_GROUPS, selection, selectionArgs);
			break;

		case DELETE_USER_DATA:
			// A null selection clears each table completely. The caller's selection and arguments
			// are ignored, and rowsDeleted is never set, so this case returns 0.
			sqlDB.delete(AddressDbHelper.TABLE_CONTACTS, null, null);
			sqlDB.delete(AddressDbHelper.TABLE_GROUPS, null, null);
			sqlDB.delete(AddressDbHelper.TABLE_CONTACTS_GROUPS, null, null);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		return rowsDeleted;
	}
}
