/*
 * Exposes the offices database and a separate ratings database through one ContentProvider,
 * choosing the action by the numeric code at the end of the URI path. Some queries run handwritten
 * SQL that adds an open flag computed from the current time, weekday and a holiday lookup. Those
 * queries optionally group offices by one of four chained parent tables. Office details and hours
 * go through SQLiteQueryBuilder instead, and ratings are read, inserted, updated and deleted in
 * the oceny table. A query's SQLiteException is logged to Crashlytics and becomes a null cursor.
 * An unmatched code makes query, insert, update and delete throw IllegalArgumentException.
 */
package pl.renririo.cyvarix.modules.offices;

import static pl.renririo.cyvarix.modules.offices.OfficesDbHelper.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;

//MAIN DATA FROM POSTAL OFFICES APP
public class OfficesProvider extends ContentProvider {
	 
    // used for the UriMatcher
    public static final int OFFICES_WITH_OPEN_STATUS = 101;
    public static final int OFFICE_DETAILS = 102;
    public static final int OFFICE_HOURS = 103;
    public static final int MIASTA = 104;
    public static final int GMINY = 105;
    public static final int POWIATY = 106;
    public static final int WOJEWODZTWA = 107;
    
    /**
     * Codes 108 to 111 act on the oceny table of the ratings database, and 112 updates the up
     * table of the offices database.
     */
    public static final int RATING_IN = 108;
    public static final int RATING_UP = 109;
    public static final int RATING_DEL = 110;
    public static final int RATING_QUE = 111;
    public static final int OFFICE_RATING_UP = 112;
    public static final int OFFICE_RATING_DEL = 113;
 
    private static final String TAG = "OfficesProvider";
    
    private static final String AUTHORITY = "pl.renririo.cyvarix.data.OfficesProvider";
 
