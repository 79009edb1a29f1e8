/*
 * Posts the current form state as a JSON body to the price-list field endpoint on a background
 * thread, then hands the "dane" array of the reply to FragmentCalculator.addFields on the UI
 * thread. doInBackground returns the raw response text or null, and onPostExecute parses it only
 * while the fragment is still attached. execute takes exactly one string, the request body.
 */
package pl.renririo.cyvarix.modules.calculator;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CalcFieldsTask extends AsyncTask<String, Void, String> {

    private static final String TAG = CalcFieldsTask.class.getCanonicalName();
    private FragmentCalculator fragment;

    public CalcFieldsTask(FragmentCalculator frag) {
        fragment = frag;
    }

    @Override
    protected String doInBackground(String... urls) {
        // A detached fragment means no request is made; the null result makes onPostExecute do
        // nothing.
        if (fragment == null || fragment.getActivity() == null)
            return null;

        //Send request
        String result = null;
        InputStream isResponse = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(CalcApiMetaData.URI_FIELDS);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.connect();

            // urls[0] is the JSON request body, e.g. "[]" for an empty form; the target URL is
            // always URI_FIELDS.
            String params = urls[0];
            byte[] outputInBytes = params.getBytes("UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(outputInBytes);

            os.close();

            isResponse = connection.getInputStream();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        //Receive response
        try {
            // If the request failed, isResponse is null, the reader constructor throws, the catch
            // logs the error and null is returned.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    isResponse, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline; JSON parsing ignores the extra whitespace.
                sb.append(line + "\n");
            }

            isResponse.close();
            result = sb.toString();
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error converting result " + e.toString());
        } finally {
            // Runs even after the return above, closing the stream a second time without error and
            // disconnecting.
            IOUtils.closeQuietly(isResponse);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i(TAG, fragment + " / Result: " + result);

        // Attachment is checked again because the fragment may have gone while the request ran;
        // replies without "dane" are ignored.
        if (fragment != null && fragment.getActivity() != null && result != null) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("dane")) {
                    fragment.addFields(json.getJSONArray("dane"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
