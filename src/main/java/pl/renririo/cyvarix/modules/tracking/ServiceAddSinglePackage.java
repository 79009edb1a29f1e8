package pl.renririo.cyvarix.modules.tracking;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import pl.cyvarix.common.tracking_utils.TrackingGlobals;

/**
 * A service used to add single package to database.
 * Inserts the package, sets the data change flag, notifies observers of the package list
 * and starts the package download service.
 */
public class ServiceAddSinglePackage extends IntentService {

    public ServiceAddSinglePackage() {
        super(ServiceAddSinglePackage.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent i) {
        // has_seen defaults to 1 when the intent does not carry it.
        insertPackage(i.getStringExtra("_id"), i.getStringExtra("name"), i.getIntExtra("has_seen", 1));
    }

    /**
     * The order is: insert the row, run the /304 update, notify the list URI, then start the
     * download service, so the service runs after the row exists.
     */
    private void insertPackage(String pid, String name, int hasSeen) {
        long created = System.currentTimeMillis();

        ContentValues c = new ContentValues();

        c.put("_id", pid);
        c.put("hidden", 0);
        c.put("created", created);
        c.put("has_seen", hasSeen);
        c.put("is_manually_added", 1);

        // An empty or null name is not written, so the name column keeps its default.
        if (name != null && !name.isEmpty())
            c.put("name", name);
        getContentResolver().insert(Uri.parse(TrackingGlobals.CONTENT_URI + "/201"), c);

        getContentResolver().update(Uri.parse(TrackingGlobals.CONTENT_URI + "/304"), null, null, null);

        getContentResolver().notifyChange(Uri.parse(TrackingGlobals.CONTENT_URI + "/101"), null);

        startService(new Intent(ServiceAddSinglePackage.this, ServiceDownloadPackages.class));
    }
}
