package pl.renririo.cyvarix.modules.offices;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipInputStream;

import pl.renririo.cyvarix.modules.copyutils.DbCopier;
import pl.renririo.cyvarix.modules.mailboxes.MailboxWebCopier;
import pl.renririo.cyvarix.modules.mailboxes.MailboxesDbHelper;

/**
 * Downloads a zipped map database and puts it in place of the current one (offices for
 * pocztapp.db, mailboxes for skrzynki.db), stamped with the new timestamp as its version. The
 * zip is first saved whole in the cache, so a cancelled or broken download leaves the current
 * database as it is.
 */
public class DownloadDbTask extends AsyncTask<Void, Float, Boolean> {
    private static final String TAG = "DownloadDbTask";

    /**
     * Receives the download's progress and outcome; the update banner calls startDownloading and
     * cancelDownloading.
     */
    public interface DownloadAware {
        void startDownloading(String url, int timestamp);

        void cancelDownloading();

        /** Percent done, or a negative value when the size is unknown. */
        void onLoadProgress(float progress);

        void onLoadSuccess();

        void onLoadError();

        void onLoadCancelled();
    }

    private final Context context;
    private final DownloadAware listener;
    private final String url;
    private final int timestamp;
    private final String dbFile;

    public DownloadDbTask(Activity activity, DownloadAware listener, String url, int timestamp, String dbFile) {
        this.context = activity.getApplicationContext();
        this.listener = listener;
        this.url = url;
        this.timestamp = timestamp;
        this.dbFile = dbFile;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File zip = new File(context.getCacheDir(), dbFile + ".zip");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            int length = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    publishProgress(length > 0 ? 100f * done / length : -1f);
                }
            } finally {
                connection.disconnect();
            }
            if (isCancelled()) {
                return false;
            }

            // The helpers keep the old file open, so their handles are closed before it is
            // overwritten; the next query opens the new one.
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
            DbCopier copier;
            if (MailboxesDbHelper.DATABASE_NAME.equals(dbFile)) {
                MailboxesDbHelper.getInstance(context).close();
                copier = new MailboxWebCopier(context, zis, timestamp);
            } else {
                OfficesDbHelper.getInstance(context).close();
                copier = new OfficeWebCopier(context, zis, timestamp);
            }
            copier.copyFiles();
            SQLiteDatabase db = copier.findDb(false);
            if (db == null) {
                return false;
            }
            db.close();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "database download failed", e);
            return false;
        } finally {
            zip.delete();
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        listener.onLoadProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onLoadSuccess();
        } else {
            listener.onLoadError();
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        listener.onLoadCancelled();
    }
}
