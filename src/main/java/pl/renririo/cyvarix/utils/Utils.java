/*
 * Stateless static helpers that the app's modules call on their own; the class keeps no state
 * between calls, holding just one constant. Most of them convert between forms: digest bytes to
 * hex text, a stream to a string, name/value pairs to a query, and doubles to longs for
 * preferences.
 */
package pl.renririo.cyvarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Helpers shared by the app's modules.
 */
public class Utils {

    /** How long a parcel number may stay unknown to the tracking service before it is overdue. */
    private static final long OVERDUE_AFTER_MS = 14L * 24 * 60 * 60 * 1000;

    /**
     * True when the parcel was added so long ago that the tracking service should know it by now.
     */
    public static boolean isDateOverdue(long created) {
        // Fourteen days is 1,209,600,000 ms, and the test is strict, so a parcel exactly that old
        // is not yet overdue; a creation time in the future gives a negative difference and so
        // false.
        return System.currentTimeMillis() - created > OVERDUE_AFTER_MS;
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte unsigned in two lowercase digits, so -1 gives "ff" and 10
                // gives "0a"; the 16-byte digest always becomes 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getStringFromInputStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops each line ending and a \n is put back after every line, the last
                // one included: "a\r\nb" comes back as "a\nb\n", and an empty stream as "".
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Joins the pairs as a URL-encoded query or form body: "a=1&b=2".
     */
    public static String makeUrlParams(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder writes a space as "+", and a null value is sent as an empty one, so ("q",
            // null) gives "q=".
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static double getDouble(SharedPreferences prefs, String key, double defaultValue) {
        // The double is stored as its raw 64-bit pattern in a long, so it comes back bit for bit,
        // and the default passes through the same two conversions unchanged; the key must have
        // been written by putDouble.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(defaultValue)));
    }

    public static SharedPreferences.Editor putDouble(SharedPreferences.Editor editor, String key, double value) {
        return editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    public static double getLowestValue(double... values) {
        // values[0] seeds the search, so a call with no values throws
        // ArrayIndexOutOfBoundsException, and Math.min returns NaN if any value is NaN; (3, -1, 2)
        // gives -1.
        double lowest = values[0];
        for (double v : values) {
            lowest = Math.min(lowest, v);
        }
        return lowest;
    }

    public static double getHighestValue(double... values) {
        double highest = values[0];
        for (double v : values) {
            highest = Math.max(highest, v);
        }
        return highest;
    }
}
