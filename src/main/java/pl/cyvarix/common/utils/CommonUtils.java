/*
 * Collects static helpers shared across screens. It covers network checks with a no-connection
 * Crouton, validation of form fields, detection of surrogate pairs in text, reading assets and
 * storing device identifiers. It also computes Levenshtein distance, sends analytics events and
 * makes small view tweaks. The validators share one convention: they return false after putting an
 * error message on the TextView, and most clear the error when the input passes. The three
 * showNoConnectionCrouton overloads all end in the one that takes a ViewGroup. Device id and UUID
 * live under separate keys of one private preferences file and read back as null until saved.
 */
package pl.cyvarix.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.R;
import pl.cyvarix.common.db.countries.Country;

@SuppressLint("ResourceAsColor")
public class CommonUtils {

    /**
     * Preferences file and its two keys, used by the device id and device UUID getters and setters
     * below.
     */
    private static final String PREFS_DEVICE_INFO = "device_info";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static final String PREFS_DEVICE_UUID = "device_uuid";


    public static boolean isOnline(Context appContext) {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null and counts as offline. A network that is still connecting
        // already counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Built once when the class loads, with only the background set, given as a color resource id.
     */
    public static final Style NO_CONNECTION = new Style.Builder().setBackgroundColor(R.color.crouton_bg).build();


    public static void showNoConnectionCrouton(Activity act) {
        // Passes a null group, so placement is left to Crouton's default for the activity.
        CommonUtils.showNoConnectionCrouton(act, null);

    }

    public static void showNoConnectionCrouton(Activity act, int viewGroupId) {
        ViewGroup group = null;

        // An id that matches a view that is not a ViewGroup makes the cast fail, and an id with no
        // view yields null. In both cases the group stays null and the message uses the default
        // placement.
        try {
            group = (ViewGroup) act.findViewById(viewGroupId);
        } catch (ClassCastException e) {
        }

        CommonUtils.showNoConnectionCrouton(act, group);
    }

    public static void showNoConnectionCrouton(Activity act, ViewGroup viewGroup) {
        // Cancelling first keeps repeated calls from queueing several identical messages one after
        // another.
        Crouton.cancelAllCroutons();
        Crouton.makeText(act, R.string.no_internet_connection, NO_CONNECTION, viewGroup).show();
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    public static boolean hasTwoPanes(Context context) {
        return context.getResources().getBoolean(R.bool.has_two_panes);
    }

    /**
     * check if field isn't empty
     */
    public static boolean isFieldFilled(TextView view, Context cxt) {
        // The text is trimmed, so a field holding only spaces counts as empty and gets the error.
        String text = view.getText().toString().trim();

        if (text.length() < 1) {
            view.setError(cxt.getString(R.string.error_empty));
            return false;
        } else {
            view.setError(null);
            return true;
        }
    }

    /**
     * checks if at least one of 3 names / company / nip is filled
     */
    public static boolean isOneOfFieldsFilled(TextView name, TextView companyName, TextView nip, Context cxt) {
        // Errors are set one by one while the fields are empty. Once a filled field is found, all
        // three errors are cleared. Only when all three are empty does it return false, with the
        // error on all three. The text is not trimmed here, so a single space counts as filled.
        boolean correct = true;
        if (name.getText().toString().length() < 1) {
            name.setError(cxt.getString(R.string.error_empty_all_three));

            if (companyName.getText().toString().length() < 1) {
                companyName.setError(cxt.getString(R.string.error_empty_all_three));

                if (nip.getText().toString().length() < 1) {
                    nip.setError(cxt.getString(R.string.error_empty_all_three));
                    correct = false;

                } else {
                    name.setError(null);
                    companyName.setError(null);
                    nip.setError(null);
                }
            } else {
                name.setError(null);
                companyName.setError(null);
                nip.setError(null);
            }
        } else {
            name.setError(null);
            companyName.setError(null);
            nip.setError(null);
        }

        return correct;
    }

    public static boolean checkRequiredField(TextView text, Context cxt, Country country) {
        String text_str = text.getText().toString().trim();

        // Passes only when the field is non-empty and its trimmed text equals the chosen country's
        // name exactly. A null country or any other text gets the not-chosen error.
        if (isFieldFilled(text, cxt)) {
            if (country != null) {
                if (country.countryName.equals(text_str)) {
                    return true;
                } else {
                    text.setError(cxt.getString(R.string.error_not_chosen));
                    return false;
                }
            } else {
                text.setError(cxt.getString(R.string.error_not_chosen));
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean checkRequiredField(TextView view, Context cxt, boolean shouldCheckBeOmmited) {
        // With the flag set, the field is accepted without touching its error state.
        if (shouldCheckBeOmmited) {
            return true;
        } else {
            return isFieldFilled(view, cxt);
        }
    }


    public static boolean checkPhoneNumber(TextView view, Context cxt) {
        if (isFieldFilled(view, cxt)) {
            String text_str = view.getText().toString();

            // Exactly 9 characters are required, and both longer and shorter input get the
            // too-short message. The length comes from the untrimmed text, while isFieldFilled
            // only checked the trimmed text.
            if (text_str.length() != 9) {
                view.setError(cxt.getString(R.string.error_phone_too_short));

                return false;
            } else {
                // A 9-character value containing a non-digit, such as 12345678a, gets the
                // wrong-format error instead.
                if (TextUtils.isDigitsOnly(view.getText().toString())) {
                    return true;
                } else {
                    view.setError(cxt.getString(R.string.error_wrong_format));

                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Checks for the correctness of the entered NIP number
     *
     * @param tmpString field holding the NIP number
     * @return true if the NIP checksum is valid
     */
    public static boolean validateNip(TextView tmpString) {
        boolean correctNip = false;
        String nip = tmpString.getText().toString();

        if (nip.length() == 10 && TextUtils.isDigitsOnly(nip)) {
            //weighted sum of the first nine digits modulo 11 must equal the last digit
            int[] intArrayWeight = {6, 5, 7, 2, 3, 4, 5, 6, 7};
            char[] arrayOfAllChars = nip.toCharArray();
            int[] intArrayOfAllChars = new int[arrayOfAllChars.length];

            int sum = 0;
            for (int i = 0; i < arrayOfAllChars.length; i++) {
                intArrayOfAllChars[i] = Character.getNumericValue(arrayOfAllChars[i]);
            }
            for (int i = 0; i < 9; i++) {
                sum += intArrayOfAllChars[i] * intArrayWeight[i];
            }
            // Example: 1234563218 gives 6+10+21+8+15+24+15+12+7 = 118, and 118 % 11 = 8 matches
            // the last digit, so it passes. A remainder of 10 can never match one digit, so such
            // numbers are always rejected.
            if ((sum % 11) == Character.getNumericValue(arrayOfAllChars[9])) {
                correctNip = true;
            } else {
                tmpString.setError(tmpString.getContext().getString(R.string.error_wrong_format));
            }
        } else {
            tmpString.setError(tmpString.getContext().getString(R.string.error_wrong_format));
        }

        return correctNip;
    }

    /**
     * Checks for the correctness of a post code in the NN-NNN format
     * returns true or false
     */
    public static boolean validatePostCode(TextView number, Context cxt) {
        String code = number.getText().toString();

        // Position 2 must be a non-digit and every other position an ASCII digit. So 00-950
        // passes, while 009-50 fails because its third character is a digit. Any non-digit is
        // accepted as the separator, so 00 950 passes too.
        if (code.length() == 6) {
            for (int i = 0; i < code.length(); i++) {
                char c = code.charAt(i);
                boolean isDigit = c >= '0' && c <= '9';

                if (i == 2 && isDigit) {
                    number.setError(cxt.getString(R.string.error_wrong_format));
                    return false;
                }

                if (i != 2 && !isDigit) {
                    number.setError(cxt.getString(R.string.error_wrong_format));
                    return false;
                }
            }
        } else {
            number.setError(cxt.getString(R.string.error_wrong_format));
            return false;
        }

        number.setError(null);
        return true;
    }

    /**
     * Finds indexes of surrogate pairs (characters above U+FFFF), which might generate problems sending data to the server
     * gets String
     * returns ArrayList<Integer> representing start indexes of such surrogate pairs
     */
    public static ArrayList<Integer> findCharsAboveUTF16(String string) {
        ArrayList<Integer> indexes = new ArrayList<>();
        char[] chars = string.toCharArray();

        int i = 0;
        while (i < chars.length - 1) { // if char is a surrogate and not at the end
            // Any char in D800–DFFF is taken as the start of a pair and the scan skips the next
            // char. For a, high surrogate, low surrogate, b, the result is [1]. A surrogate in the
            // last position is never reached by the loop.
            if (chars[i] >= 0xd800 && chars[i] <= 0xdfff) {
                // two char code
                indexes.add(i);
                i += 2;
            } else i++;
        }

        return indexes;
    }

    public static String readFromfile(String filename, Context context) {
        StringBuilder returnString = new StringBuilder();
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {
            fIn = context.getResources().getAssets().open(filename);
            // No charset is given, so the platform default decodes the asset bytes.
            isr = new InputStreamReader(fIn);
            input = new BufferedReader(isr);
            String line = "";
            // Lines are appended without their line breaks, so an asset holding a, newline, b
            // yields ab.
            while ((line = input.readLine()) != null) {
                returnString.append(line);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (isr != null)
                    isr.close();
                if (fIn != null)
                    fIn.close();
                if (input != null)
                    input.close();
            } catch (Exception e2) {
                e2.getMessage();
            }
        }
        // On any failure the text gathered so far is returned, which is empty if the asset could
        // not be opened.
        return returnString.toString();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If the model already starts with the maker, only the model is returned, so maker X with
        // model X1 gives X1. Otherwise the two are joined with no space, so X and Y2 gives XY2.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + model;
        }
    }

    public static String getDeviceId(Context cxt) {
        SharedPreferences pref = cxt.getSharedPreferences(PREFS_DEVICE_INFO, Context.MODE_PRIVATE);

        // Returns null until saveDeviceId has stored a value.
        return pref.getString(PREFS_DEVICE_ID, null);
    }

    public static void saveDeviceId(Context cxt, String devicde_id) {
        SharedPreferences pref = cxt.getSharedPreferences(PREFS_DEVICE_INFO, Context.MODE_PRIVATE);

        // apply() writes to disk asynchronously, but getDeviceId sees the new value at once.
        pref.edit().putString(PREFS_DEVICE_ID, devicde_id).apply();
    }

    public static String getDeviceUUID(Context cxt) {
        SharedPreferences pref = cxt.getSharedPreferences(PREFS_DEVICE_INFO, Context.MODE_PRIVATE);

        // Returns null until saveDeviceUUID has stored a value.
        return pref.getString(PREFS_DEVICE_UUID, null);
    }

    public static void saveDeviceUUID(Context cxt, String devicde_uuid) {
        SharedPreferences pref = cxt.getSharedPreferences(PREFS_DEVICE_INFO, Context.MODE_PRIVATE);

        pref.edit().putString(PREFS_DEVICE_UUID, devicde_uuid).apply();
    }

    public static int LevenshteinDistance(String s, String t) {
        // create two work vectors of integer distances
        int[] v0 = new int[t.length() + 1];
        int[] v1 = new int[t.length() + 1];
        int[] vtemp;

        // initialize v0 (the previous row of distances)
        // this row is A[0][i]: edit distance for an empty s
        // the distance is just the number of characters to delete from t
        for (int i = 0; i < v0.length; i++)
            v0[i] = i;

        // Only two rows of the distance table are kept, so memory grows with t's length alone.
        // Example: kitten against sitting gives 3.
        for (int i = 0; i < s.length(); i++) {
            // calculate v1 (current row distances) from the previous row v0
            // first element of v1 is A[i+1][0]
            //   edit distance is delete (i+1) chars from s to match empty t
            v1[0] = i + 1;

            // use formula to fill in the rest of the row
            for (int j = 0; j < t.length(); j++) {
                int cost = (s.charAt(i) == t.charAt(j)) ? 0 : 1;
                // The cell takes the cheapest of insertion (left + 1), deletion (above + 1), or
                // match or substitution (diagonal + cost).
                v1[j + 1] = Math.min(
                        Math.min(v1[j] + 1, v0[j + 1] + 1),
                        v0[j] + cost);
            }

            // swap v1 (current row) into v0 (previous row) for next iteration

            vtemp = v0;
            v0 = v1;
            v1 = vtemp;
        }

        // After the final swap the last computed row is in v0, so its last cell holds the full
        // distance. An empty s skips the loop and returns t's length.
        return v0[t.length()];
    }

    public static void pushEventToGoogleAnalytics (CyvarixApp app, String category, String action, String label) {
        // Sends one event hit per call through the tracker the app provides, with the three
        // strings passed through unchanged.
        Tracker mTracker = app.getTracker();

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }


    /** This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float convertToDp(Context context, int dp){
        // Example: on a display with density 2.0, 8 dp gives 16.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                        dp,
                                        context.getResources().getDisplayMetrics());
    }

    public static void underlineText(TextView text) {
        // A null view is ignored.
        if (text != null) {
            int paintFlags = text.getPaintFlags();
            // OR-ing the flag adds underline while keeping any paint flags already set, such as
            // strike-through.
            paintFlags |= Paint.UNDERLINE_TEXT_FLAG;

            text.setPaintFlags(paintFlags);
        }
    }
}
