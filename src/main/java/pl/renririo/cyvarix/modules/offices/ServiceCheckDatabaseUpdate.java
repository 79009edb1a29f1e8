package pl.renririo.cyvarix.modules.offices;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.renririo.cyvarix.modules.mailboxes.MailboxesDbHelper;
import pl.renririo.cyvarix.utils.Utils;

/**
 * Asks the server for the newest map database of the type in the int extra database_type (173
 * offices, 324 mailboxes). When it is newer than the local one (its version is the timestamp),
 * broadcasts action_new_db_available locally with the zip's address (extra_uri_pocztapp_db) and
 * the timestamp (extra_timestamp_db), which the map screens turn into the download banner.
 */
public class ServiceCheckDatabaseUpdate extends IntentService {
    private static final String TAG = "ServiceCheckDbUpdate";
    public static final int TYPE_OFFICES = 173, TYPE_MAILBOXES = 324;
    public static final String VERSION_URL = "https://mobile.parcel-app.example/docs/db/%d.json";

    public ServiceCheckDatabaseUpdate() {
        super("ServiceCheckDatabaseUpdate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type = intent.getIntExtra("database_type", TYPE_OFFICES);
        if (type != TYPE_OFFICES && type != TYPE_MAILBOXES) {
            return;
        }
        int localVersion;
        try {
            localVersion = (type == TYPE_MAILBOXES ? MailboxesDbHelper.getInstance(this).getReadableDatabase()
                    : OfficesDbHelper.getInstance(getApplicationContext()).getReadableDatabase()).getVersion();
        } catch (SQLiteException e) {
            localVersion = 0;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(String.format(VERSION_URL, type)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            JSONObject json = new JSONObject(Utils.getStringFromInputStream(connection.getInputStream()));
            int timestamp = json.getInt("timestamp");
            if (timestamp > localVersion) {
                Intent newDb = new Intent("action_new_db_available");
                newDb.putExtra("extra_uri_pocztapp_db", json.getString("url"));
                newDb.putExtra("extra_timestamp_db", timestamp);
                LocalBroadcastManager.getInstance(this).sendBroadcast(newDb);
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "database update check failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
