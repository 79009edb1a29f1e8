/*
 * Exposes one SQLite database of five tables (categorytable, itemstable, getordertable,
 * ordercartitemtable and postordertable) through Android's ContentProvider interface. URI_MATCHER
 * turns each incoming URI into one of ten codes, a whole-table code and a single-row code per
 * table. getType, query, insert, update and delete switch on that code to pick the table, the
 * projection map and any id filter. onCreate builds the nested DatabaseHelper into mOpenHelper,
 * which every later call uses to reach the database. Reads register the request URI on the
 * returned cursor and writes call notifyChange so observers can reload, while applyBatch runs a
 * list of operations inside one transaction by routing them back through these same methods.
 */
package pl.dalmevia.mobile.neokartka.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;

public class NewNeoKartkaDatabaseProvider extends ContentProvider {

	private static final String TAG = NewNeoKartkaDatabaseProvider.class.getSimpleName();
	
	/**
	 * Set once in onCreate and shared by every operation; the helper opens the database file on
	 * the first getReadableDatabase or getWritableDatabase call, not when it is constructed.
	 */
	private DatabaseHelper mOpenHelper;
	
	/**
	 * Used only through mOpenHelper; SQLiteOpenHelper calls onCreate when the file has no schema
	 * yet and onUpgrade when the stored version is lower than the one passed to super.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper { 

		public DatabaseHelper(Context context) {
			// Raising the version number here makes the next open call onUpgrade, which rebuilds
			// every table from scratch.
			super(context, "pneokart_database.db", null, 6);	
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Dropping first lets onUpgrade reuse this method: on an existing database the five
			// tables are removed before being recreated, so the CREATE statements never hit a
			// table that already exists.
			db.execSQL("DROP TABLE IF EXISTS categorytable");
			db.execSQL("DROP TABLE IF EXISTS itemstable");
			db.execSQL("DROP TABLE IF EXISTS getordertable");
			db.execSQL("DROP TABLE IF EXISTS ordercartitemtable");
			db.execSQL("DROP TABLE IF EXISTS postordertable");
			
			// Every table has an AUTOINCREMENT _id; that is the row id insert returns and the
			// number a single-row URI (table/#) addresses.
			db.execSQL("CREATE TABLE categorytable ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "symbol TEXT,"
					+ "name TEXT,"
					+ "_mini TEXT,"
					+ "mini_file_directory TEXT,"
					+ "count INTEGER,"
					+ "subcategories TEXT,"
					+ "parentId INTEGER"
					+ ");");
			
			db.execSQL("CREATE TABLE itemstable ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "symbol TEXT,"
					+ "name TEXT,"
					+ "price TEXT,"
					+ "_mini TEXT,"
					+ "mini_file_directory TEXT,"
					+ "_big TEXT,"
					+ "big_file_directory TEXT,"
					+ "contents TEXT,"
					+ "symbolCategory TEXT"
					+ ");");

			db.execSQL("CREATE TABLE getordertable ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "symbol TEXT,"
					+ "hash TEXT,"
					+ "created TEXT,"
					+ "payment TEXT,"
					+ "orderStatus TEXT,"
					+ "deliveryStatus TEXT,"
					+ "firstName TEXT,"
					+ "lastName TEXT,"
					+ "email TEXT,"
					+ "phone TEXT,"
					+ "postcode TEXT,"
					+ "city TEXT,"
					+ "country TEXT,"
					+ "invoice TEXT,"
					+ "companyInvoice TEXT,"
					+ "companyName TEXT,"
					+ "vatRegNo TEXT,"
					+ "items TEXT,"
					+ "channel TEXT,"
					+ "channelVersion TEXT"
					+ ");");
			
			db.execSQL("CREATE TABLE ordercartitemtable ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "id TEXT,"
					+ "symbol TEXT,"
					+ "price TEXT,"
					+ "status TEXT,"
					+ "cartSalutation TEXT,"
					+ "cartRecipient TEXT,"
					+ "cartPrefix TEXT,"
					+ "cardStreet TEXT,"
					+ "cartStreetNo TEXT,"
					+ "cardHouseNo TEXT,"
					+ "cardPostCode TEXT,"
					+ "cardCity TEXT,"
					+ "cardTitle TEXT,"
					+ "cardContents TEXT,"
					+ "cardSignature TEXT"
					+ ");");
			
			db.execSQL("CREATE TABLE postordertable ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "symbol TEXT,"
					+ " jsonOrder TEXT,"
					+ " jsonCustomJmage TEXT,"
					+ " jsonContent TEXT"
					+ ");");			
			}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			DalmeviaLog.w(TAG, "Upgrade database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");
			// There is no migration step, so any version increase deletes every row in all five
			// tables.
			onCreate(db);
		}
		
	}
	
	@Override
	public boolean onCreate() {
		// Only builds the helper, and returning true reports that the provider loaded; the
		// database file is created or opened on the first query or write.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Identity map from the column names callers use to categorytable columns. When a query passes
	 * a null projection, SQLiteQueryBuilder selects every value in this map, so a column added to
	 * the table must also be added here to come back by default.
	 */
	private static HashMap<String, String> sCategoryProjectionMap;	
	static {
		sCategoryProjectionMap = new HashMap<String, String>();
    	sCategoryProjectionMap.put("_id", "_id");
    	sCategoryProjectionMap.put("symbol", "symbol");
    	sCategoryProjectionMap.put("name", "name");
    	sCategoryProjectionMap.put("_mini", "_mini");
    	sCategoryProjectionMap.put("mini_file_directory", "mini_file_directory");
    	sCategoryProjectionMap.put("count", "count");
    	sCategoryProjectionMap.put("subcategories", "subcategories");
    	sCategoryProjectionMap.put("parentId", "parentId");
	}

