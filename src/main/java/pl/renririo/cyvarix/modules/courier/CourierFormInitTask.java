/*
 * Opens a form session before the user fills anything in. It loads the form page, takes the
 * PHPSESSID pair from the Set-Cookie headers and reads country options from the P_Kraj_doreczenia
 * select. It then downloads the captcha image with that cookie, so the image belongs to the
 * session the other tasks reuse. onPostExecute passes the session string, bitmap and country list
 * to fragment.setSessionInitiated. A null session means the first step failed. The bitmap or
 * countries may be null when a later step failed.
 */
package pl.renririo.cyvarix.modules.courier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import pl.renririo.cyvarix.utils.Utils;

public class CourierFormInitTask extends AsyncTask<Void, Void, String> {
    private FragmentCourier fragment;
    private static final String TAG = CourierFormInitTask.class.getName();
    private String phpsessid = null;
    private Bitmap bmp = null;
    /**
     * Stays null if the task returns or throws before parsing begins; otherwise it is a list,
     * possibly empty.
     */
    private ArrayList<String> countries;

    public CourierFormInitTask(FragmentCourier fragment) {
        this.fragment = fragment;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            if(fragment == null || fragment.getActivity() == null) {
                return null;
            }

            Context context = fragment.getContext();


            URL url = new URL(CourierFormMetaData.FORM_INIT_URL);
            HttpsURLConnection urlConnection = CourierSSlUtils.getConnection(context, url);
            urlConnection.connect();

            Map<String, List<String>> headers = urlConnection.getHeaderFields();
            // Takes the first Set-Cookie entry containing PHPSESSID=, cut at the next ';' or at
            // the end: "PHPSESSID=x1; path=/" gives "PHPSESSID=x1".
            for (String cookie : headers.get("Set-Cookie")) {
                int begin = cookie.indexOf("PHPSESSID=");
                if (begin >= 0) {
                    int semi = cookie.indexOf(";", begin);
                    phpsessid = cookie.substring(begin, semi >= 0 ? semi : cookie.length());
                    break;
                }
            }
            // Without a session cookie nothing later can be tied together, so no page parse or
            // captcha fetch is tried.
            if (phpsessid == null) {
                return null;
            }

            InputStream is = urlConnection.getInputStream();
            String response = Utils.getStringFromInputStream(is);


            // Re-checked after each network step because the fragment may have detached meanwhile.
            if(fragment == null || fragment.getActivity() == null) {
                return null;
            }

            countries = new ArrayList<>();

            Pattern p = Pattern.compile("value=\"[^\"]+\"");

            // Limits parsing to the country select, so value attributes of other inputs on the
            // page are not taken as countries.
            int start = response.indexOf("<select size=\"1\" name=\"P_Kraj_doreczenia\"");
            int end = start >= 0 ? response.indexOf("</select>", start) : -1;

            // If the select or its closing tag is missing, countries stays an empty list.
            if (start >= 0 && end >= 0) {
                Matcher m = p.matcher(response).region(start, end);
                while (m.find()) {
                    String match = m.group();
                    // Drops the leading value=" (7 characters) and the trailing quote.
                    match = match.substring(7, match.length() - 1);
                    countries.add(match);
                }
            }

            if(fragment == null || fragment.getActivity() == null) {
                return null;
            }

            context = fragment.getContext();

            url = new URL(CourierFormMetaData.CAPTCHA_URL);
            urlConnection = CourierSSlUtils.getConnection(context, url);
            urlConnection.setRequestProperty("Cookie", phpsessid);
            urlConnection.connect();

            is = urlConnection.getInputStream();
            // decodeStream yields null for a body it cannot decode, leaving bmp null.
            bmp = BitmapFactory.decodeStream(is);

        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Also reached after a caught exception, so a valid session can arrive with a null bitmap
        // or null countries.
        return phpsessid;
    }

    @Override
    protected void onPostExecute(String phpsessid) {
        // The fragment gets the result even when it is null, so it must handle a failed session.
        if(fragment != null)
            fragment.setSessionInitiated(phpsessid, bmp, countries);
    }
}
