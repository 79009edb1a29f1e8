/*
 * Android started service that runs REST requests to the server on command. Each start intent
 * carries an int extra "getFromServer", which startComand maps to one request method. Every
 * request runs asynchronously, either through the async HTTP client's callbacks or, for the image
 * upload, on an AsyncTask worker thread. Parsed categories, items and history image keys are
 * written through the database adapter, and progress codes are stored on the application object
 * (-2 queued, 0 started, 2 done, -1 failed, 1 finished with neither). Commands 3, 4, 6, 7, 8 and 9
 * also report a Bundle to the application's task-status listener under a long id equal to their
 * command number. A Timer started by command 111 and stopped by command 112 or onDestroy
 * periodically asks for the status of stored orders.
 */
package pl.dalmevia.mobile.neokartka.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.dalmevia.mobile.neokartka.entities.HistoryElement;
import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.neokartka.providers.NeoKartkaDatabaseAdapter;
import pl.dalmevia.mobile.neokartka.service.entities.Category;
import pl.dalmevia.mobile.neokartka.service.entities.Item;
import pl.dalmevia.mobile.neokartka.service.entities.OrderResponse;
import pl.dalmevia.mobile.neokartka.service.entities.Repository;
import pl.dalmevia.mobile.neokartka.service.entities.RepositoryPayment;
import pl.dalmevia.mobile.neokartka.utils.Transformer;
import pl.cyvarix.common.authentication.ProfileHelper;

/**
 * Each request method builds its own async client and result Bundle, so callbacks of concurrent
 * commands never write into each other's bundles. The only state that outlives a single command is
 * the static running flag, the status timer and the last receiver given to command 1.
 */
public class RestComunicationService extends Service implements RestComunicationServiceContract
{

    private static final String TAG = RestComunicationService.class.getSimpleName();
    /**
     * Keys of the Bundle handed to the task-status listener: a status under EXTRA_BUNDLE_STATUS (0
     * started, 2 done, -1 failed), a server message or error body under EXTRA_BUNDLE_COMUNICAT,
     * and raw JSON text under EXTRA_BUNDLE_JSON_OBJECT. Some callbacks write the same keys as
     * string literals, so changing a value here changes only part of the writers.
     */
    public static final String EXTRA_BUNDLE_JSON_OBJECT = "bundleJsonObject";
    public static final String EXTRA_BUNDLE_COMUNICAT = "bundleComunicat";
    public static final String EXTRA_BUNDLE_STATUS = "bundleStatus";
    HttpClient httpClient = new DefaultHttpClient();
    HttpContext localContext = new BasicHttpContext();
    HttpGet httpGet;
    HttpResponse response;
    String text;
    /**
     * Not written by the commands. Each command creates its own bundle, which only its callbacks
     * write into.
     */
    Bundle bundle;
    /**
     * Receiver from the last command 1. It is overwritten by each such command and is null when
     * that intent carried none.
     */
    ResultReceiver receiver;

    NeoKartkaDatabaseAdapter neoKartkaDatabaseAdapter;

    /**
     * Static, so isServiceRunning can be asked without an instance. It is set in onCreate and
     * cleared in onDestroy.
     */
    private static boolean mServiceRunning;

    /**
     * Created by enableStartStatusTimer and dropped by disableStartStatusTimer. A cancelled Timer
     * cannot schedule again, so each enable builds a fresh one.
     */
    private Timer mStatusTimer;
    private TimerTask mStatusTimerTask;

    /**
     * Delay before the first status run, in milliseconds.
     */
    private static final long TIMER_DEALY = 3000;
    /**
     * Period between status runs: 10000 * 10 = 100000 ms, that is every 100 seconds.
     */
    private static final long TIMER_PERIOD = 10000 * 10;

    /**
     * Uploads one image file as a multipart POST on a background thread. On HTTP 200 it stores the
     * returned image key on the history element whose id was given at construction. Progress goes
     * to the application's send-image status (0 started, 2 done, -1 failed) and, from the response
     * handling, to the task listener under id 4.
     */
    public class sendImageTask extends AsyncTask<String, Void, Void> {

        /**
         * History row whose image key is updated after a successful upload. It is -1 when command
         * 4's intent carried no id.
         */
        private int historyId;

        public sendImageTask(int historyId) {
            super();
            this.historyId = historyId;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground starts, so status 0 is in
            // place before any file or network work begins.
            DalmeviaLog.i(TAG , "START AsyncHttpClient Image");
            ((NeoKartkaApp)getApplication()).setSendImage(0);
        }
        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the local image path. Command 4 always passes exactly one path.
            String filePath = params[0];
            String url = "https://cards.example/do/api/image/create";
            String twoHyphens = "--";
            // The boundary must match the one in the Content-Type header and every separator
            // written below. Each part opens with "--" + boundary + CRLF, and the body ends with
            // "--" + boundary + "--".
            String boundary =  "*****16727889081553904007183360862";
            String lineEnd = "\r\n";
            HttpURLConnection conn = null;
            FileInputStream fileInputStream = null;
            InputStream inputStream = null;
            DataOutputStream dos = null;
            // Local bundle for this upload's listener reports. It shadows the service's bundle
            // field.
            final Bundle bundle = new Bundle();

            // The file name sent in the file part is the last path segment plus ".jpg". For
            // example, "/storage/cards/front" becomes "front.jpg" and "/storage/cards/front.png"
            // becomes "front.png.jpg". A path with no slash is used whole, because lastIndexOf
            // returns -1 and the substring then starts at 0.
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()) + ".jpg";

            try {
                File file = new File(filePath);
                // This first stream feeds only the MD5 computation.
                fileInputStream = new FileInputStream(file);
                URL urlConnection = new URL(url);

                conn = (HttpURLConnection) urlConnection.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ boundary);

                dos = new DataOutputStream(conn.getOutputStream());

                // The first part is a form field named md5: its header, an empty line, then the
                // hash value and CRLF.
                dos.writeBytes(twoHyphens + boundary + lineEnd);

                dos.writeBytes("Content-Disposition: form-data; name=\"md5\"" + lineEnd + lineEnd);

                // The hash is computed before any file bytes are written, because the md5 part
                // comes before the file part in the body.
                String md5 = Transformer.getInstance().generateMD5(fileInputStream);