	/**
	 * Same identity mapping for itemstable; it has to list the same columns as the CREATE TABLE
	 * statement above.
	 */
	private static HashMap<String, String> sItemsProjectionMap;
	static {
		sItemsProjectionMap = new HashMap<String, String>();
    	sItemsProjectionMap.put("_id", "_id");
    	sItemsProjectionMap.put("symbol", "symbol");
    	sItemsProjectionMap.put("name", "name");
    	sItemsProjectionMap.put("price", "price");
    	sItemsProjectionMap.put("_mini", "_mini");
    	sItemsProjectionMap.put("mini_file_directory", "mini_file_directory");
    	sItemsProjectionMap.put("_big", "_big");
    	sItemsProjectionMap.put("big_file_directory", "big_file_directory");
    	sItemsProjectionMap.put("contents", "contents");
    	sItemsProjectionMap.put("symbolCategory", "symbolCategory");
	};
	
	/**
	 * Identity mapping for getordertable, kept in step with its CREATE TABLE column list.
	 */
	private static HashMap<String, String> sGetOrderProjectionMap;
	static {
		sGetOrderProjectionMap = new HashMap<String, String>();
		sGetOrderProjectionMap.put("_id", "_id");
		sGetOrderProjectionMap.put("symbol", "symbol");
		sGetOrderProjectionMap.put("hash", "hash");
		sGetOrderProjectionMap.put("created", "created");
		sGetOrderProjectionMap.put("payment", "payment");
		sGetOrderProjectionMap.put("orderStatus", "orderStatus");
		sGetOrderProjectionMap.put("deliveryStatus", "deliveryStatus");
		sGetOrderProjectionMap.put("firstName", "firstName");
		sGetOrderProjectionMap.put("lastName", "lastName");
		sGetOrderProjectionMap.put("email", "email");
		sGetOrderProjectionMap.put("phone", "phone");
		sGetOrderProjectionMap.put("postcode", "postcode");
		sGetOrderProjectionMap.put("city", "city");
		sGetOrderProjectionMap.put("country", "country");
		sGetOrderProjectionMap.put("invoice", "invoice");
		sGetOrderProjectionMap.put("companyInvoice", "companyInvoice");
		sGetOrderProjectionMap.put("companyName", "companyName");
		sGetOrderProjectionMap.put("vatRegNo", "vatRegNo");
		sGetOrderProjectionMap.put("items", "items");
		sGetOrderProjectionMap.put("channel", "channel");		
		sGetOrderProjectionMap.put("channelVersion", "channelVersion");
	}

	/**
	 * Identity mapping for ordercartitemtable; the mixed cart/card prefixes match the table's
	 * column names exactly and must stay identical to them.
	 */
	private static HashMap<String, String> sOrderCartItemProjectionMap;
	static {
		sOrderCartItemProjectionMap = new HashMap<String, String>();
		sOrderCartItemProjectionMap.put("_id", "_id");
		sOrderCartItemProjectionMap.put("id", "id");
		sOrderCartItemProjectionMap.put("symbol", "symbol");
		sOrderCartItemProjectionMap.put("price", "price");
		sOrderCartItemProjectionMap.put("status", "status");
		sOrderCartItemProjectionMap.put("cartSalutation", "cartSalutation");
		sOrderCartItemProjectionMap.put("cartRecipient", "cartRecipient");
		sOrderCartItemProjectionMap.put("cartPrefix", "cartPrefix");
		sOrderCartItemProjectionMap.put("cardStreet", "cardStreet");
		sOrderCartItemProjectionMap.put("cartStreetNo", "cartStreetNo");
		sOrderCartItemProjectionMap.put("cardHouseNo", "cardHouseNo");
		sOrderCartItemProjectionMap.put("cardPostCode", "cardPostCode");
		sOrderCartItemProjectionMap.put("cardCity", "cardCity");
		sOrderCartItemProjectionMap.put("cardTitle", "cardTitle");
		sOrderCartItemProjectionMap.put("cardContents", "cardContents");
		sOrderCartItemProjectionMap.put("cardSignature", "cardSignature");
	}		

