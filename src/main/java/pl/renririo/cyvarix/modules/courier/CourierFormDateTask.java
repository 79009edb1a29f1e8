/*
 * Fetches the pickup times offered for a chosen date. doInBackground posts params[0] as
 * ASYNC_FIELD_DATE to DATE_URL, sending the session cookie obtained by CourierFormInitTask. It
 * collects the text of every value="..." attribute in the reply. onPostExecute hands that list to
 * fragment.onTimeDataReceived on the UI thread. Errors are only printed, so the fragment still
 * receives a list, possibly empty.
 */
package pl.renririo.cyvarix.modules.courier;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.renririo.cyvarix.utils.Utils;

public class CourierFormDateTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = CourierFormDateTask.class.getName();
    private FragmentCourier fragment;
    /**
     * Starts empty so onPostExecute passes an empty list, not null, after an early return or an
     * exception.
     */
    private ArrayList<String> times = new ArrayList<>();
    private String phpsessid;


    public CourierFormDateTask(FragmentCourier fragment, String phpsessid) {
        this.fragment = fragment;
        this.phpsessid = phpsessid;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // A detached fragment has no context for the connection, so the request is skipped and
            // the empty list is delivered.
            if(fragment == null || fragment.getActivity() == null) {
                return null;
            }

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair(CourierFormMetaData.ASYNC_FIELD_DATE, params[0]));
            String postDate = Utils.makeUrlParams(nameValuePairs);

            Context context = fragment.getContext();

            URL url = new URL(CourierFormMetaData.DATE_URL);
            HttpsURLConnection urlConnection = CourierSSlUtils.getConnection(context, url);

            // phpsessid holds the whole "PHPSESSID=..." pair cut from Set-Cookie, so it can be
            // sent as the Cookie value unchanged.
            urlConnection.setRequestProperty("Cookie", phpsessid);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer= new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(postDate);
            writer.flush();
            writer.close();
            outputStream.close();

            urlConnection.connect();

            InputStream is = urlConnection.getInputStream();
            String response = Utils.getStringFromInputStream(is);


            // Reset before parsing, so only values from this reply are delivered.
            times = new ArrayList<>();
            // Matches the whole attribute including quotes; for value="abc" the match is 10
            // characters long.
            Pattern p = Pattern.compile("value=\"[^\"]+\"");
            Matcher m = p.matcher(response);

            while (m.find()) {
                String match = m.group();
                // Strips the 7-character prefix value=" and the closing quote: value="abc" becomes
                // abc.
                match = match.substring(7, match.length() - 1);
                times.add(match);
                Log.i(TAG, "ccc: " + match);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // Runs on the UI thread, after doInBackground, including when it returned early.
        if(fragment != null)
            fragment.onTimeDataReceived(times);
    }
}