    private static final String BASE_PATH = "pocztapp";
    /**
     * Callers append a slash and one of the codes above, which the matcher below maps back to its
     * constant.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/" + BASE_PATH);
    
    private OfficesDbHelper db;
    private UserRatingsDbHelper ratingDb;
    
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        // Each code is registered under the base path plus its own number, so a path ending in 104
        // resolves to MIASTA. Any other path matches NO_MATCH and reaches the default branches.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/101", OFFICES_WITH_OPEN_STATUS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/102", OFFICE_DETAILS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/103", OFFICE_HOURS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/104", MIASTA);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/105", GMINY);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/106", POWIATY);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/107", WOJEWODZTWA);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/108", RATING_IN);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/109", RATING_UP);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/110", RATING_DEL);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/111", RATING_QUE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/112", OFFICE_RATING_UP);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH+"/113", OFFICE_RATING_DEL);
    }
 
    @Override
    public boolean onCreate() {
        // The offices helper is the shared instance from getInstance, so its cached handle is
        // shared with other callers of that method. No database is opened here.
        db = OfficesDbHelper.getInstance(getContext());
        ratingDb = UserRatingsDbHelper.getInstance(getContext());
        return true;
    }
    
    /**
     * Queries the offices or the user ratings database depending on the URI.
     * Group URIs return offices grouped by city, gmina, powiat or wojewodztwo,
     * together with the current open status.
     * @param uri The query URI.
     * @param projection The list of columns to include.
     * @param selection The WHERE clause.
     * @param selectionArgs The values for the {@code selection} string, in sequential order.
     * @param sortOrder The ORDER BY clause.
     * @return {@link Cursor}, or null when the query fails
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
    	Cursor c = null;
    	String open;
    	Calendar cal = Calendar.getInstance();
    	// Times are formatted as zero-padded HH:mm text, for example 14:05, and compared as text
    	// in SQL. This orders them correctly only if the stored opening and closing hours use the
    	// same form.
    	SimpleDateFormat  sdf = new SimpleDateFormat("HH:mm");
    	SimpleDateFormat  sdfNormal = new SimpleDateFormat("yyyyMMdd");
    	String now = sdf.format(cal.getTime());
    	// nowDate is spliced into SQL without quotes, so the data column is compared against a
    	// number made of the year, month and day digits.
    	String nowDate = sdfNormal.format(cal.getTime());
    	try {
	        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
	        // Cases with their own SQL return from inside the try, so their SQLiteExceptions still
	        // reach the catch below. Only OFFICE_DETAILS and OFFICE_HOURS fall through to the
	        // shared builder query. The default case's IllegalArgumentException is not caught.
	        switch(sURIMatcher.match(uri)) {
	        case RATING_QUE:
	        	queryBuilder.setTables("oceny");
	        	// Reads the ratings database, not the offices database, passing projection,
	        	// selection and sortOrder on as given, with no grouping.
	        	c = queryBuilder.query(ratingDb.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);	
	        	return c;
	        // Gives one row per city reached through each office's parent_id: the group's id,
	        // position and name under aliases, plus the number of offices. The office columns and
	        // the open flag come from one office row of the group chosen by SQLite, since they are
	        // not aggregated. This raw SQL ignores projection and sortOrder. selection is inserted
	        // after WHERE, so it must be non-null, and its placeholders bind to selectionArgs.
	        case MIASTA:
        		// The open subquery checks the office's hours rows for today's weekday, or for
        		// weekday 1 on a holiday. A row counts as open only strictly between opening and
        		// closing, so with hours 08:00 to 20:00 it yields 0 at exactly 08:00. Sorting by
        		// open descending makes the scalar subquery return 1 if any matching row is open,
        		// and NULL when the office has no row for that day.
        		c = db.getReadableDatabase().rawQuery("SELECT "+OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_ID+" AS "+OfficesDbHelper.ALIAS_GROUP_ID+", "+
        				OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_LAT + " AS "+OfficesDbHelper.ALIAS_GROUP_LAT+", "+
        				OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_LNG + " AS "+OfficesDbHelper.ALIAS_GROUP_LNG+", "+
        				OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_NAME + " AS "+OfficesDbHelper.ALIAS_GROUP_NAME+", "+
        				" COUNT("+OfficesDbHelper.TABLE_OFFICE+"."+OfficesDbHelper.COL_ID+") AS "+OfficesDbHelper.ALIAS_OFFICE_COUNT+", "+
        				"(SELECT (CASE WHEN "+OfficesDbHelper.COL_OPENING+"<'"+now+"' AND "
        				+OfficesDbHelper.COL_CLOSING+">'"+now+"' THEN 1 ELSE 0 END) AS "+OfficesDbHelper.ALIAS_OPEN+" FROM "+OfficesDbHelper.TABLE_HOURS+
        				" WHERE "+OfficesDbHelper.TABLE_HOURS+"."+OfficesDbHelper.COL_WEEKDAY+"= (CASE WHEN "+
        						" (SELECT COUNT(*) FROM "+OfficesDbHelper.TABLE_HOLIDAYS+
        						" WHERE "+OfficesDbHelper.COL_DATE+"="+nowDate+")=1"+
        						" THEN 1 ELSE "+cal.get(Calendar.DAY_OF_WEEK)+" END)"+
        						" AND "+OfficesDbHelper.TABLE_OFFICE+"."+OfficesDbHelper.COL_ID+"="+OfficesDbHelper.COL_OFFICE_ID+
        						" ORDER BY "+ALIAS_OPEN+" DESC) AS "+ALIAS_OPEN  			
        				+", "
        				+TABLE_OFFICE+"."+COL_ID+", "+TABLE_OFFICE+"."+COL_NAME+", "+TABLE_OFFICE+"."+COL_STREET+", "+		
        				TABLE_OFFICE+"."+COL_AVG_RATING+", "+
        				TABLE_OFFICE+"."+COL_RATINGS_COUNT+", "+
         				TABLE_OFFICE+"."+COL_LAT+", "+
          				TABLE_OFFICE+"."+COL_OFFICE_TYPE+", "+
          				TABLE_OFFICE+"."+COL_TEZ+", "+
        				TABLE_OFFICE+"."+COL_LNG+
        				" FROM "+TABLE_OFFICE+
        				" JOIN "+OfficesDbHelper.TABLE_CITY+
        				" ON "+TABLE_OFFICE+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_ID+
        				" WHERE "+selection+
        				" GROUP BY "+OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_ID, selectionArgs);
		        return c;
        	// Same columns as the city query, with one more join from the city's parent_id to
        	// gmina, and grouped by gmina id. Offices whose city has no matching gmina row drop
        	// out of the inner join.
        	case GMINY:
        		c = db.getReadableDatabase().rawQuery("SELECT "+OfficesDbHelper.TABLE_GMINA+"."+OfficesDbHelper.COL_ID+" AS "+OfficesDbHelper.ALIAS_GROUP_ID+", "+
        				OfficesDbHelper.TABLE_GMINA+"."+OfficesDbHelper.COL_LAT + " AS "+OfficesDbHelper.ALIAS_GROUP_LAT+", "+
        				OfficesDbHelper.TABLE_GMINA+"."+OfficesDbHelper.COL_LNG + " AS "+OfficesDbHelper.ALIAS_GROUP_LNG+", "+
        				OfficesDbHelper.TABLE_GMINA+"."+OfficesDbHelper.COL_NAME + " AS "+OfficesDbHelper.ALIAS_GROUP_NAME+", "+
        				" COUNT("+OfficesDbHelper.TABLE_OFFICE+"."+OfficesDbHelper.COL_ID+") AS "+OfficesDbHelper.ALIAS_OFFICE_COUNT+", "+
        				"(SELECT (CASE WHEN "+OfficesDbHelper.COL_OPENING+"<'"+now+"' AND "
        				+OfficesDbHelper.COL_CLOSING+">'"+now+"' THEN 1 ELSE 0 END) AS "+OfficesDbHelper.ALIAS_OPEN+" FROM "+OfficesDbHelper.TABLE_HOURS+
        				" WHERE "+OfficesDbHelper.TABLE_HOURS+"."+OfficesDbHelper.COL_WEEKDAY+"= (CASE WHEN "+
        						" (SELECT COUNT(*) FROM "+OfficesDbHelper.TABLE_HOLIDAYS+
        						" WHERE "+OfficesDbHelper.COL_DATE+"="+nowDate+")=1"+
        						" THEN 1 ELSE "+cal.get(Calendar.DAY_OF_WEEK)+" END)"+
        						" AND "+OfficesDbHelper.TABLE_OFFICE+"."+OfficesDbHelper.COL_ID+"="+OfficesDbHelper.COL_OFFICE_ID+
        						" ORDER BY "+ALIAS_OPEN+" DESC) AS "+ALIAS_OPEN  			
        				+", "
        				+TABLE_OFFICE+"."+COL_ID+", "+TABLE_OFFICE+"."+COL_NAME+", "+TABLE_OFFICE+"."+COL_STREET+", "+		
        				TABLE_OFFICE+"."+COL_AVG_RATING+", "+
        				TABLE_OFFICE+"."+COL_RATINGS_COUNT+", "+
         				TABLE_OFFICE+"."+COL_LAT+", "+
          				TABLE_OFFICE+"."+COL_OFFICE_TYPE+", "+
          				TABLE_OFFICE+"."+COL_TEZ+", "+
        				TABLE_OFFICE+"."+COL_LNG+
        				" FROM "+TABLE_OFFICE+
        				" JOIN "+OfficesDbHelper.TABLE_CITY+
        				" ON "+TABLE_OFFICE+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_ID+
        				" JOIN "+OfficesDbHelper.TABLE_GMINA+
        				" ON "+OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_GMINA+"."+OfficesDbHelper.COL_ID+
        				" WHERE "+selection+
        				" GROUP BY "+OfficesDbHelper.TABLE_GMINA+"."+OfficesDbHelper.COL_ID, selectionArgs);
        	return c;
        	// Extends the chain by one join on the gmina's parent_id and groups by powiat id.
        	// COUNT therefore covers every office reached through its cities and gminas.
        	case POWIATY:
        		c = db.getReadableDatabase().rawQuery("SELECT "+OfficesDbHelper.TABLE_POWIAT+"."+OfficesDbHelper.COL_ID+" AS "+OfficesDbHelper.ALIAS_GROUP_ID+", "+
        				OfficesDbHelper.TABLE_POWIAT+"."+OfficesDbHelper.COL_LAT + " AS "+OfficesDbHelper.ALIAS_GROUP_LAT+", "+
        				OfficesDbHelper.TABLE_POWIAT+"."+OfficesDbHelper.COL_LNG + " AS "+OfficesDbHelper.ALIAS_GROUP_LNG+", "+
        				OfficesDbHelper.TABLE_POWIAT+"."+OfficesDbHelper.COL_NAME + " AS "+OfficesDbHelper.ALIAS_GROUP_NAME+", "+
        				" COUNT("+OfficesDbHelper.TABLE_OFFICE+"."+OfficesDbHelper.COL_ID+") AS "+OfficesDbHelper.ALIAS_OFFICE_COUNT+", "+
        				"(SELECT (CASE WHEN "+OfficesDbHelper.COL_OPENING+"<'"+now+"' AND "
        				+OfficesDbHelper.COL_CLOSING+">'"+now+"' THEN 1 ELSE 0 END) AS "+OfficesDbHelper.ALIAS_OPEN+" FROM "+OfficesDbHelper.TABLE_HOURS+
        				" WHERE "+OfficesDbHelper.TABLE_HOURS+"."+OfficesDbHelper.COL_WEEKDAY+"= (CASE WHEN "+
        						" (SELECT COUNT(*) FROM "+OfficesDbHelper.TABLE_HOLIDAYS+
        						" WHERE "+OfficesDbHelper.COL_DATE+"="+nowDate+")=1"+
        						" THEN 1 ELSE "+cal.get(Calendar.DAY_OF_WEEK)+" END)"+
        						" AND "+OfficesDbHelper.TABLE_OFFICE+"."+OfficesDbHelper.COL_ID+"="+OfficesDbHelper.COL_OFFICE_ID+
        						" ORDER BY "+ALIAS_OPEN+" DESC) AS "+ALIAS_OPEN  			
        				+", "
        				+TABLE_OFFICE+"."+COL_ID+", "+TABLE_OFFICE+"."+COL_NAME+", "+TABLE_OFFICE+"."+COL_STREET+", "+		
        				TABLE_OFFICE+"."+COL_AVG_RATING+", "+
        				TABLE_OFFICE+"."+COL_RATINGS_COUNT+", "+
         				TABLE_OFFICE+"."+COL_LAT+", "+
          				TABLE_OFFICE+"."+COL_OFFICE_TYPE+", "+
          				TABLE_OFFICE+"."+COL_TEZ+", "+
        				TABLE_OFFICE+"."+COL_LNG+
        				" FROM "+TABLE_OFFICE+
        				" JOIN "+OfficesDbHelper.TABLE_CITY+
        				" ON "+TABLE_OFFICE+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_ID+
        				" JOIN "+OfficesDbHelper.TABLE_GMINA+
        				" ON "+OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_GMINA+"."+OfficesDbHelper.COL_ID+
        				" JOIN "+OfficesDbHelper.TABLE_POWIAT+
        				" ON "+OfficesDbHelper.TABLE_GMINA+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_POWIAT+"."+OfficesDbHelper.COL_ID+
        				" WHERE "+selection+
        				" GROUP BY "+OfficesDbHelper.TABLE_POWIAT+"."+OfficesDbHelper.COL_ID, selectionArgs);
        	return c;
        	// The longest chain: office, city, gmina, powiat and wojewodztwo, each joined on the
        	// child's parent_id, giving one row per wojewodztwo.
        	case WOJEWODZTWA:
        		c = db.getReadableDatabase().rawQuery("SELECT "+OfficesDbHelper.TABLE_WOJEWODZTWO+"."+OfficesDbHelper.COL_ID+" AS "+OfficesDbHelper.ALIAS_GROUP_ID+", "+
        				OfficesDbHelper.TABLE_WOJEWODZTWO+"."+OfficesDbHelper.COL_LAT + " AS "+OfficesDbHelper.ALIAS_GROUP_LAT+", "+
        				OfficesDbHelper.TABLE_WOJEWODZTWO+"."+OfficesDbHelper.COL_LNG + " AS "+OfficesDbHelper.ALIAS_GROUP_LNG+", "+
        				OfficesDbHelper.TABLE_WOJEWODZTWO+"."+OfficesDbHelper.COL_NAME + " AS "+OfficesDbHelper.ALIAS_GROUP_NAME+", "+
        				" COUNT("+OfficesDbHelper.TABLE_OFFICE+"."+OfficesDbHelper.COL_ID+") AS "+OfficesDbHelper.ALIAS_OFFICE_COUNT+", "+
        				"(SELECT (CASE WHEN "+OfficesDbHelper.COL_OPENING+"<'"+now+"' AND "
        				+OfficesDbHelper.COL_CLOSING+">'"+now+"' THEN 1 ELSE 0 END) AS "+OfficesDbHelper.ALIAS_OPEN+" FROM "+OfficesDbHelper.TABLE_HOURS+
        				" WHERE "+OfficesDbHelper.TABLE_HOURS+"."+OfficesDbHelper.COL_WEEKDAY+"= (CASE WHEN "+
        						" (SELECT COUNT(*) FROM "+OfficesDbHelper.TABLE_HOLIDAYS+
        						" WHERE "+OfficesDbHelper.COL_DATE+"="+nowDate+")=1"+
        						" THEN 1 ELSE "+cal.get(Calendar.DAY_OF_WEEK)+" END)"+
        						" AND "+OfficesDbHelper.TABLE_OFFICE+"."+OfficesDbHelper.COL_ID+"="+OfficesDbHelper.COL_OFFICE_ID+
        						" ORDER BY "+ALIAS_OPEN+" DESC) AS "+ALIAS_OPEN  			
        				+", "
        				+TABLE_OFFICE+"."+COL_ID+", "+TABLE_OFFICE+"."+COL_NAME+", "+TABLE_OFFICE+"."+COL_STREET+", "+		
        				TABLE_OFFICE+"."+COL_AVG_RATING+", "+
        				TABLE_OFFICE+"."+COL_RATINGS_COUNT+", "+
         				TABLE_OFFICE+"."+COL_LAT+", "+
          				TABLE_OFFICE+"."+COL_OFFICE_TYPE+", "+
          				TABLE_OFFICE+"."+COL_TEZ+", "+
        				TABLE_OFFICE+"."+COL_LNG+
        				" FROM "+TABLE_OFFICE+
        				" JOIN "+OfficesDbHelper.TABLE_CITY+
        				" ON "+TABLE_OFFICE+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_ID+
        				" JOIN "+OfficesDbHelper.TABLE_GMINA+
        				" ON "+OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_GMINA+"."+OfficesDbHelper.COL_ID+
        				" JOIN "+OfficesDbHelper.TABLE_POWIAT+
        				" ON "+OfficesDbHelper.TABLE_GMINA+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_POWIAT+"."+OfficesDbHelper.COL_ID+
        				" JOIN "+OfficesDbHelper.TABLE_WOJEWODZTWO+
        				" ON "+OfficesDbHelper.TABLE_POWIAT+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_WOJEWODZTWO+"."+OfficesDbHelper.COL_ID+
        				" WHERE "+selection+
        				" GROUP BY "+OfficesDbHelper.TABLE_WOJEWODZTWO+"."+OfficesDbHelper.COL_ID, selectionArgs);
        	return c;
        	case OFFICES_WITH_OPEN_STATUS:
		        // holidays use the opening hours of weekday 1
		        c = db.getReadableDatabase().rawQuery("SELECT id, y, x, nazwa, ulica, kod, ocena, typ, liczba_ocen, tez,  (SELECT (CASE WHEN "+COL_OPENING+"<'"+now+"' AND "+COL_CLOSING+">'"+now+"' THEN 1 ELSE 0 END)"+
		        		" AS "+ALIAS_OPEN+" FROM godziny WHERE godziny.dzien=" +
		        		" (CASE WHEN  (SELECT COUNT(*) FROM swieta WHERE data="+nowDate+")=1 THEN 1 ELSE "+cal.get(Calendar.DAY_OF_WEEK)+" END)" +
		        		" AND id=up_id"+
		        		" ORDER BY "+ALIAS_OPEN+" DESC)" +
		        		" AS open FROM up WHERE "+selection, selectionArgs);
		        return c;

        	// up case
		        case OFFICE_DETAILS:
		            // Office rows joined to their city. Columns named in both tables, such as id,
		            // must be table-qualified in projection and selection, or SQLite reports them
		            // as ambiguous.
		            queryBuilder.setTables(OfficesDbHelper.TABLE_OFFICE+" JOIN "+OfficesDbHelper.TABLE_CITY+
		            		" ON "+OfficesDbHelper.TABLE_OFFICE+"."+OfficesDbHelper.COL_PARENT_ID+"="+OfficesDbHelper.TABLE_CITY+"."+OfficesDbHelper.COL_ID);
		            break;
		        case OFFICE_HOURS:
		        	queryBuilder.setTables(OfficesDbHelper.TABLE_HOURS);
		        	break;
		        default:
		            throw new IllegalArgumentException("Unknown URI: " + uri);
	        }
	 
	        // Shared path for the two builder cases; unlike the raw queries, it honours
	        // projection, selection and sortOrder.
	        c =
	        		queryBuilder.query(db.getReadableDatabase(),
	                projection, selection, selectionArgs, null, null, sortOrder);
        } catch(SQLiteException e) {
        	// Callers get null rather than an exception when SQLite fails, so they must check the
        	// cursor.
        	Crashlytics.logException(e);
    		c = null;
    	}
        
        return c;
    }
 
    @Override
    public String getType(Uri uri) {
        return null;
    }
 
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only RATING_IN is accepted. values must hold office_id as an Integer, because the cast
		// in the update below fails for any other type.
		int uriType = sURIMatcher.match(uri);
		Integer id = 0;
		switch(uriType) {
			case OfficesProvider.RATING_IN:
				SQLiteDatabase sqlDB = ratingDb.getWritableDatabase();
				// insert a new rating, or update the existing one for this office
				long lid = sqlDB.insertWithOnConflict("oceny", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				// Runs after the insert in every case. A row that already existed gets the new
				// values, and a freshly inserted row is rewritten with the same values, as is
				// every row with this office_id.
				sqlDB.update("oceny", values, "office_id="+((Integer)values.get("office_id")), null);
				// The returned Uri is the base path and row id, without scheme or authority.
				return Uri.parse(BASE_PATH + "/" + lid);
			default:
				throw new IllegalArgumentException("Unknown URI");
		}
	}
 
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

    	int uriType = sURIMatcher.match(uri);
        int rowsDeleted = 0;
        switch(uriType) {
        case RATING_DEL:
            // Deletes from oceny with the given selection and returns the number of rows removed.
            // A null selection removes every row, as SQLiteDatabase.delete does.
            rowsDeleted = ratingDb.getWritableDatabase().delete(
                "oceny", selection,
                selectionArgs);
                break;
 
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return rowsDeleted;

    }
 
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

    	int uriType = sURIMatcher.match(uri);
        int rowsUpdated = 0;
        switch(uriType) {
        case OFFICE_RATING_UP:
        	// Writes to the up table of the offices database. If no writable handle is cached,
        	// getWritableDatabase first runs the copier and its version check.
        	rowsUpdated = db.getWritableDatabase().update(OfficesDbHelper.TABLE_OFFICE, values, selection, selectionArgs);
        	break;
        
        case RATING_UP: // rating
        	
        	// Updates the ratings table and returns the number of rows the selection affected.
        	rowsUpdated = ratingDb.getWritableDatabase().update("oceny", values, selection, selectionArgs);
        	
        	break;
        default:
            throw new IllegalArgumentException("Unknown URI");
        }
 
        return rowsUpdated;

    }
}
