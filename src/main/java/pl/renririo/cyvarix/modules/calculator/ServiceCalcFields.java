/*
 * Posts an empty JSON array to the price-list field endpoint on the IntentService worker thread
 * and only logs the reply text. The intent's contents are ignored, and queued intents are handled
 * one at a time.
 */
package pl.renririo.cyvarix.modules.calculator;

import android.app.IntentService;
import android.content.Intent;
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

public class ServiceCalcFields extends IntentService {

    private static final String TAG = "ServiceCalcFields";

    public ServiceCalcFields() {
        super("ServiceCalcFields");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        //Send request
        String result = null;
        InputStream isResponse = null;
        try {
            URL url = new URL(CalcApiMetaData.URI_FIELDS);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.connect();

            // The body is fixed, so the reply is the same starting field list the fragment
            // requests first.
            String params = "[]";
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
            // If the request failed, isResponse is null, the reader throws, the error is logged
            // and result stays null, so "Result: null" is logged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    isResponse, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            isResponse.close();
            result = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error converting result " + e.toString());
        } finally {
            // Closing a second time after the close above is harmless, and it also closes the
            // stream when reading fails.
            IOUtils.closeQuietly(isResponse);
        }

        Log.i(TAG, "Result: " + result);
    }
}
