/*
 * Exposes the app's SQLite mailbox tables (messages, recipient addresses, attachments, products,
 * subscriptions, folders and parcels) through Android's content provider interface. Each operation
 * is picked by a numeric code appended as the last path segment of CONTENT_URI. The nested URI
 * class builds those URIs from the codes and the static matcher maps them back, so one set of
 * constants serves callers and provider alike. query, insert, update and delete each take the
 * database from the DbHelper stored in onCreate, switch on the matched code, and throw
 * IllegalArgumentException for any code their switch does not list, so a query code sent to insert
 * fails.
 */
package pl.mivelio.efaktury.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class MailboxProvider extends ContentProvider {

	/**
	 * Both CONTENT_URI and every matcher entry use this authority, so a URI with any other
	 * authority matches nothing and makes each operation throw.
	 */
	public static final String AUTHORITY = "pl.renririo.cyvarix.Mailbox";
	private static final String BASE_PATH = "mailbox";
	/**
	 * This base URI is not itself registered with the matcher, so passing it unchanged to any
	 * operation throws; callers must use one of the URI constants below.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);
	public static final int MESSAGES = 101;
	public static final int PRODUCTS = 102;
	public static final int SUBSCRIPTIONS = 103;
	public static final int ATTACHMENTS = 104;
	public static final int ADDRESSES = 105;
	public static final int FOLDERS = 106;
	public static final int PARCELS = 108;
	public static final int MESSAGES_WITH_ADDRESSES = 109;
	public static final int INSERT_MESSAGE = 201;
	public static final int INSERT_PRODUCT = 202;
	public static final int INSERT_SUBSCRIPTION = 203;
	public static final int INSERT_ATTACHMENT = 204;
	public static final int INSERT_ADDRESS = 205;
	public static final int INSERT_FOLDER = 206;
	public static final int INSERT_PARCEL = 208;
	public static final int UPDATE_MESSAGE = 301;
	public static final int UPDATE_ADDRESS = 305;
	public static final int UPDATE_ATTACHMENT = 304;
	public static final int UPDATE_FOLDER = 306;
	public static final int UPDATE_PARCEL = 308;
	public static final int DELETE_USER_DATA = 499;
	public static final int DELETE_ATTACHMENTS = 498;
	public static final int DELETE_ATTACHMENT = 497;
	public static final int DELETE_MESSAGE = 496;
	public static final int DELETE_PARCEL = 500;

	/**
	 * Ready-made URIs, one for each code. INSERT_OR_UPDATE_MESSAGE leads to INSERT_MESSAGE, whose
	 * branch both inserts and updates.
	 */
	public static final class URI {
		public static final Uri INSERT_OR_UPDATE_MESSAGE = Uri.withAppendedPath(
				CONTENT_URI, String.valueOf(INSERT_MESSAGE));
		public static final Uri INSERT_PRODUCT = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.INSERT_PRODUCT));
		public static final Uri INSERT_SUBSCRIPTION = Uri.withAppendedPath(
				CONTENT_URI, String.valueOf(MailboxProvider.INSERT_SUBSCRIPTION));
		public static final Uri INSERT_ATTACHMENT = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.INSERT_ATTACHMENT));
		public static final Uri INSERT_ADDRESS = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.INSERT_ADDRESS));
		public static final Uri INSERT_FOLDER = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.INSERT_FOLDER));
		public static final Uri INSERT_PARCEL = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.INSERT_PARCEL));
		public static final Uri UPDATE_MESSAGE = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.UPDATE_MESSAGE));
		public static final Uri UPDATE_ADDRESS = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.UPDATE_ADDRESS));
		public static final Uri UPDATE_ATTACHMENT = Uri.withAppendedPath(
				CONTENT_URI, String.valueOf(MailboxProvider.UPDATE_ATTACHMENT));
		public static final Uri UPDATE_FOLDER = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.UPDATE_FOLDER));
		public static final Uri UPDATE_PARCEL = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.UPDATE_PARCEL));
		public static final Uri QUERY_FOLDERS = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(FOLDERS));
		public static final Uri QUERY_MESSAGES = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MESSAGES));
		public static final Uri QUERY_ADDRESS = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(ADDRESSES));
		public static final Uri QUERY_PRODUCTS = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(PRODUCTS));
		public static final Uri QUERY_SUBSCRIPTIONS = Uri.withAppendedPath(
				CONTENT_URI, String.valueOf(SUBSCRIPTIONS));
		public static final Uri QUERY_ATTACHMENTS = Uri.withAppendedPath(
				CONTENT_URI, String.valueOf(ATTACHMENTS));
		public static final Uri QUERY_PARCEL = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(PARCELS));
		public static final Uri QUERY_MESSAGES_WITH_ADDRESSES = Uri.withAppendedPath(
				CONTENT_URI, String.valueOf(MESSAGES_WITH_ADDRESSES));
		public static final Uri DELETE_USER_DATA = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.DELETE_USER_DATA));
		public static final Uri DELETE_ATTACHMENTS = Uri.withAppendedPath(
				CONTENT_URI, String.valueOf(MailboxProvider.DELETE_ATTACHMENTS));
		public static final Uri DELETE_ATTACHMENT = Uri.withAppendedPath(
				CONTENT_URI, String.valueOf(MailboxProvider.DELETE_ATTACHMENT));
		public static final Uri DELETE_MESSAGE = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.DELETE_MESSAGE));
		public static final Uri DELETE_PARCEL = Uri.withAppendedPath(CONTENT_URI,
				String.valueOf(MailboxProvider.DELETE_PARCEL));
	}

	/**
	 * Unregistered paths match as NO_MATCH and fall to the default branches. Each entry is an
	 * exact path with no wildcard, so appending a row id, as in .../mailbox/101/5, matches
	 * nothing.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + FOLDERS, FOLDERS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + MESSAGES, MESSAGES);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + PRODUCTS, PRODUCTS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + SUBSCRIPTIONS,
				SUBSCRIPTIONS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + ATTACHMENTS, ATTACHMENTS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + ADDRESSES, ADDRESSES);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + PARCELS, PARCELS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + MESSAGES_WITH_ADDRESSES,
				MESSAGES_WITH_ADDRESSES);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + INSERT_FOLDER,
				INSERT_FOLDER);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + INSERT_MESSAGE,
				INSERT_MESSAGE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + INSERT_PRODUCT,
				INSERT_PRODUCT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + INSERT_SUBSCRIPTION,
				INSERT_SUBSCRIPTION);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + INSERT_ATTACHMENT,
				INSERT_ATTACHMENT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + INSERT_ADDRESS,
				INSERT_ADDRESS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + INSERT_PARCEL,
				INSERT_PARCEL);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + UPDATE_FOLDER,
				UPDATE_FOLDER);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + UPDATE_MESSAGE,
				UPDATE_MESSAGE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + UPDATE_ATTACHMENT,
				UPDATE_ATTACHMENT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + UPDATE_ADDRESS,
				UPDATE_ADDRESS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + UPDATE_PARCEL,
				UPDATE_PARCEL);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + DELETE_USER_DATA,
				DELETE_USER_DATA);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + DELETE_ATTACHMENTS,
				DELETE_ATTACHMENTS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + DELETE_ATTACHMENT,
				DELETE_ATTACHMENT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + DELETE_MESSAGE,
				DELETE_MESSAGE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + DELETE_PARCEL,
				DELETE_PARCEL);
	}

	/**
	 * Assigned in onCreate; every operation reads it without a null check.
	 */
	private DbHelper db;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = db.getWritableDatabase();
		switch (uriType) {
		// Ignores the selection and empties four tables as separate statements with no transaction
		// around them. Attachments, folders and parcel rows are left in place.
		case DELETE_USER_DATA:
			sqlDB.delete("messages", null, null);
			sqlDB.delete("recipient_address", null, null);
			sqlDB.delete("subscriptions", null, null);
			sqlDB.delete("products", null, null);
			break;
		// Honours the caller's selection, while DELETE_ATTACHMENTS below empties the whole table
		// regardless of it.
		case DELETE_ATTACHMENT:
			sqlDB.delete("attachments", selection, selectionArgs);
			break;
		case DELETE_ATTACHMENTS:
			sqlDB.delete("attachments", null, null);
			break;
		case DELETE_MESSAGE:
			return sqlDB.delete("messages", selection, selectionArgs);
		case DELETE_PARCEL:
			// The selection picks the parcel rows to remove; a null selection removes them all.
			sqlDB.delete("parcel", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Reports no MIME type for any URI.
		return null;
	}

	// Each insert keeps an existing row (conflict ignored) and then updates it
	// with the given values.
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = db.getWritableDatabase();
		String id;
		switch (uriType) {
		// Traced for a message whose _id 7 already exists: the ignored insert returns -1, the
		// update by _id rewrites its columns, and id becomes "7", giving .../mailbox/201/7. If
		// only remote_id is given, the row is updated by remote_id and its local _id is read back.
		// With neither key, id stays the insert result, which is "-1" when the insert was ignored.
		case INSERT_MESSAGE:
			id = String.valueOf(sqlDB.insertWithOnConflict("messages", null, values,
					SQLiteDatabase.CONFLICT_IGNORE));
			if (values.containsKey("_id")) {
				sqlDB.update("messages", values, "_id=?",
						new String[] { values.getAsString("_id") });
				id = values.getAsString("_id");
			} else if (values.containsKey("remote_id")) {
				sqlDB.update("messages", values, "remote_id=?",
						new String[] { values.getAsString("remote_id") });
				id = getLocalMessageIdForRemoteId(sqlDB,
						values.getAsString("remote_id"));
			}
			break;
		// From here on each table is updated by one key column (product_id, _id, remote_id,
		// subscription_id, folderName, msg_id), which must be present in values because it is the
		// update's only selection argument. id is the insert result, so an already existing row
		// yields a URI ending in "/-1".
		case INSERT_PRODUCT:
			id = String.valueOf(sqlDB.insertWithOnConflict("products", null,
					values, SQLiteDatabase.CONFLICT_IGNORE));
			sqlDB.update("products", values, "product_id=?",
					new String[] { values.getAsString("product_id") });
			break;
		case INSERT_ADDRESS:
			id = String.valueOf(sqlDB.insertWithOnConflict("recipient_address", null,
					values, SQLiteDatabase.CONFLICT_IGNORE));
			sqlDB.update("recipient_address", values, "_id=?",
					new String[] { values.getAsString("_id") });
			break;
		case INSERT_ATTACHMENT:
			id = String.valueOf(sqlDB.insertWithOnConflict("attachments", null,
					values, SQLiteDatabase.CONFLICT_IGNORE));
			sqlDB.update("attachments", values, "remote_id=?",
					new String[] { values.getAsString("remote_id") });
			break;
		case INSERT_SUBSCRIPTION:
			id = String.valueOf(sqlDB.insertWithOnConflict("subscriptions", null,
					values, SQLiteDatabase.CONFLICT_IGNORE));
			sqlDB.update("subscriptions", values, "subscription_id=?",
					new String[] { values.getAsString("subscription_id") });
			break;
		case INSERT_FOLDER:
			id = String.valueOf(sqlDB.insertWithOnConflict("folders", null, values,
					SQLiteDatabase.CONFLICT_IGNORE));
			sqlDB.update("folders", values, "folderName=?",
					new String[] { values.getAsString("folderName") });
			break;
		case INSERT_PARCEL:
			id = String.valueOf(sqlDB.insertWithOnConflict("parcel", null, values,
					SQLiteDatabase.CONFLICT_IGNORE));
			sqlDB.update("parcel", values, "msg_id=?",
					new String[] { values.getAsString("msg_id") });
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		// The id is appended to the request URI, e.g. .../mailbox/202/15. Such paths are not
		// registered, so the result cannot be passed back to query.
		return Uri.parse(uri + "/" + id);
	}

	/**
	 * Reads the _id of the first messages row with this remote_id. insert calls it right after
	 * writing that row, so moveToFirst finds one. With several matching rows and no sort order,
	 * which one comes first is not fixed.
	 */
	private String getLocalMessageIdForRemoteId(SQLiteDatabase sqlDB,
			String asString) {
		Cursor c = sqlDB.query("messages",
				new String[] { "_id" }, "remote_id=?",
				new String[] { asString }, null, null, null);
		c.moveToFirst();
		String string = c.getString(0);
		c.close();
		return string;
	}

	@Override
	public boolean onCreate() {
		// Android runs onCreate before any other provider method, so db is set before the first
		// operation reads it.
		db = DbHelper.getInstance(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int uriType = sURIMatcher.match(uri);
		// A fresh builder is used for each call; each case sets its tables and then runs the query
		// against the readable database.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		Cursor cursor;
		switch (uriType) {
		case FOLDERS:
			queryBuilder.setTables("folders");
			cursor = queryBuilder.query(db.getReadableDatabase(), projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case PARCELS:
			// Joins parcels on messages.remote_id but addresses on messages._id. LEFT JOIN keeps
			// messages lacking either, with nulls in those columns, and a message with two
			// addresses yields two rows. The caller's sortOrder is ignored in favour of address
			// type ascending.
			queryBuilder
					.setTables("messages"
							+ " LEFT JOIN "
							+ "parcel"
							+ " ON "
							+ "parcel"
							+ "."
							+ "msg_id"
							+ "="
							+ "messages"
							+ "."
							+ "remote_id"
							+ " LEFT JOIN "
							+ "recipient_address"
							+ " ON "
							+ "recipient_address"
							+ "."
							+ "msg_id"
							+ "="
							+ "messages" + "." + "_id");
			cursor = queryBuilder.query(db.getReadableDatabase(), projection,
					selection, selectionArgs, null, null, "recipient_address"
							+ "." + "type" + " ASC ");
			break;
		case PRODUCTS:
			queryBuilder.setTables("products");
			// Grouped by product_id, so several rows with the same product_id come back as one.
			cursor = queryBuilder.query(db.getReadableDatabase(), projection,
					selection, selectionArgs, "product_id", null,
					sortOrder);
			break;
		case ATTACHMENTS:
			queryBuilder.setTables("attachments");
			cursor = queryBuilder.query(db.getReadableDatabase(), projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case MESSAGES:
			queryBuilder.setTables("messages");
			cursor = queryBuilder.query(db.getReadableDatabase(), projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case MESSAGES_WITH_ADDRESSES:
			// Sent and scanned messages are joined with their recipient, all
			// others with their sender.
			queryBuilder
					.setTables("messages"
							+ " JOIN "
							+ "recipient_address"
							+ " ON "
							+ "recipient_address"
							+ "."
							+ "msg_id"
							+ "="
							+ "messages"
							+ "."
							+ "_id"
							+ " AND "
							+ "recipient_address"
							+ "."
							+ "type"
							+ "= CASE WHEN "
							+ "messages"
							+ "."
							+ "messageFolderName"
							+ "='SENT' OR "
							+ "messageFolderName"
							+ "='SCANNED'"
							+ "THEN 'RECIPIENT' ELSE 'SENDER' END");
			// The join is inner, so a message lacking an address of the chosen type is left out;
			// for example, a SENT message with only a SENDER address returns no row.
			cursor = queryBuilder.query(db.getReadableDatabase(), projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case ADDRESSES:
			queryBuilder.setTables("recipient_address");
			cursor = queryBuilder.query(db.getReadableDatabase(), projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case SUBSCRIPTIONS:
			// Inner join, so subscriptions without a matching products row are dropped. Both
			// tables have product_id, so a projection must qualify it, e.g.
			// "subscriptions.product_id", or SQLite rejects it as ambiguous.
			queryBuilder.setTables("subscriptions" + " JOIN "
					+ "products" + " ON "
					+ "subscriptions" + "." + "product_id" + "="
					+ "products" + "." + "product_id");
			
			cursor = queryBuilder.query(db.getReadableDatabase(), projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		// Watched from the query on, so a change notified before a loader has delivered the cursor
		// still reloads it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Returns "RECIPIENT" as soon as any element equals "SENT" and "SENDER" otherwise; for
	 * example, {"INBOX", "SENT"} gives "RECIPIENT", and an empty array gives "SENDER".
	 */
	private String getType(String[] split) {
		for (int i = 0; i < split.length; i++) {
			if (split[i].equals("SENT"))
				return "RECIPIENT";
		}
		return "SENDER";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// The selection is passed through unchanged, so a null selection updates every row of the
		// chosen table. The count SQLite reports is returned.
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = db.getWritableDatabase();
		int rowsUpdated = 0;
		switch (uriType) {
		case UPDATE_ADDRESS:
			rowsUpdated = sqlDB.update("recipient_address", values, selection,
					selectionArgs);
			break;
		case UPDATE_ATTACHMENT:
			rowsUpdated = sqlDB.update("attachments", values, selection,
					selectionArgs);
			break;
		case UPDATE_FOLDER:
			rowsUpdated = sqlDB.update("folders", values, selection,
					selectionArgs);
			break;
		case UPDATE_MESSAGE:
			rowsUpdated = sqlDB.update("messages", values, selection,
					selectionArgs);
			break;
		case UPDATE_PARCEL:
			rowsUpdated = sqlDB.update("parcel", values, selection,
					selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		return rowsUpdated;
	}
}
