/*
 * Reads path segments from the data Uri of an Intent.
 */
package pl.cyvarix.common.utils;

import android.content.Intent;

import java.util.List;

public class UriSchemeManager {

    private static final String ID_NOT_FOUND_VALUE = null;

    /**
     * Requires non-null data with at least one path segment; an empty path makes the index -1, and
     * the get throws.
     */
    public static String findLastSegment(Intent intent) {
        List<String> segments = intent.getData().getPathSegments();
        return segments.get(segments.size() - 1);
    }

    /**
     * Returns the last segment only if some segment equals "package": "/package/abc" gives "abc"
     * and "/item/abc" gives null. A null intent, null data or an empty path also give null.
     */
    public static String findTrackingId(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return ID_NOT_FOUND_VALUE;
        }
        List<String> segments = intent.getData().getPathSegments();
        if (segments.isEmpty()) {
            return ID_NOT_FOUND_VALUE;
        }
        String trackingId = segments.get(segments.size() - 1);
        if (segments.contains("package")) {
            return trackingId;
        } else {
            return ID_NOT_FOUND_VALUE;
        }
    }
}