	/**
	 * Identity mapping for postordertable's five columns.
	 */
	private static HashMap<String, String> sPostOrderProjectionMap;	
	static {
		sPostOrderProjectionMap = new HashMap<String, String>();
		sPostOrderProjectionMap.put("_id", "_id");
		sPostOrderProjectionMap.put("symbol", "symbol");		
		sPostOrderProjectionMap.put("jsonOrder", "jsonOrder");		
		sPostOrderProjectionMap.put("jsonCustomJmage", "jsonCustomJmage");		
		sPostOrderProjectionMap.put("jsonContent", "jsonContent");		
	}
	

	/** URI matcher constant for the URI of the category list. */
    private static final int INCOMING_CATEGORY_URI_INDICATOR = 1;
    /** URI matcher constant for the URI of a category within the category list. */
    private static final int INCOMING_SINGLE_CATEGORY_URI_INDICATOR = 2;
    
    
    /**
     * Each table gets a pair of codes: the odd one matches the bare table path and the even one
     * the same path followed by a numeric row id.
     */
    private static final int INCOMING_ITEMS_URI_INDICATOR = 3;
    private static final int INCOMING_SINGLE_ITEMS_URI_INDICATOR = 4;
    
    private static final int INCOMING_GET_ORDER_URI_INDICATOR = 5;
    private static final int INCOMING_SINGLE_GET_ORDER_URI_INDICATOR = 6;
    
    private static final int INCOMING_ORDER_CARD_ITEM_URI_INDICATOR = 7;
    private static final int INCOMING_SINGLE_ORDER_CARD_ITEM_URI_INDICATOR = 8;
    
    private static final int INCOMING_POST_ORDER_URI_INDICATOR = 9;
    private static final int INCOMING_SINGLE_POST_ORDER_URI_INDICATOR = 10;
/**
 * Uri matcher for the tables and their single rows
 */
	private static final UriMatcher URI_MATCHER;
	
	static {
		// With NO_MATCH, an unknown URI yields -1, which reaches the default branch in getType,
		// query, update and delete and drops out of insert's switch into its SQLException. The '#'
		// wildcard matches only a segment of digits, so for single-row codes
		// getPathSegments().get(1) is always a number.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// Example: a URI with path categorytable yields code 1, and categorytable/12 yields code
		// 2. Path segment 0 is then the table name and segment 1 the row id.
		URI_MATCHER.addURI("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", "categorytable", INCOMING_CATEGORY_URI_INDICATOR);
		URI_MATCHER.addURI("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", "categorytable" + "/#", INCOMING_SINGLE_CATEGORY_URI_INDICATOR);
	
		URI_MATCHER.addURI("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", "itemstable", INCOMING_ITEMS_URI_INDICATOR);
		URI_MATCHER.addURI("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", "itemstable" + "/#", INCOMING_SINGLE_ITEMS_URI_INDICATOR);
	
		URI_MATCHER.addURI("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", "getordertable", INCOMING_GET_ORDER_URI_INDICATOR);
		URI_MATCHER.addURI("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", "getordertable" + "/#", INCOMING_SINGLE_GET_ORDER_URI_INDICATOR);
		
		URI_MATCHER.addURI("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", "ordercartitemtable", INCOMING_ORDER_CARD_ITEM_URI_INDICATOR);
		URI_MATCHER.addURI("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", "ordercartitemtable" + "/#", INCOMING_SINGLE_ORDER_CARD_ITEM_URI_INDICATOR);
		
		URI_MATCHER.addURI("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", "postordertable", INCOMING_POST_ORDER_URI_INDICATOR);
		URI_MATCHER.addURI("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", "postordertable" + "/#", INCOMING_SINGLE_POST_ORDER_URI_INDICATOR);
	}
	
