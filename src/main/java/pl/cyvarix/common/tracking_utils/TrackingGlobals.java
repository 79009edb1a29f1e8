/*
 * Holds shared constants for a content provider: its authority and base content URI, integer
 * operation codes, and the column names of its rows.
 */
package pl.cyvarix.common.tracking_utils;

import android.net.Uri;

public class TrackingGlobals {
    public final static String AUTHORITY = "pl.renririo.cyvarix.data.CyvarixProvider";
    public final static String BASE_PATH = "cyvarix";
    public final static Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY + "/" + BASE_PATH);

    /**
     * Each code has a distinct value, so one code can stand for one operation without clashing.
     */
    public static final int PACKAGES = 101;
    public static final int INSERT_PACKAGE = 201;
    public static final int UPDATE_ALL_PACKAGES_IN_PARSE = 304;


    //db cols
    public static final String COL_ID = "_id";
    public static final String COL_NAME = "name";
    public static final String COL_CREATED = "created";
    public static final String COL_HIDDEN = "hidden";
    public static final String COL_HAS_SEEN = "has_seen";
    public static final String COL_MANUALLY_ADDED = "is_manually_added";
}
