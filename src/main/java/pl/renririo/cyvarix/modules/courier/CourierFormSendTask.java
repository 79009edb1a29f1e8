/*
 * Submits the courier order in two steps over the session from CourierFormInitTask. First it reads
 * the captcha text from the fragment's view and sends it as a GET to CAPTCHA_CHECK_URL. Only a
 * "true" reply lets it go on. Then getFormValues turns every view listed in
 * CourierFormMetaData.fields into a parameter, and the result is posted to ACTION_URL. The task
 * returns one of the ERROR_ codes, or null if the fragment was detached. onPostExecute routes a
 * captcha failure to onCaptchaError and any other code to onFormResponseReceived.
 */
package pl.renririo.cyvarix.modules.courier;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.utils.Utils;

public class CourierFormSendTask extends AsyncTask<Void, Void, Integer> {
    private FragmentCourier fragment;
    private static final String TAG = CourierFormSendTask.class.getName();
    /**
     * Codes returned by doInBackground; ERROR_CAPTCHA never reaches onFormResponseReceived because
     * onPostExecute diverts it.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_CAPTCHA = 2;
    public static final int ERROR_OTHER = 3;

    private String captchaString;
    private String phpsessid;

    public CourierFormSendTask(FragmentCourier fragment, String phpsessid) {
        this.fragment = fragment;
        this.phpsessid = phpsessid;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            if(fragment == null || fragment.getActivity() == null) {
                // A null result makes onPostExecute do nothing, so the fragment gets no callback
                // at all.
                return null;
            }

            Context context = fragment.getContext();

            // Without a view, an empty captcha string is still sent to the check.
            if(fragment.getView() != null) {
                TextView captchaInput = (TextView) fragment.getView().findViewById(R.id.courier_captcha);
                captchaString = captchaInput.getText().toString();
            } else {
                captchaString = "";
            }

            // URL encoding keeps characters such as spaces or '&' in the typed code from breaking
            // the query: "a b" is sent as "a+b".
            URL url = new URL(CourierFormMetaData.CAPTCHA_CHECK_URL + "?kod_aut=" + URLEncoder.encode(captchaString, "UTF-8"));
            HttpsURLConnection urlConnection = CourierSSlUtils.getConnection(context, url);
            urlConnection.setRequestProperty("Cookie", phpsessid);
            urlConnection.connect();


            InputStream is = urlConnection.getInputStream();
            String response = Utils.getStringFromInputStream(is);
            Log.i(TAG, "response captcha: " + urlConnection.getResponseMessage() + " / " + response);

            // trim drops surrounding whitespace such as a trailing newline; anything else than
            // exactly "true" counts as a wrong captcha.
            if(! response.trim().equals("true")) {
                return ERROR_CAPTCHA;
            }

            // The body is built only after the captcha passed, so a rejected code never posts the
            // order.
            String urlParams = Utils.makeUrlParams(getFormValues());
            Log.i(TAG, urlParams);

            url = new URL(CourierFormMetaData.ACTION_URL);
            urlConnection = CourierSSlUtils.getConnection(context, url);
            urlConnection.setRequestProperty("Cookie", phpsessid);
            // Sets the form page as Referer and declares a URL-encoded UTF-8 body, matching the
            // writer's encoding below.
            urlConnection.setRequestProperty("Referer", CourierFormMetaData.FORM_REFERER);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer= new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(urlParams);
            writer.flush();
            writer.close();
            outputStream.close();

            urlConnection.connect();

            is = urlConnection.getInputStream();
            response = Utils.getStringFromInputStream(is);
            Log.i(TAG, "response: " + urlConnection.getResponseMessage() + " / " + response);

            // Only a body of "0" is treated as a refusal; any other body, including an empty one,
            // falls through to ERROR_NONE.
            if(response.trim().equals("0")) {
                return ERROR_OTHER;
            }

        } catch (IOException e) {
            // Every caught failure, network or SSL setup, is reported as ERROR_OTHER rather than
            // as a captcha error.
            e.printStackTrace();
            return ERROR_OTHER;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return ERROR_OTHER;
        } catch (CertificateException e) {
            e.printStackTrace();
            return ERROR_OTHER;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return ERROR_OTHER;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return ERROR_OTHER;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return ERROR_OTHER;
        }

        return ERROR_NONE;
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        // errorCode is null only when doInBackground found the fragment detached.
        if(fragment != null && errorCode != null) {
            if(errorCode == ERROR_CAPTCHA) {
                fragment.onCaptchaError();
                return;
            }


            fragment.onFormResponseReceived(errorCode);
        }
    }

    /**
     * Builds one parameter per mapped view, chosen by widget type. CheckBox is tested before
     * TextView because CheckBox is a TextView subclass. It posts "checked" without reading its
     * state. A TextView gives its current text. For FIELD_DESTINATION, spinner position 1 gives
     * "zagranica" and any other position gives "kraj". Other spinners give their selected item,
     * omitted when none. An id with no matching view returns null, fails every instanceof test and
     * is skipped. Two fixed parameters are appended last.
     */
    private List<NameValuePair> getFormValues() {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        View v;

        // A null fragment yields an empty list, which still encodes to an empty body.
        if(fragment == null) {
            return nameValuePairs;
        }

        View view = fragment.getView();

        for(int i = 0; i < CourierFormMetaData.fields.size(); i++) {
            int key = CourierFormMetaData.fields.keyAt(i);
            String serverKey = CourierFormMetaData.fields.get(key);

            v = view.findViewById(key);

            if(v instanceof CheckBox) {
                nameValuePairs.add(new BasicNameValuePair(serverKey, "checked"));
            } else if(v instanceof TextView) {
                nameValuePairs.add(new BasicNameValuePair(serverKey, ((TextView) v).getText().toString()));
            } else if(v instanceof Spinner) {
                if(serverKey.equals(CourierFormMetaData.FIELD_DESTINATION)) {
                    if(((Spinner) v).getSelectedItemPosition() == 1) {
                        nameValuePairs.add(new BasicNameValuePair(serverKey, "zagranica"));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair(serverKey, "kraj"));
                    }
                } else {
                    // The cast assumes the spinner's adapter holds Strings.
                    String spinnerValue = (String) ((Spinner) v).getSelectedItem();
                    if (spinnerValue != null) {
                        nameValuePairs.add(new BasicNameValuePair(serverKey, spinnerValue));
                    }
                }
            }
        }

        // Fixed parameters added after all mapped fields.
        nameValuePairs.add(new BasicNameValuePair("opcja", "add"));
        nameValuePairs.add(new BasicNameValuePair("zrodlo", "android"));

        return nameValuePairs;
    }
}