	@Override
	public String getType(Uri uri) {
		// Directory types describe URIs that can return many rows and item types single-row URIs;
		// an unmatched URI throws instead of returning null.
		switch(URI_MATCHER.match(uri)) {		
		case INCOMING_CATEGORY_URI_INDICATOR:
			return "vnd.neokartka.cursor.dir/vnd.neokartka.categorytable";
		case INCOMING_SINGLE_CATEGORY_URI_INDICATOR:
			return "vnd.neokartka.cursor.item/vnd.neokartka.categorytable";
	
		case INCOMING_ITEMS_URI_INDICATOR:
			return "vnd.neokartka.cursor.dir/vnd.neokartka.itemstable";
		case INCOMING_SINGLE_ITEMS_URI_INDICATOR:
			return "vnd.neokartka.cursor.item/vnd.neokartka.itemstable";
	
		case INCOMING_GET_ORDER_URI_INDICATOR:
			return "vnd.neokartka.cursor.dir/vnd.neokartka.getordertable";
		case INCOMING_SINGLE_GET_ORDER_URI_INDICATOR:
			return "vnd.neokartka.cursor.item/vnd.neokartka.getordertable";
		
		case INCOMING_ORDER_CARD_ITEM_URI_INDICATOR:
			return "vnd.neokartka.cursor.dir/vnd.neokartka.ordercartitemtable";
		case INCOMING_SINGLE_ORDER_CARD_ITEM_URI_INDICATOR:
			return "vnd.neokartka.cursor.item/vnd.neokartka.ordercartitemtable";
	
		case INCOMING_POST_ORDER_URI_INDICATOR:
			return "vnd.neokartka.cursor.dir/vnd.neokartka.postordertable";
		case INCOMING_SINGLE_POST_ORDER_URI_INDICATOR:
			return "vnd.neokartka.cursor.item/vnd.neokartka.postordertable";			
		default:
			throw new IllegalArgumentException("Illegal id. URI " + uri);
		}
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Each case sets the table, its projection map, an id filter for single-row codes and a
		// default sort order; the builder then combines these with the caller's selection and
		// arguments.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		
		// Both are assigned in every matching case, and the default branch throws, so neither can
		// be read unset below.
		String orderBy;
		String groupBy;		
		switch(URI_MATCHER.match(uri)) {		
		case INCOMING_CATEGORY_URI_INDICATOR:
			qb.setTables("categorytable");
			qb.setProjectionMap(sCategoryProjectionMap);
			
			// A null or empty sortOrder falls back to ascending _id, which lists categories in
			// insertion order.
			if(sortOrder == null || "".equals(sortOrder)) {
				orderBy = "_id ASC";
			} else {
				orderBy = sortOrder;
			}
			groupBy = null;
			
			break;
		case INCOMING_SINGLE_CATEGORY_URI_INDICATOR:
			qb.setTables("categorytable");
			qb.setProjectionMap(sCategoryProjectionMap);
			// The builder joins this id test with the caller's selection as (_id = N) AND
			// (selection). For example, categorytable/5 with selection "parentId = ?" returns row
			// 5 only if it also matches the selection.
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			
			if(sortOrder == null || "".equals(sortOrder)) {
				orderBy = "_id ASC";
			} else {
				orderBy = sortOrder;
			}
			groupBy = null;
			break;

		case INCOMING_ITEMS_URI_INDICATOR:
			qb.setTables("itemstable");
			qb.setProjectionMap(sItemsProjectionMap);
			
			if(sortOrder == null || "".equals(sortOrder)) {
				orderBy = "_id ASC";
			} else {
				orderBy = sortOrder;
			}
			groupBy = null;
			
			break;
		case INCOMING_SINGLE_ITEMS_URI_INDICATOR:
			qb.setTables("itemstable");
			qb.setProjectionMap(sItemsProjectionMap);
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			
			if(sortOrder == null || "".equals(sortOrder)) {
				orderBy = "_id ASC";
			} else {
				orderBy = sortOrder;
			}
			groupBy = null;
			break;

		case INCOMING_GET_ORDER_URI_INDICATOR:
			qb.setTables("getordertable");
			qb.setProjectionMap(sGetOrderProjectionMap);
			
			if(sortOrder == null || "".equals(sortOrder)) {
				// The three order-related tables default to descending _id, so the most recently
				// inserted row comes first.
				orderBy = "_id DESC";
			} else {
				orderBy = sortOrder;
			}
			groupBy = null;
			
			break;
		case INCOMING_SINGLE_GET_ORDER_URI_INDICATOR:
			qb.setTables("getordertable");
			qb.setProjectionMap(sGetOrderProjectionMap);
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			
			if(sortOrder == null || "".equals(sortOrder)) {
				orderBy = "_id DESC";
			} else {
				orderBy = sortOrder;
			}
			groupBy = null;
			break;

		case INCOMING_ORDER_CARD_ITEM_URI_INDICATOR:
			qb.setTables("ordercartitemtable");
			qb.setProjectionMap(sOrderCartItemProjectionMap);
			
			if(sortOrder == null || "".equals(sortOrder)) {
				orderBy = "_id DESC";
			} else {
				orderBy = sortOrder;
			}
			groupBy = null;
			
			break;
		case INCOMING_SINGLE_ORDER_CARD_ITEM_URI_INDICATOR:
			qb.setTables("ordercartitemtable");
			qb.setProjectionMap(sOrderCartItemProjectionMap);
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			
			if(sortOrder == null || "".equals(sortOrder)) {
				orderBy = "_id DESC";
			} else {
				orderBy = sortOrder;
			}
			groupBy = null;
			break;

		case INCOMING_POST_ORDER_URI_INDICATOR:
			qb.setTables("postordertable");
			qb.setProjectionMap(sPostOrderProjectionMap);
			
			if(sortOrder == null || "".equals(sortOrder)) {
				orderBy = "_id DESC";
			} else {
				orderBy = sortOrder;
			}
			groupBy = null;
			
			break;
		case INCOMING_SINGLE_POST_ORDER_URI_INDICATOR:
			qb.setTables("postordertable");
			qb.setProjectionMap(sPostOrderProjectionMap);
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			
			if(sortOrder == null || "".equals(sortOrder)) {
				orderBy = "_id DESC";
			} else {
				orderBy = sortOrder;
			}
			groupBy = null;
			break;			

		default:
			throw new IllegalArgumentException("Illegal id. URI " + uri);
		}
		
		// The first call through the helper here may create or upgrade the database file, which
		// runs DatabaseHelper.onCreate or onUpgrade before the query.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
		// The having argument is null and groupBy is null in every case, so results are never
		// grouped.
		final Cursor result = qb.query(db, projection, selection, selectionArgs, groupBy, null, orderBy);
	
		// Registering the request URI lets the cursor learn of later notifyChange calls on this
		// URI or a URI beneath it, which the write methods below issue.
		result.setNotificationUri(getContext().getContentResolver(), uri);
		
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Validate the requested uri
		int type = URI_MATCHER.match(uri);
		// Table and single-row codes share a branch in every case. Inserting through itemstable/3
		// therefore adds a new row exactly like itemstable does, and the id in the path is
		// ignored.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ContentValues cv;
		 
		switch (type) {
		case INCOMING_CATEGORY_URI_INDICATOR:
		case INCOMING_SINGLE_CATEGORY_URI_INDICATOR:
			// cv refers to the caller's ContentValues, so the defaults below are written into the
			// caller's object. values must not be null, because containsKey is called on it
			// directly.
			cv = values;
			// Make sure that the fields are all set
			if (cv.containsKey("symbol") == false) {
				// Each missing key gets a fixed default. A key the caller set, even to null, keeps
				// its value because containsKey already returns true for it.
				cv.put("symbol", "''");
			}
	
			if (cv.containsKey("name") == false) {
				cv.put("name", "'no name'");
			}
	
			if (cv.containsKey("_mini") == false) {
				cv.put("_mini", "''");
			}
	
			if (cv.containsKey("mini_file_directory") == false) {
				cv.put("mini_file_directory", "''");
			}
	
			if (cv.containsKey("count") == false) {
				// count and parentId default to the integer 0; every other category column gets a
				// string default.
				cv.put("count", 0);
			}
	
			if (cv.containsKey("subcategories") == false) {
				cv.put("subcategories", "''");
			}
	
			if (cv.containsKey("parentId") == false) {
				cv.put("parentId", 0);
			}
			
			// SYMBOL
			long rowID = db.insert("categorytable", "symbol", cv);
			// If the insert succeeded, the rowID exists.
			if (rowID > 0) {
				// The returned URI is the metadata CONTENT_URI with the new row id appended, and
				// notifyChange targets that row URI rather than the request URI.
				Uri myPlaceUri = ContentUris.withAppendedId(NewNeoKartkaDatabaseProviderMetaData.CateoryTableMetaData.CONTENT_URI, rowID);
				// Notifies registered observers that rows were updated.
				getContext().getContentResolver().notifyChange(myPlaceUri, null);
				return myPlaceUri;
			}
	
			// A failed insert returns -1 from SQLiteDatabase.insert, fails the rowID > 0 test,
			// reaches this break and ends in the SQLException after the switch. The same path
			// applies to every table below.
			break;

			
		case INCOMING_ITEMS_URI_INDICATOR:
		case INCOMING_SINGLE_ITEMS_URI_INDICATOR:
			cv = values;
			// Make sure that the fields are all set
			if (cv.containsKey("symbol") == false) {
				cv.put("symbol", "''");
			}
	
			if (cv.containsKey("name") == false) {
				cv.put("name", "''");
			}
	
			if (cv.containsKey("price") == false) {
				cv.put("price", "4,99");
			}
	
			if (cv.containsKey("_mini") == false) {
				cv.put("_mini", "''");
			}
	
			if (cv.containsKey("mini_file_directory") == false) {
				cv.put("mini_file_directory", "'no'");
			}
	
			if (cv.containsKey("_big") == false) {
				cv.put("_big", "''");
			}
	
			if (cv.containsKey("big_file_directory") == false) {
				cv.put("big_file_directory", "'no'");
			}
	
			if (cv.containsKey("contents") == false) {
				cv.put("contents", "''");
			}
	
			if (cv.containsKey("symbolCategory") == false) {
				cv.put("symbolCategory", "''");
			}
			
			// symbol is the null-column hack that would let an empty ContentValues insert a row of
			// NULLs. After the defaults above, cv always holds every column, so the hack never
			// takes effect here.
			rowID = db.insert("itemstable", "symbol", cv);
			// If the insert succeeded, the rowID exists.
			if (rowID > 0) {
				Uri myPlaceUri = ContentUris.withAppendedId(NewNeoKartkaDatabaseProviderMetaData.ItemsTableMetaData.CONTENT_URI, rowID);
				// Notifies registered observers that rows were updated.
				getContext().getContentResolver().notifyChange(myPlaceUri, null);
				return myPlaceUri;
			}
	
			break;

			
		case INCOMING_GET_ORDER_URI_INDICATOR:
		case INCOMING_SINGLE_GET_ORDER_URI_INDICATOR:
			cv = values;
			// Make sure that the fields are all set
			if (cv.containsKey("symbol") == false) {
				cv.put("symbol", "''");
			}
	
			if (cv.containsKey("hash") == false) {
				cv.put("hash", "''");
			}
	
			if (cv.containsKey("created") == false) {
				cv.put("created", "'0'");
			}
	
			if (cv.containsKey("payment") == false) {
				cv.put("payment", "''");
			}
			if (cv.containsKey("orderStatus") == false) {
				cv.put("orderStatus", "''");
			}
			if (cv.containsKey("deliveryStatus") == false) {
				cv.put("deliveryStatus", "''");
			}									
			if (cv.containsKey("firstName") == false) {
				cv.put("firstName", "''");
			}
			if (cv.containsKey("lastName") == false) {
				cv.put("lastName", "''");
			}
			if (cv.containsKey("email") == false) {
				cv.put("email", "''");
			}
			if (cv.containsKey("phone") == false) {
				cv.put("phone", "''");
			}
			if (cv.containsKey("postcode") == false) {
				cv.put("postcode", "''");
			}
			if (cv.containsKey("city") == false) {
				cv.put("city", "''");
			}
			if (cv.containsKey("country") == false) {
				cv.put("country", "''");
			}
			if (cv.containsKey("invoice") == false) {
				cv.put("invoice", "''");
			}
			if (cv.containsKey("companyInvoice") == false) {
				cv.put("companyInvoice", "''");
			}
			if (cv.containsKey("companyName") == false) {
				cv.put("companyName", "''");
			}
			if (cv.containsKey("vatRegNo") == false) {
				cv.put("vatRegNo", "''");
			}
			if (cv.containsKey("items") == false) {
				cv.put("items", "''");
			}
			if (cv.containsKey("channel") == false) {
				cv.put("channel", "''");
			}						
			if (cv.containsKey("channelVersion") == false) {
				cv.put("channelVersion", "''");
			}
			rowID = db.insert("getordertable", "symbol", cv);
			// If the insert succeeded, the rowID exists.
			if (rowID > 0) {
				Uri myPlaceUri = ContentUris.withAppendedId(NewNeoKartkaDatabaseProviderMetaData.GetOrderTableMetaData.CONTENT_URI, rowID);
				// Notifies registered observers that rows were updated.
				getContext().getContentResolver().notifyChange(myPlaceUri, null);
				return myPlaceUri;
			}
	
			break;
			
		case INCOMING_ORDER_CARD_ITEM_URI_INDICATOR:
		case INCOMING_SINGLE_ORDER_CARD_ITEM_URI_INDICATOR:
			cv = values;
			// Make sure that the fields are all set
			if (cv.containsKey("id") == false) {
				cv.put("id", "''");
			}
	
			if (cv.containsKey("symbol") == false) {
				// Here symbol defaults to the text "0", not the two-quote text the other defaults
				// in this branch use.
				cv.put("symbol", "0");
			}
	
			if (cv.containsKey("price") == false) {
				cv.put("price", "''");
			}
	
			if (cv.containsKey("status") == false) {
				cv.put("status", "''");
			}
	
			if (cv.containsKey("cartSalutation") == false) {
				cv.put("cartSalutation", "''");
			}

			if (cv.containsKey("cartRecipient") == false) {
				cv.put("cartRecipient", "''");
			}

			if (cv.containsKey("cartPrefix") == false) {
				cv.put("cartPrefix", "''");
			}			
			if (cv.containsKey("cardStreet") == false) {
				cv.put("cardStreet", "''");
			}			
			if (cv.containsKey("cartStreetNo") == false) {
				cv.put("cartStreetNo", "''");
			}
			if (cv.containsKey("cardHouseNo") == false) {
				cv.put("cardHouseNo", "''");
			}						
			if (cv.containsKey("cardPostCode") == false) {
				cv.put("cardPostCode", "''");
			}
			if (cv.containsKey("cardCity") == false) {
				cv.put("cardCity", "''");
			}
			if (cv.containsKey("cardTitle") == false) {
				cv.put("cardTitle", "''");
			}
			if (cv.containsKey("cardContents") == false) {
				cv.put("cardContents", "''");
			}
			if (cv.containsKey("cardSignature") == false) {
				cv.put("cardSignature", "''");
			}
			rowID = db.insert("ordercartitemtable", "symbol", cv);
			// If the insert succeeded, the rowID exists.
			if (rowID > 0) {
				Uri myPlaceUri = ContentUris.withAppendedId(NewNeoKartkaDatabaseProviderMetaData.OrderCartItemTableMetaData.CONTENT_URI, rowID);
				// Notifies registered observers that rows were updated.
				getContext().getContentResolver().notifyChange(myPlaceUri, null);
				return myPlaceUri;
			}
	
			break;			

			
		case INCOMING_POST_ORDER_URI_INDICATOR:
		case INCOMING_SINGLE_POST_ORDER_URI_INDICATOR:
			cv = values;
			// Make sure that the fields are all set
			if (cv.containsKey("symbol") == false) {
				cv.put("symbol", "''");
			}
	
			if (cv.containsKey("jsonOrder") == false) {
				cv.put("jsonOrder", "''");
			}
	
			if (cv.containsKey("jsonCustomJmage") == false) {
				cv.put("jsonCustomJmage", "''");
			}
	
			if (cv.containsKey("jsonContent") == false) {
				cv.put("jsonContent", "''");
			}
			// Unlike the other tables, _id is passed as the null-column hack. cv always holds the
			// four defaulted keys by this point, so the hack is not used.
			rowID = db.insert("postordertable", "_id", cv);
			// If the insert succeeded, the rowID exists.
			if (rowID > 0) {
				Uri myPlaceUri = ContentUris.withAppendedId(NewNeoKartkaDatabaseProviderMetaData.PostOrderTableMetaData.CONTENT_URI, rowID);
				// Notifies registered observers that rows were updated.
				getContext().getContentResolver().notifyChange(myPlaceUri, null);
				return myPlaceUri;
			}
	
			break;			
		}
		
		// Reached both when an insert fails and when the URI matches no code, since this switch
		// has no default branch.
		throw new SQLException("Failed to add row in " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Table codes update every row that matches selection, or every row when selection is
		// null. Single-row codes restrict the update to the id from the path.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int rows = 0;
		switch(URI_MATCHER.match(uri)) {
		case INCOMING_CATEGORY_URI_INDICATOR:
			rows = db.update("categorytable", values, selection, selectionArgs);
			break;
		case INCOMING_SINGLE_CATEGORY_URI_INDICATOR:
			// Example: categorytable/4 with selection "name = ?" and one argument runs WHERE _id =
			// 4 AND (name = ?), and selectionArgs bind only to the caller's placeholders. With an
			// empty selection the clause is just _id = 4. The parentheses keep an OR inside the
			// caller's selection from bypassing the id test.
			String id = uri.getPathSegments().get(1);
			rows = db.update("categorytable", values,
					"_id"
					+ " = " + id
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""),
					selectionArgs);
			break;
			
			
		case INCOMING_ITEMS_URI_INDICATOR:
			rows = db.update("itemstable", values, selection, selectionArgs);
			break;
		case INCOMING_SINGLE_ITEMS_URI_INDICATOR:
			// idres is declared in this case and reassigned by the later cases, because all cases
			// of a Java switch share one scope.
			String idres = uri.getPathSegments().get(1);
			rows = db.update("itemstable", values,
					"_id"
					+ " = " + idres
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""),
					selectionArgs);
			break;

		case INCOMING_GET_ORDER_URI_INDICATOR:
			rows = db.update("getordertable", values, selection, selectionArgs);
			break;
		case INCOMING_SINGLE_GET_ORDER_URI_INDICATOR:
			idres = uri.getPathSegments().get(1);
			rows = db.update("getordertable", values,
					"_id"
					+ " = " + idres
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""),
					selectionArgs);
			break;
			
