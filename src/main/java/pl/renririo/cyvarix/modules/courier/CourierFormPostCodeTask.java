/*
 * Resolves a postal code into address data with two POSTs of the same body and session cookie. The
 * first reply is split on '|' into wojewodztwo and powiat. Only when it has at least two parts
 * does the second request run. Its value="..." attributes become the place list. onPostExecute
 * hands all three to fragment.onPostCodeDataReceived. On an early return or a caught exception,
 * the region strings stay null and the place list may be empty.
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

public class CourierFormPostCodeTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = CourierFormPostCodeTask.class.getName();
    private FragmentCourier fragment;
    /**
     * Empty by default so the fragment receives a list even if the second request never runs.
     */
    private ArrayList<String> places = new ArrayList<>();
    /**
     * Both stay null until the first reply has been split successfully.
     */
    private String wojewodztwo, powiat;
    private String phpsessid;


    public CourierFormPostCodeTask(FragmentCourier fragment, String phpsessid) {
        this.fragment = fragment;
        this.phpsessid = phpsessid;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            if(fragment == null || fragment.getActivity() == null) {
                return null;
            }

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // params[0] is the postal code; the encoded body is built once and written to both
            // endpoints.
            nameValuePairs.add(new BasicNameValuePair(CourierFormMetaData.ASYNC_FIELD_CODE, params[0]));
            String postCode = Utils.makeUrlParams(nameValuePairs);

            Context context = fragment.getContext();

            URL url = new URL(CourierFormMetaData.POST_CODE_URL_1);
            HttpsURLConnection urlConnection = CourierSSlUtils.getConnection(context, url);

            urlConnection.setRequestProperty("Cookie", phpsessid);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);



            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer= new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(postCode);
            writer.flush();
            writer.close();
            outputStream.close();

            urlConnection.connect();

            InputStream is = urlConnection.getInputStream();
            String response = Utils.getStringFromInputStream(is);

            // The pipe is escaped because split takes a regex: "a|b|c" gives ["a","b","c"]; parts
            // after the second are ignored.
            String[] responseData = response.split("\\|");
            // A reply without a pipe ends the task here, so the fragment receives null region
            // values and an empty place list.
            if (responseData.length < 2) {
                return null;
            }
            // trim removes surrounding whitespace and line breaks from each part.
            wojewodztwo = responseData[0].trim();
            powiat = responseData[1].trim();

            Log.i(TAG, "response1: " + response);

            // A new connection is opened because an HttpURLConnection carries only one request.
            url = new URL(CourierFormMetaData.POST_CODE_URL_2);
            urlConnection = CourierSSlUtils.getConnection(context, url);

            urlConnection.setRequestProperty("Cookie", phpsessid);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            outputStream = urlConnection.getOutputStream();
            writer= new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(postCode);
            writer.flush();
            writer.close();
            outputStream.close();

            urlConnection.connect();

            is = urlConnection.getInputStream();
            response = Utils.getStringFromInputStream(is);

            Log.i(TAG, "response2: " + response);

            // Reset before parsing so only values from the second reply are delivered.
            places = new ArrayList<>();
            Pattern p = Pattern.compile("value=\"[^\"]+\"");
            Matcher m = p.matcher(response);

            while (m.find()) {
                String match = m.group();
                // For value="abc", dropping 7 leading characters and the closing quote leaves abc.
                match = match.substring(7, match.length() - 1);
                places.add(match);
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
        // Called on the UI thread with whatever was set, including the null or empty defaults.
        if(fragment != null)
            fragment.onPostCodeDataReceived(wojewodztwo, powiat, places);
    }
}