                // A separate stream is opened for the body, so the file is sent from its first
                // byte whatever the hash step read from the first stream.
                inputStream = new FileInputStream(file);

                dos.writeBytes(md5 + lineEnd);

                dos.writeBytes(twoHyphens + boundary + lineEnd);

                // The second part is the file field. No Content-Type line is written for it; the
                // empty line below ends its headers.
                dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + lineEnd);

                dos.writeBytes(lineEnd);

                // The chunk size is what the stream reports as available, capped at 1 MiB, and the
                // buffer is allocated once at that first size. For a 2.5 MiB file the writes are 1
                // MiB, 1 MiB and 0.5 MiB. After that available() is 0, read is asked for 0 bytes
                // and returns 0, and the loop ends. An empty file gives a zero-length buffer and
                // writes no bytes.
                int bufferSize = Math.min(inputStream.available(), 1024 * 1024);
                byte[] buffer = new byte[bufferSize];

                int bytesRead = inputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    dos.write(buffer, 0, bytesRead);
                    // available() is read again on every pass, so the last chunk shrinks to what
                    // is left and never exceeds the buffer.
                    bufferSize = Math.min(inputStream.available(), 1024 * 1024);
                    bytesRead = inputStream.read(buffer, 0, bufferSize);

                }

                // CRLF ends the file data. The closing delimiter "--" + boundary + "--" then marks
                // the end of the multipart body.
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd + lineEnd);

                // Both the file stream and the request stream are closed here on success. The
                // finally block below also closes every stream when an exception occurred.
                inputStream.close();
                dos.flush();
                dos.close();



            }
            catch (MalformedURLException ex) {
                // Failures while opening the file, connecting or writing only set the send-image
                // status to -1. These catches do not call the listener.
                DalmeviaLog.e("Debug", "error: " + ex.getMessage(), ex);
                ((NeoKartkaApp) getApplication()).setSendImage(-1);
            }
            catch (IOException ioe) {
                DalmeviaLog.e("Debug", "error: " + ioe.getMessage(), ioe);
                ((NeoKartkaApp) getApplication()).setSendImage(-1);
            }
            finally {
                // closeQuietly ignores null streams and swallows IOException, so these calls also
                // work on the streams already closed on the success path.
                IOUtils.closeQuietly(fileInputStream);
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(dos);
            }

            // no connection was opened, the error status is already set
            if (conn == null) {
                return null;
            }

            try {

                // Reading the response code completes the request and waits for the server's
                // status line. If the block above failed after the connection was opened, this
                // call can throw and land in the catches below.
                int code = conn.getResponseCode();

                switch (code) {
                    case HttpURLConnection.HTTP_OK:

                        // On 200 the whole body is read line by line and joined without
                        // separators, so line breaks in the JSON are dropped before the image key
                        // is parsed.
                        InputStream is = conn.getInputStream();

                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                        String responseString;
                        StringBuilder total = new StringBuilder();

                        while ((responseString = rd.readLine()) != null){
                            total.append(responseString);
                        }

                        responseString = total.toString();

                        DalmeviaLog.e(TAG, "SUCCES AsyncHttpClient Image" + responseString);

                        // The element is looked up again by id, and only its obverse saved
                        // element's key changes. If either object is missing, the database is left
                        // untouched, but the upload still counts as done.
                        HistoryElement historyElement = neoKartkaDatabaseAdapter.findHistoryElement(getApplicationContext(), historyId);

                        if (historyElement != null && historyElement.getObverseSavedElement() != null) {
                            historyElement.getObverseSavedElement().key = parseImageKey(responseString);
                            neoKartkaDatabaseAdapter.updateHistoryElement(getApplicationContext(), historyElement);
                        }

                        // The literal "bundleStatus" is the same key as EXTRA_BUNDLE_STATUS. The
                        // status and the image key are stored before the listener is told, so a
                        // listener that reads them sees the new values.
                        bundle.putInt("bundleStatus", 2);
                        ((NeoKartkaApp) getApplication()).setSendImage(2);
                        if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null) {
                            ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(4L, bundle);
                        }

                        is.close();
                        break;

                    // A 403 is handled like any other non-OK code.
                    case HttpURLConnection.HTTP_FORBIDDEN:

                        InputStream err = conn.getErrorStream();

                        // getErrorStream returns null when the server sent no error body. The
                        // reader is therefore built only when a stream exists, and the message is
                        // the empty string otherwise.
                        rd = err != null ? new BufferedReader(new InputStreamReader(err)) : null;
                        responseString = "";
                        total =new StringBuilder();
                        while (rd != null && (responseString = rd.readLine()) != null)
                        {
                            total.append(responseString);
                        }
                        responseString = total.toString();

                        DalmeviaLog.i(TAG, "FAILURE AsyncHttpClient Image " + responseString);

                        bundle.putInt(EXTRA_BUNDLE_STATUS, -1);
                        bundle.putString(EXTRA_BUNDLE_COMUNICAT, responseString);

                        ((NeoKartkaApp) getApplication()).setSendImage(-1);
                        if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null) {
                            ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(4L, bundle);
                        }
                        if (err != null)  err.close();
                        break;

                    // Any code other than 200 and 403 is reported exactly as a 403 is: status -1,
                    // with the error body as the message.
                    default:

                        err = conn.getErrorStream();

                        rd = err != null ? new BufferedReader(new InputStreamReader(err)) : null;
                        responseString = "";
                        total =new StringBuilder();
                        while (rd != null && (responseString = rd.readLine()) != null)
                        {
                            total.append(responseString);
                        }
                        responseString = total.toString();

                        DalmeviaLog.i(TAG, "FAILURE AsyncHttpClient Image  " + responseString);

                        bundle.putInt(EXTRA_BUNDLE_STATUS, -1);
                        bundle.putString(EXTRA_BUNDLE_COMUNICAT, responseString);

                        ((NeoKartkaApp) getApplication()).setSendImage(-1);
                        if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null) {
                            ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(4L, bundle);
                        }

                        if (err != null) err.close();
                }

                // disconnect runs only after the status code was read and handled; an exception
                // skips it.
                conn.disconnect();

            }catch (SSLException e){
                DalmeviaLog.e("Debug", "error: " + e.getMessage(), e);
                bundle.putInt(EXTRA_BUNDLE_STATUS, -1);
                ((NeoKartkaApp) getApplication()).setSendImage(-1);
                if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null) {
                    ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(4L, bundle);
                }
            }catch (IOException ex) {

                // Other I/O errors while reading the response only set the send-image status to
                // -1.
                DalmeviaLog.e("Debug", "error: " + ex.getMessage(), ex);
                ((NeoKartkaApp) getApplication()).setSendImage(-1);
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Returning null means the service cannot be bound; it is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        DalmeviaLog.i(TAG, "Start service");
        // onCreate always runs before the first onStartCommand. Every command, callback and timer
        // run therefore sees this adapter.
        neoKartkaDatabaseAdapter = NeoKartkaDatabaseAdapter.getInstance();
        mServiceRunning = true;
    }


    /**
     * Schedules StatusUpdateTask on a new Timer thread: the first run comes 3000 ms after this
     * call, then one run every TIMER_PERIOD (100000 ms). Each call creates a new Timer and keeps
     * only the newest in the fields, so disableStartStatusTimer can cancel only that one.
     */
    public void enableStartStatusTimer(long period){
        if (period < 0)
            period = TIMER_PERIOD;
        DalmeviaLog.d(TAG, "START mStatusTimerTask - period = " + period);

        mStatusTimerTask = new StatusUpdateTask();
        mStatusTimer = new Timer();
        mStatusTimer.schedule(mStatusTimerTask, TIMER_DEALY, TIMER_PERIOD);
    }

    /**
     * Cancels the current timer, if there is one, and clears both fields; with no timer it only
     * logs. Timer.cancel stops future runs but does not interrupt a run already in progress.
     */
    public void disableStartStatusTimer(){
        DalmeviaLog.d(TAG, "STOP mStatusTimerTask");
        if (mStatusTimer != null)
            mStatusTimer.cancel();
        mStatusTimerTask = null;
        mStatusTimer = null;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it restarts the service after its process was killed,
        // so no command runs in that case.
        if (intent != null)
            startComand(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the int extra "getFromServer". An intent without that extra reads as -1 and,
     * like any unlisted number, does nothing. A command whose required extras are missing also
     * does nothing and reports nothing. Each request method returns at once, and its work finishes
     * later in callbacks.
     */
    public void startComand(Intent intent)
    {
        switch (intent.getIntExtra("getFromServer", -1))
        {

            // version check and full categories/items refresh
            case 0:
                // The refresh needs the address array. Element 0 is the categories URL; element 1
                // is the prefix to which each category's symbol is appended for its items. The
                // version check at a fixed address starts alongside, and the two requests run
                // independently.
                if (intent.hasExtra(COMMAND_EXTRA_MULTIPLE) )
                {

                    getVersionTask("https://versions.example/docs/version/version_check.json");
                    getActualization(intent.getStringArrayExtra(COMMAND_EXTRA_MULTIPLE));
                }
                break;
            // categories, reported to a result receiver when one is given
            case 1:
                // Without a receiver, the overload that sends basic auth is used. The receiver
                // overload sends no credentials and reports codes 0, 1 and 2 to the receiver. A
                // null address makes both overloads do nothing.
                receiver = intent.getParcelableExtra(SERVICE_CALLBACK_EXTRA);
                String address = intent.getStringExtra(COMMAND_EXTRA_SINGLE);
                if (receiver != null)
                    getCategoryTask(receiver, address);
                else
                    getCategoryTask(address);
                break;
            // items of a category
            case 2:
                if (intent.hasExtra(COMMAND_EXTRA_SINGLE) && intent.hasExtra(COMMAND_EXTRA_ITEM)) {
                    // The item extra is the category symbol that is stamped on every parsed item.
                    getItemTask(intent.getStringExtra(COMMAND_EXTRA_SINGLE), intent.getStringExtra(COMMAND_EXTRA_ITEM));
                }
                break;

            // payments
            case 6:
                if (intent.hasExtra(COMMAND_EXTRA_SINGLE)) {
                    getPaymentsTask(intent.getStringExtra(COMMAND_EXTRA_SINGLE));
                }
                break;

            // contest
            case 9:
                if (intent.hasExtra(COMMAND_EXTRA_SINGLE)) {
                    getContestTask(intent.getStringExtra(COMMAND_EXTRA_SINGLE));
                }
                break;

            // version check
            case 10:
                if (intent.hasExtra(COMMAND_EXTRA_SINGLE)) {
                    getVersionTask(intent.getStringExtra(COMMAND_EXTRA_SINGLE));
                }
                break;

            // order
            case 3:
                if (intent.hasExtra(COMMAND_EXTRA_SINGLE) && intent.hasExtra(COMMAND_EXTRA_URL_ENCODED_REQUEST)) {
                    // The request extra is sent as the raw form-encoded body. The id extra names
                    // the history row of the order; it is -1 when absent, which the success
                    // handler reports as an error.
                    String params = intent.getStringExtra(COMMAND_EXTRA_URL_ENCODED_REQUEST);
                    postOrderTask(intent.getStringExtra(COMMAND_EXTRA_SINGLE), params, intent.getIntExtra(COMMAND_EXTRA_ID, -1));
                }
                break;

            // contents
            case 8:
                if (intent.hasExtra(COMMAND_EXTRA_SINGLE) && intent.hasExtra(COMMAND_EXTRA_URL_ENCODED_REQUEST)) {
                    String params = intent.getStringExtra(COMMAND_EXTRA_URL_ENCODED_REQUEST);
                    postContents(intent.getStringExtra(COMMAND_EXTRA_SINGLE), params);
                }
                break;

            // image upload
            case 4:
                if (intent.hasExtra(COMMAND_EXTRA_SINGLE) && intent.hasExtra(COMMAND_EXTRA_IMAGE_PATH)) {
                    intent.getStringExtra(COMMAND_EXTRA_SINGLE);
                    String imagePath = intent.getStringExtra(COMMAND_EXTRA_IMAGE_PATH);
                    // Both extras must be present, and the history id defaults to -1. The upload
                    // runs on the AsyncTask executor, not on the async HTTP client.
                    int historyId = intent.getIntExtra(COMMAND_EXTRA_ID, -1);
                    new sendImageTask(historyId).execute(imagePath);
                }
                break;
            // orders status
            case 7:
                if (intent.hasExtra(COMMAND_EXTRA_SINGLE)) {
                    getOrdersStatusTask(intent.getStringExtra(COMMAND_EXTRA_SINGLE));
                }
                break;
            // start the status timer
            case 111:
                if (intent.hasExtra(COMMAND_EXTRA_ITEM) )
                {
                    // The period is read as a long. A missing value reads as -1, which
                    // enableStartStatusTimer replaces with TIMER_PERIOD.
                    enableStartStatusTimer(intent.getLongExtra(COMMAND_EXTRA_ITEM, -1));
                }
                break;
            // stop the status timer
            case 112:
                disableStartStatusTimer();
                break;

        }
    }


    /**
     * Full refresh: fetches the categories, replaces the category table with them, then fetches
     * items for each category whose count is positive. Category and item statuses are set to -2
     * before any request. They then follow the pattern 0 on start, 2 on success, -1 on failure,
     * and 1 from onFinish when neither 2 nor -1 was reached. A null or empty array does nothing.
     */
    private void getActualization(String[] getAdress){

        if (getAdress != null && getAdress.length > 0) {
            ((NeoKartkaApp) getApplication()).setCategoryContent(-2);
            ((NeoKartkaApp) getApplication()).setItemContent(-2);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            String username = "API_USERNAME";
            String password = "API_PASSWORD";
            String auth = username + ":" + password;
            // The Authorization header is built by hand here: "Basic " followed by the Base64 of
            // "user:password". The other methods call setBasicAuth instead.
            String base = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT);
            asyncHttpClient.addHeader("Authorization", "Basic " + base);
            asyncHttpClient.get(getAdress[0], new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // onStart runs when the request begins, moving the status from -2 (queued) to
                    // 0 (running).
                    DalmeviaLog.i(TAG, "START AsyncHttpClient: 0");
                    ((NeoKartkaApp) getApplication()).setCategoryContent(0);
                    super.onStart();
                }


                @Override
                public void onSuccess(JSONObject response) {

                    DalmeviaLog.i(TAG, "SUCCES AsyncHttpClient: 0");
                    // The table is emptied before the new categories are written, so categories
                    // missing from the response disappear. On a parse failure parseCategory
                    // returns only what it read so far, possibly nothing, and the table then holds
                    // only that.
                    neoKartkaDatabaseAdapter.deleteAllCategory(getApplicationContext());
                    ArrayList<Category> tempArray = parseCategory(response);
                    neoKartkaDatabaseAdapter.updateCategoryTableFromArray(tempArray,
                            getApplicationContext());
                    ((NeoKartkaApp) getApplication()).setCategoryContent(2);
                    // Categories with a count of 0 or less get no item request. Each item URL is
                    // getAdress[1] followed by the symbol; for example, prefix ".../items/" and
                    // symbol "bday" give ".../items/bday". All item requests run in parallel and
                    // write the same item status, so its final value comes from whichever callback
                    // ran last.
                    for (final Category category : tempArray)
                        if (category.getCount() > 0) {
                            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                            DalmeviaLog.i(TAG, "stringsUrl: "+ getAdress[1] + category.getSymbol());
                            String username = "API_USERNAME";
                            String password = "API_PASSWORD";
                            String auth = username + ":" + password;
                            String base = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT);
                            asyncHttpClient.addHeader("Authorization",  "Basic " + base);
                            asyncHttpClient.get(getAdress[1] + category.getSymbol(),
                                    new JsonHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
                                            DalmeviaLog.i(TAG, "START AsyncHttpClient Item: 0");
                                            ((NeoKartkaApp) getApplication()).setItemContent(0);
                                            super.onStart();
                                        }


                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            DalmeviaLog.i(TAG, "SUCCES AsyncHttpClient Item:0");

                                            // category is a final loop variable, so each handler
                                            // keeps its own category, and the items it stores are
                                            // stamped with that symbol.
                                            neoKartkaDatabaseAdapter.itemsManagment(getApplicationContext(),
                                                    parseItem(response, category.getSymbol()));

                                            ((NeoKartkaApp) getApplication()).setItemContent(2);
                                            super.onSuccess(response);
                                        }


                                        @Override
                                        public void onFailure(Throwable throwable, String response) {
                                            DalmeviaLog.w(TAG, "FAILURE AsyncHttpClient Item: "+response);
                                            ((NeoKartkaApp) getApplication()).setItemContent(-1);
                                            super.onFailure(throwable, response);
                                        }

                                        @Override
                                        public void onFinish() {
                                            // onFinish runs after onSuccess or onFailure. It
                                            // therefore turns only a status still at 0 into 1 and
                                            // keeps 2 and -1.
                                            if (((NeoKartkaApp) getApplication()).getItemContent() != -1 && ((NeoKartkaApp) getApplication()).getItemContent() != 2)
                                                ((NeoKartkaApp) getApplication()).setItemContent(1);
                                            super.onFinish();
                                        }
                                    });
                        }
                    super.onSuccess(response);
                }
                @Override
                public void onFailure(Throwable throwable, String response) {
                    DalmeviaLog.w(TAG, "FAILURE AsyncHttpClient: " + response);
                    ((NeoKartkaApp) getApplication()).setCategoryContent(-1);
                    super.onFailure(throwable, response);
                }

                @Override
                public void onFinish() {
                    // The same onFinish rule applies to the category status: only a value still at
                    // 0 becomes 1.
                    if (((NeoKartkaApp) getApplication()).getCategoryContent() != -1 && ((NeoKartkaApp) getApplication()).getCategoryContent() != 2)
                        ((NeoKartkaApp) getApplication()).setCategoryContent(1);
                    super.onFinish();
                }


            });
        }
    }

    /**
     * Category-only refresh without a receiver. It uses the same table replacement and status
     * codes as the full refresh, but makes no item requests.
     */
    private void getCategoryTask(final String getAdress)
    {
        final Bundle bundle = new Bundle();
        if (getAdress != null) {
            ((NeoKartkaApp) getApplication()).setCategoryContent(-2);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            String username = "API_USERNAME";
            String password = "API_PASSWORD";

            asyncHttpClient.setBasicAuth(username, password);

            asyncHttpClient.get(getAdress, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    DalmeviaLog.i(TAG, "START AsyncHttpClient: 1");
                    ((NeoKartkaApp) getApplication()).setCategoryContent(0);
                    super.onStart();
                }


                @Override
                public void onSuccess(JSONObject response) {
                    neoKartkaDatabaseAdapter.deleteAllCategory(getApplicationContext());
                    neoKartkaDatabaseAdapter.updateCategoryTableFromArray(parseCategory(response),
                            getApplicationContext());
                    ((NeoKartkaApp) getApplication()).setCategoryContent(2);
                    bundle.putString(JSON_BUNDLE_TEXT_EXTRA, response.toString());
                    super.onSuccess(response);
                }

                @Override
                public void onFailure(Throwable throwable, String response) {
                    DalmeviaLog.w(TAG, "FAILURE AsyncHttpClient: " + response);
                    ((NeoKartkaApp) getApplication()).setCategoryContent(-1);
                    bundle.putString(Intent.EXTRA_TEXT, response.toString());
                    super.onFailure(throwable, response);
                }

                @Override
                public void onFinish() {
                    DalmeviaLog.i(TAG, "FINISH AsyncHttpClient: 1");
                    if (((NeoKartkaApp) getApplication()).getCategoryContent() != -1 && ((NeoKartkaApp) getApplication()).getCategoryContent() != 2)
                        ((NeoKartkaApp) getApplication()).setCategoryContent(1);
                    super.onFinish();
                }


            });
        }
    }

    /**
     * Fetches one category's items and hands them to itemsManagment, each stamped with the given
     * symbol. The item status follows the -2, 0, then 2 or -1, then 1 pattern.
     */
    private void getItemTask(final String getAdress, final String symbol)
    {
        if (getAdress != null) {
            ((NeoKartkaApp) getApplication()).setItemContent(-2);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            String username = "API_USERNAME";
            String password = "API_PASSWORD";

            asyncHttpClient.setBasicAuth(username, password);

            asyncHttpClient.get(getAdress,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            DalmeviaLog.i(TAG, "START AsyncHttpClient");
                            ((NeoKartkaApp) getApplication()).setItemContent(0);
                            super.onStart();
                        }


                        @Override
                        public void onSuccess(JSONObject response) {
                            neoKartkaDatabaseAdapter.itemsManagment(getApplicationContext(), parseItem(response, symbol));
                            ((NeoKartkaApp) getApplication()).setItemContent(2);
                            super.onSuccess(response);
                        }


                        @Override
                        public void onFailure(Throwable throwable, String s) {
                            DalmeviaLog.i(TAG, "FAILURE AsyncHttpClient");
                            ((NeoKartkaApp) getApplication()).setItemContent(-1);
                            super.onFailure(throwable, s);
                        }

                        @Override
                        public void onFinish() {
                            DalmeviaLog.i(TAG, "FINISH AsyncHttpClient");
                            if (((NeoKartkaApp) getApplication()).getItemContent() != -1 && ((NeoKartkaApp) getApplication()).getItemContent() != 2)
                                ((NeoKartkaApp) getApplication()).setItemContent(1);
                            super.onFinish();
                        }
                    });
        }
    }

    /**
     * Fetches the payment repositories and stores them on the application object. The listener is
     * told under id 6 at start, on success and on failure, always with an empty bundle. The
     * payments status and list on the application object are what tell these reports apart.
     */
    private void getPaymentsTask(final String getAdress)
    {
        if (getAdress != null) {
            ((NeoKartkaApp) getApplication()).setPaymentsContent(-2);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

            String username = "API_USERNAME";
            String password = "API_PASSWORD";

            asyncHttpClient.setBasicAuth(username, password);

            asyncHttpClient.get(getAdress,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            DalmeviaLog.i(TAG, "START AsyncHttpClient");
                            ((NeoKartkaApp) getApplication()).setPaymentsContent(0);
                            if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                                ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(6L, Bundle.EMPTY);
                            super.onStart();
                        }


                        @Override
                        public void onSuccess(JSONObject response) {

                            ((NeoKartkaApp) getApplication()).setPaymentsContent(2);
                            // Each repository element becomes a new RepositoryPayment; the
                            // argument only supplies the class. The status and list are stored
                            // before the listener runs, so it sees them.
                            ArrayList<RepositoryPayment> paymentsArrayList = parseRepository(response, new RepositoryPayment());
                            ((NeoKartkaApp) getApplication()).setRepositoryPayments(paymentsArrayList);

                            if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                                ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(6L, Bundle.EMPTY);
                            super.onSuccess(response);
                        }


                        @Override
                        public void onFailure(Throwable throwable, String s) {
                            DalmeviaLog.i(TAG, "FAILURE AsyncHttpClient");
                            ((NeoKartkaApp) getApplication()).setPaymentsContent(-1);
                            if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                                ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(6L, Bundle.EMPTY);
                            super.onFailure(throwable, s);
                        }

                        @Override
                        public void onFinish() {
                            DalmeviaLog.i(TAG, "FINISH AsyncHttpClient");
                            super.onFinish();
                        }
                    });
        }
    }

    /**
     * Fetches contest data. The server's text, JSON on success or the failure body, goes to the
     * listener under id 9 as EXTRA_BUNDLE_COMUNICAT. This bundle carries no status key.
     */
    private void getContestTask(final String getAdress)
    {
        final Bundle bundle = new Bundle();
        if (getAdress != null) {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            String username = "API_USERNAME";
            String password = "API_PASSWORD";

            asyncHttpClient.setBasicAuth(username, password);

            asyncHttpClient.get(getAdress,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            DalmeviaLog.i(TAG, "START AsyncHttpClient Contest");
                            super.onStart();
                        }


                        @Override
                        public void onSuccess(JSONObject response) {
                            bundle.putString(EXTRA_BUNDLE_COMUNICAT, response.toString());
                            if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                                ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(9L, bundle);
                            super.onSuccess(response);
                        }


                        @Override
                        public void onFailure(Throwable throwable, String response) {
                            DalmeviaLog.i(TAG, "FAILURE AsyncHttpClient Contest");
                            bundle.putString(EXTRA_BUNDLE_COMUNICAT, response);
                            if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                                ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(9L, bundle);
                            super.onFailure(throwable, response);
                        }

                        @Override
                        public void onFinish() {
                            DalmeviaLog.i(TAG, "FINISH AsyncHttpClient Contest");
                            super.onFinish();
                        }
                    });

        }
    }

    /**
     * Fetches version info. Both success and failure bodies go through parseVersionRequest, so an
     * error response that is JSON with version_code also updates the version flag.
     */
    private void getVersionTask(final String getAdress)
    {
        final Bundle bundle = new Bundle();
        if (getAdress != null) {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            String username = "API_USERNAME";
            String password = "API_PASSWORD";

            asyncHttpClient.setBasicAuth(username, password);

            asyncHttpClient.get(getAdress,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            DalmeviaLog.i(TAG, "START AsyncHttpClient Version");
                            super.onStart();
                        }


                        @Override
                        public void onSuccess(JSONObject response) {

                            parseVersionRequest(response.toString());

                            super.onSuccess(response);
                        }


                        @Override
                        public void onFailure(Throwable throwable, String response) {
                            DalmeviaLog.i(TAG, "FAILURE AsyncHttpClient Version");
                            parseVersionRequest(response);
                            super.onFailure(throwable, response);
                        }

                        @Override
                        public void onFinish() {
                            DalmeviaLog.i(TAG, "FINISH AsyncHttpClient Version");
                            super.onFinish();
                        }
                    });
        }
    }

    /**
     * Posts an order as a form-encoded body and reports to the listener under id 3 twice: status 0
     * from onStart, then the outcome from onSuccess or onFailure. All reports share one bundle, so
     * the final one still holds any key written earlier.
     */
    private void postOrderTask(final String serverAddress, String params, final int historyId){

        final Bundle bundle = new Bundle();

        if (serverAddress != null) {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            String username = "API_USERNAME";
            String password = "API_PASSWORD";

            asyncHttpClient.setBasicAuth(username, password);

            try {
                // StringEntity built without a charset encodes the text as ISO-8859-1. If it
                // throws UnsupportedEncodingException, nothing is sent and nothing is reported.
                StringEntity entity = new StringEntity(params);

                asyncHttpClient.post(getApplicationContext(), serverAddress, entity, "application/x-www-form-urlencoded",
                                    new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        DalmeviaLog.i(TAG, "START AsyncHttpClient");
                        bundle.putInt(EXTRA_BUNDLE_STATUS, 0);
                        if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null) {
                            ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(3L, bundle);
                        }
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        DalmeviaLog.i(TAG, "FINISH AsyncHttpClient");
                        super.onFinish();
                    }

                    // Outcome rules: a non-empty "errors" array means status -1 with its first message. No
                    // errors with historyId ≤ 0 means status -1 with a fixed message. No errors
                    // with a positive id leaves the status 0 that onStart put into this same
                    // bundle.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                        DalmeviaLog.i(TAG, "SUCCES AsyncHttpClient Order");

                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            // For a body {"errors":["No stock"]} the listener gets -1 and "No
                            // stock". For {"errors":[]} with historyId 5 it gets the 0 left by
                            // onStart, and with historyId -1 it gets -1 and the fixed message.
                            if (jsonObject != null && jsonObject.has("errors") && jsonObject.getJSONArray("errors").length() > 0) {
                                JSONArray errorJSON = jsonObject.getJSONArray("errors");
                                String error = errorJSON.getString(0);
                                bundle.putInt(EXTRA_BUNDLE_STATUS, -1);
                                bundle.putString(EXTRA_BUNDLE_COMUNICAT, error);
                            } else {
                                if(historyId <= 0) {
                                    bundle.putInt(EXTRA_BUNDLE_STATUS, -1);
                                    bundle.putString(EXTRA_BUNDLE_COMUNICAT, "Blad history id.");
                                }
                            }


                            if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null) {
                                ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(3L, bundle);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not a JSON object is reported as -1, with the raw
                            // body as the message.
                            bundle.putInt(EXTRA_BUNDLE_STATUS, -1);
                            bundle.putString(EXTRA_BUNDLE_COMUNICAT, responseBody);
                            if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null) {
                                ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(3L, bundle);
                            }
                        }
                        super.onSuccess(statusCode, headers, responseBody);
                    }

                    @Override
                    public void onFailure(Throwable e, String responseBody) {
                        DalmeviaLog.w(TAG, "FAILURE AsyncHttpClient Order: " + e + ", content: " + responseBody);
                        // Failure reports -1 with whatever body text the client passed.
                        bundle.putString(EXTRA_BUNDLE_COMUNICAT, responseBody);
                        bundle.putInt(EXTRA_BUNDLE_STATUS, -1);
                        if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                            ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(3L, bundle);
                        super.onFailure(e, responseBody);
                    }
                });

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts form-encoded content and reports once to the listener under id 8. Success sends status
     * 2 with the raw response body under "bundleJsonObject"; failure sends -1 with the body under
     * "bundleComunicat". These literals equal EXTRA_BUNDLE_JSON_OBJECT and EXTRA_BUNDLE_COMUNICAT.
     */
    private void postContents(final String serverAddress, String params){

        final Bundle bundle = new Bundle();

        if (serverAddress != null) {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            String username = "API_USERNAME";
            String password = "API_PASSWORD";

            asyncHttpClient.setBasicAuth(username, password);

            try {
                StringEntity entity = new StringEntity(params);
                asyncHttpClient.post(getApplicationContext(), serverAddress, entity, "application/x-www-form-urlencoded",
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                DalmeviaLog.i(TAG, "START AsyncHttpClient Content");
                                super.onStart();
                            }

                            @Override
                            public void onFinish() {
                                DalmeviaLog.i(TAG, "FINISH AsyncHttpClient Content");
                                super.onFinish();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                                DalmeviaLog.i(TAG, "SUCCES AsyncHttpClient Contents");
                                bundle.putInt("bundleStatus", 2);
                                bundle.putString("bundleJsonObject", responseBody);
                                if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                                    ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(8L, bundle);
                                super.onSuccess(statusCode, headers, responseBody);
                            }

                            @Override
                            public void onFailure(Throwable e, String responseBody) {
                                DalmeviaLog.w(TAG, "FAILURE AsyncHttpClient Content: " + e + ", content: " + responseBody);
                                bundle.putString("bundleComunicat", responseBody);
                                bundle.putInt("bundleStatus", -1);
                                if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                                    ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(8L, bundle);
                                super.onFailure(e, responseBody);
                            }
                        });

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the status of stored orders and reports under id 7. Start and failure send an empty
     * bundle; success sends status 2 with the JSON text. The method reuses the payments status,
     * setting -2 before the request and 2 on success. Neither onStart nor onFailure changes that
     * status.
     */
    private void getOrdersStatusTask(final String getAdress)
    {
        final Bundle bundle = new Bundle();
        if (getAdress != null) {
            ((NeoKartkaApp) getApplication()).setPaymentsContent(-2);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

            String username = "API_USERNAME";
            String password = "API_PASSWORD";

            asyncHttpClient.setBasicAuth(username, password);

            asyncHttpClient.get(getAdress,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            DalmeviaLog.i(TAG, "START AsyncHttpClient Status");
                            if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                                ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(7L, Bundle.EMPTY);
                            super.onStart();
                        }


                        @Override
                        public void onSuccess(JSONObject response) {
                            DalmeviaLog.i(TAG, "SUCCES AsyncHttpClient Status");
                            ((NeoKartkaApp) getApplication()).setPaymentsContent(2);
                            bundle.putInt("bundleStatus", 2);
                            bundle.putString("bundleJsonObject", response.toString());
                            if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                                ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(7L, bundle);
                            super.onSuccess(response);
                        }


                        @Override
                        public void onFailure(Throwable throwable, String s) {
                            DalmeviaLog.i(TAG, "FAILURE AsyncHttpClient Status");
                            if (((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener() != null)
                                ((NeoKartkaApp) getApplication()).getOnServiceTaskStatusChangeListener().onTaskStatusChange(7L, Bundle.EMPTY);
                            super.onFailure(throwable, s);
                        }

                        @Override
                        public void onFinish() {
                            DalmeviaLog.i(TAG, "FINISH AsyncHttpClient Status");
                            super.onFinish();
                        }
                    });
        }
    }

    /**
     * Runs on the Timer's own thread, not the main thread. Each run reads all history elements and
     * starts at most one orders-status request.
     */
    private class StatusUpdateTask extends TimerTask
    {

        @Override
        public void run()
        {
            ArrayList<HistoryElement> list = neoKartkaDatabaseAdapter.findAllHistoryElements(getApplicationContext(), null, null);
            if(list!= null)
            {
                String orders = "";
                String hashes = "";
                // joined adds a comma only before the second and later entries, keeping both lists
                // aligned by position. For three elements whose orders are ("A1","h1"), none,
                // ("C3","h3"), orders becomes "A1,C3" and hashes "h1,h3".
                boolean joined = false;
                for (int i = 0; i < list.size(); ++i) {
                    OrderResponse orderResponse = list.get(i).getOrderResponse();
                    if(orderResponse!= null) {
                        if (joined) {
                            orders = orders + ",";
                            hashes = hashes + ",";
                        }
                        orders += orderResponse.getSymbol();
                        hashes += orderResponse.getHash();
                        joined = true;
                    }
                }
                // The request goes out whenever the history is not empty, even when no element had
                // an order; both query parameters are then empty. Only the order and hash
                // parameters vary; the address is fixed.
                if (list.size() > 0) {
                    final String adress =  "https://cards.example/do/api/status/read?order=" + orders + "&hash=" + hashes;
                    getOrdersStatusTask(adress);
                }
            }
        }

    }

    @Override
    public void onDestroy()
    {
        DalmeviaLog.i(TAG, "End service");
        // Cancelling the status timer here means no further timer runs start after the service
        // ends.
        disableStartStatusTimer();
        mServiceRunning = false;
        super.onDestroy();
    }

    /**
     * n starts at 1 so the loop body runs at least once. The loop stops when read returns 0 or -1,
     * and each chunk is at most 4096 chars, decoded from the stream as a whole.
     */
    protected String getASCIIContentFromEntity(HttpEntity entity)
            throws IllegalStateException, IOException {
        InputStream in = entity.getContent();
        // The reader has no explicit charset, so it decodes with the platform default, which is
        // UTF-8 on Android.
        InputStreamReader reader = new InputStreamReader(in);
        StringBuffer out = new StringBuffer();
        int n = 1;
        while (n > 0) {
            char[] b = new char[4096];
            n = reader.read(b);
            if (n > 0)
                out.append(b, 0, n);
        }
        return out.toString();
    }

    /**
     * Reflects only this process: the flag is true between onCreate and onDestroy.
     */
    public static boolean isServiceRunning() {
        return mServiceRunning;
    }

    /**
     * Builds one Category per element of the "categories" array, setting only the keys that are
     * present. A missing array, or any JSON error, is printed and stops parsing. The list read up
     * to that point is returned, so the result is never null but may be partial or empty. For
     * {"categories":[{"symbol":"x","count":3}]} the result is one Category with symbol "x", count
     * 3 and no name set.
     */
    private ArrayList<Category> parseCategory(JSONObject jsonObject) {
        ArrayList<Category> tempArray = new ArrayList<Category>();

        try {
            JSONArray jsonArray = jsonObject.getJSONArray("categories");
            for (int i = 0; i < jsonArray.length(); i++) {
                Category tempCategory = new Category();
                if (jsonArray.optJSONObject(i).has("symbol"))
                    tempCategory.setSymbol(jsonArray.getJSONObject(i).getString(
                            "symbol"));
                if (jsonArray.optJSONObject(i).has("name"))
                    tempCategory.setName(jsonArray.getJSONObject(i).getString(
                            "name"));
                if (jsonArray.optJSONObject(i).has("count"))
                    tempCategory.setCount(jsonArray.getJSONObject(i).getInt("count"));
                tempArray.add(tempCategory);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tempArray;
    }

    /**
     * Returns the "image" value of the last element in "images" that has one; for example,
     * [{"image":"a"},{"image":"b"}] gives "b". With no such element, or with unparsable text, it
     * returns the empty string.
     */
    private String parseImageKey(String response) {
        String imageKey = "";
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);

            JSONArray images = jsonObject.getJSONArray("images");

            for (int i = 0; i < images.length(); i++) {
                if (images.optJSONObject(i).has("image"))
                    imageKey = images.optJSONObject(i).getString("image");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return imageKey;
    }

    /**
     * Parses the "items" array the same way parseCategory parses categories. Every parsed item
     * gets categorySymbol, whatever keys its element had, so items are always filed under the
     * category that was requested. The price is kept as a string.
     */
    private ArrayList<Item> parseItem(JSONObject jsonObject, String categorySymbol) {
        ArrayList<Item> tempArray = new ArrayList<Item>();

        try {
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                Item tempItem = new Item();
                if (jsonArray.optJSONObject(i).has("symbol"))
                    tempItem.setSymbol(jsonArray.getJSONObject(i).getString(
                            "symbol"));
                if (jsonArray.optJSONObject(i).has("name"))
                    tempItem.setName(jsonArray.getJSONObject(i).getString(
                            "name"));
                if (jsonArray.optJSONObject(i).has("price"))
                    tempItem.setPrice(jsonArray.getJSONObject(i).getString(
                            "price"));
                if (jsonArray.optJSONObject(i).has("_mini"))
                    tempItem.setMiniUrl(jsonArray.getJSONObject(i).getString(
                            "_mini"));
                if (jsonArray.optJSONObject(i).has("_big"))
                    tempItem.setBigUrl(jsonArray.getJSONObject(i).getString(
                            "_big"));
                if (jsonArray.optJSONObject(i).has("contents"))
                    tempItem.setContents(jsonArray.getJSONObject(i).getString(
                            "contents"));
                tempItem.setCategorySymbol(categorySymbol);
                tempArray.add(tempItem);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tempArray;

    }
    /**
     * Generic over the repository subtype: the argument is only a prototype whose class is
     * instantiated once per element, so that class needs an accessible no-argument constructor. A
     * reflection or JSON error is printed, and the list parsed so far is returned.
     */
    private <T extends Repository> ArrayList<T> parseRepository(JSONObject jsonObject, T repository) {
        ArrayList<T> tempArray = new ArrayList<T>();

        try {

            JSONArray jsonArray = jsonObject.getJSONArray("repositories");

            for (int i = 0; i < jsonArray.length(); i++) {
                // A new entry of the given one's class for each element.
                T item = (T) repository.getClass().newInstance();
                if (jsonArray.optJSONObject(i).has("symbol"))
                    item.setSymbol(jsonArray.getJSONObject(i).getString(
                            "symbol"));
                if (jsonArray.optJSONObject(i).has("type"))
                    item.setType(jsonArray.getJSONObject(i).getString(
                            "type"));
                if (jsonArray.optJSONObject(i).has("value"))
                    item.setValue(jsonArray.getJSONObject(i).getString(
                            "value"));
                tempArray.add(item);
            }

        } catch (JSONException | ReflectiveOperationException e) {
            e.printStackTrace();
        }

        return tempArray;

    }

    /**
     * CR and LF are removed before parsing. If version_code is greater than the installed version,
     * the version-error flag is set, otherwise it is cleared; server 12 against app 10 sets it,
     * and 10 against 10 clears it. Without version_code the flag keeps its previous value.
     * update_url, when present, is stored on its own.
     */
    private void parseVersionRequest(String responseString) {

        responseString = responseString.replaceAll("[\n\r]", "");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(responseString);
            if (jsonObject != null)
            {
                if (jsonObject.has("version_code"))
                {
                    if (jsonObject.getInt("version_code") > Transformer.getInstance().getCuRrentApplicationVersion(getApplicationContext()))
                    {
                        ProfileHelper.getInstance(getApplicationContext()).setVersionError(true);
                    }
                    else
                    {
                        ProfileHelper.getInstance(getApplicationContext()).setVersionError(false);
                    }
                }

                if (jsonObject.has("update_url"))
                    ProfileHelper.getInstance(getApplicationContext()).setVersionUrl(jsonObject.getString("update_url"));

                DalmeviaLog.d(TAG, "versionError" + ProfileHelper.getInstance(getApplicationContext()).isVersionError());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("HomeTest", "sparsowalem");

    }

    /**
     * Reports to the receiver: 0 before the request, 1 on success with the JSON text under
     * JSON_BUNDLE_TEXT_EXTRA, and 2 on failure with the failure text under Intent.EXTRA_TEXT.
     * Unlike the other overload, it sets no basic auth. The category table and status are handled
     * as in that overload.
     */
    private void getCategoryTask(final ResultReceiver resultReceiver, final String getAdress)
    {
        final Bundle bundle = new Bundle();
        if (getAdress != null) {
            // Code 0 is sent synchronously inside startComand, before the request is queued. A
            // null address sends nothing to the receiver.
            resultReceiver.send(0, Bundle.EMPTY);
            ((NeoKartkaApp) getApplication()).setCategoryContent(-2);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.get(getAdress, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    DalmeviaLog.i(TAG, "START AsyncHttpClient: 1");
                    ((NeoKartkaApp) getApplication()).setCategoryContent(0);
                    super.onStart();
                }


                @Override
                public void onSuccess(JSONObject response) {
                    neoKartkaDatabaseAdapter.deleteAllCategory(getApplicationContext());
                    neoKartkaDatabaseAdapter.updateCategoryTableFromArray(parseCategory(response),
                            getApplicationContext());
                    ((NeoKartkaApp) getApplication()).setCategoryContent(2);
                    bundle.putString(JSON_BUNDLE_TEXT_EXTRA, response.toString());
                    resultReceiver.send(1, bundle);
                    super.onSuccess(response);
                }

                @Override
                public void onFailure(Throwable throwable, String response) {
                    DalmeviaLog.i(TAG, "FAILURE AsyncHttpClient: 1");
                    ((NeoKartkaApp) getApplication()).setCategoryContent(-1);
                    bundle.putString(Intent.EXTRA_TEXT, response.toString());
                    resultReceiver.send(2, bundle);
                    super.onFailure(throwable, response);
                }

                @Override
                public void onFinish() {
                    DalmeviaLog.i(TAG, "FINISH AsyncHttpClient: 1");
                    if (((NeoKartkaApp) getApplication()).getCategoryContent() != -1 && ((NeoKartkaApp) getApplication()).getCategoryContent() != 2)
                        ((NeoKartkaApp) getApplication()).setCategoryContent(1);
                    super.onFinish();
                }


            });
        }
    }
}