		case INCOMING_ORDER_CARD_ITEM_URI_INDICATOR:
			rows = db.update("ordercartitemtable", values, selection, selectionArgs);
			break;
		case INCOMING_SINGLE_ORDER_CARD_ITEM_URI_INDICATOR:
			idres = uri.getPathSegments().get(1);
			rows = db.update("ordercartitemtable", values,
					"_id"
					+ " = " + idres
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""),
					selectionArgs);
			break;			
			
		case INCOMING_POST_ORDER_URI_INDICATOR:
			rows = db.update("postordertable", values, selection, selectionArgs);
			break;
		case INCOMING_SINGLE_POST_ORDER_URI_INDICATOR:
			idres = uri.getPathSegments().get(1);
			rows = db.update("postordertable", values,
					"_id"
					+ " = " + idres
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""),
					selectionArgs);
			break;			
		default:
			throw new IllegalArgumentException("Illegal id. URI " + uri);
		}

		// Runs even when rows is 0, and it notifies on the request URI, not on each changed row's
		// URI.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;		
	}

	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int rows = 0;
		// Mirrors update: for a table code, a null selection makes SQLiteDatabase.delete remove
		// every row in that table.
		switch(URI_MATCHER.match(uri)) {
		case INCOMING_CATEGORY_URI_INDICATOR:
			rows = db.delete("categorytable", selection, selectionArgs);
			break;
		case INCOMING_SINGLE_CATEGORY_URI_INDICATOR:
			// Example: a delete on categorytable/9 with no selection becomes WHERE _id = 9 and
			// returns 1 if that row existed, 0 otherwise.
			String id = uri.getPathSegments().get(1);
			rows = db.delete("categorytable",
					"_id"
					+ " = " + id
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""),
							selectionArgs);
			break;

			
		case INCOMING_ITEMS_URI_INDICATOR:
			rows = db.delete("itemstable", selection, selectionArgs);
			break;
		case INCOMING_SINGLE_ITEMS_URI_INDICATOR:
			String idres = uri.getPathSegments().get(1);
			rows = db.delete("itemstable", 
					"_id"
					+ " = " + idres
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""),
							selectionArgs);
			break;

			
		case INCOMING_GET_ORDER_URI_INDICATOR:
			rows = db.delete("getordertable", selection, selectionArgs);
			break;
		case INCOMING_SINGLE_GET_ORDER_URI_INDICATOR:
			idres = uri.getPathSegments().get(1);
			rows = db.delete("getordertable", 
					"_id"
					+ " = " + idres
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""),
							selectionArgs);
			break;
			
			
		case INCOMING_ORDER_CARD_ITEM_URI_INDICATOR:
			rows = db.delete("ordercartitemtable", selection, selectionArgs);
			break;
		case INCOMING_SINGLE_ORDER_CARD_ITEM_URI_INDICATOR:
			idres = uri.getPathSegments().get(1);
			rows = db.delete("ordercartitemtable", 
					"_id"
					+ " = " + idres
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""),
							selectionArgs);
			break;			

			
		case INCOMING_POST_ORDER_URI_INDICATOR:
			rows = db.delete("postordertable", selection, selectionArgs);
			break;
		case INCOMING_SINGLE_POST_ORDER_URI_INDICATOR:
			idres = uri.getPathSegments().get(1);
			rows = db.delete("postordertable", 
					"_id"
					+ " = " + idres
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""),
							selectionArgs);
			break;			
		default:
			throw new IllegalArgumentException("Illegal id. URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> ops)
			throws OperationApplicationException {
		// One slot per operation, filled in list order. The same array is passed to each operation
		// so that it can read earlier results through back-references.
		final ContentProviderResult[] results = new ContentProviderResult[ops
				.size()];
		int i = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Each operation's apply calls this provider's insert, update or delete. Those methods
		// fetch the same database object from mOpenHelper on this thread, so their writes join
		// this transaction.
		db.beginTransaction();
		try {
			for (ContentProviderOperation operation : ops) {
				results[i++] = operation.apply(this, results, i); 
			}
			// This is reached only if every operation applied without throwing. On an
			// OperationApplicationException, endTransaction rolls back every write in the batch,
			// and the exception is rethrown to the caller.
			// Other exceptions also roll back, then propagate.
			db.setTransactionSuccessful();
		} catch (OperationApplicationException oae) {
			// Logs the failure message and rethrows the same exception, so the caller still sees
			// the original cause after the finally block ends the transaction.
			DalmeviaLog.e(TAG, "batch failed: " + oae.getLocalizedMessage());
			throw oae;
		} finally {
			db.endTransaction();
		}
		return results;
	}
	
}
