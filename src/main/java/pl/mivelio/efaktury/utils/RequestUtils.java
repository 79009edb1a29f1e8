/*
 * Request-related helpers: filling URL placeholders, building an image loader that sends the
 * account token, building a SerializableP24Info customer record from the user profile, giving a
 * two-value language code, and looking up a country name in the countries content provider.
 */
package pl.mivelio.efaktury.utils;

import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.futuremind.payments.models.SerializableP24Info;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.db.countries.CountriesProvider;
import pl.mivelio.efaktury.R;

public class RequestUtils {
	/**
	 * Replaces every "{key}" with its value, so "/messages/{id}" with id=7 becomes "/messages/7".
	 * Placeholders with no map entry stay as they are.
	 */
	public static String insertUrlVariables(String url, Map<String, String> variables) {
		for (Map.Entry<String, String> variable : variables.entrySet()) {
			System.out.println(variable.getKey() + " = " + variable.getValue());
			url = url.replace("{" + variable.getKey() + "}",  variable.getValue());
		}
		return url;
	}

	public static Picasso getImageLoader(final Context cxt) {
		final Picasso.Builder builder = new Picasso.Builder(cxt);
		builder.downloader( new OkHttpDownloader(cxt){
			@Override
			protected HttpURLConnection openConnection(Uri path) throws IOException {
				final HttpURLConnection connection = super.openConnection(path);
				// Each image request re-reads the cached account token, so a renewed token is used
				// without rebuilding Picasso. peekAuthToken does not prompt and may return null.
				String tokenAuth = AccountManager.get(cxt).peekAuthToken(AccountUtils.getAccount(cxt), cxt.getString(R.string.authenticator_account_type));
				connection.setRequestProperty("Token", tokenAuth);

				return connection;
			}
		});
		return builder.build();
	}

	public static SerializableP24Info createP24CustomerInfo(ProfileHelper profileHelper) {
		SerializableP24Info customerInfo = new SerializableP24Info();
		customerInfo.setLanguage("pl");

		// The address is street and house, plus "/flat" when a flat is set. Street "Main", house
		// "5" and flat "3" give "Main 5/3", while an empty flat gives "Main 5".
		customerInfo.setClientAddress(
						profileHelper.getStreet() + " " + profileHelper.getHouse() +
						(profileHelper.getFlat() == null || profileHelper.getFlat().isEmpty() ? "" : "/" + profileHelper.getFlat()));
		customerInfo.setClientCity(profileHelper.getCity());
		customerInfo.setClientZipCode(profileHelper.getZipCode());
		customerInfo.setClientName(profileHelper.getFirstName() + " " + profileHelper.getLastName());
		customerInfo.setClientCountry(profileHelper.getCountryCode());
		customerInfo.setClientEmail(profileHelper.getEmail());
		return customerInfo;
	}

	public static String getLangCode() {
		Locale l = Locale.getDefault();
		// A default locale whose ISO 639-2 code is "pol" gives PL, and every other locale gives
		// EN.
		String lang = l.getISO3Language();
		if(lang.equals("pol")) {
			return "PL";
		} else {
			return "EN";
		}
	}

    public static String getCountryForCountryCode(Context ctx, final String countryCode) {
        final Cursor c = ctx.getContentResolver().query(CountriesProvider.URI.QUERY_COUNTRIES,
                                                                new String[] {"name"},
                                                                "country_id=?",
                                                                new String[] {countryCode},
                                                            null);
        try {
            // Returns the name from the first matching row, or null when the cursor is null or
            // empty. The cursor is closed either way.
            if(c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return null;
    }
}
