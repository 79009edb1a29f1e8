/*
 * Authenticated background request that imports trackings through two processors and then
 * refreshes the local package records. After the import, packages not yet delivered are downloaded
 * again and stored, those whose last event code is terminal are marked delivered, and hidden
 * packages that have a usable status are shown again and flagged as new. The static isVisible
 * helper reads a package's hidden flag on its own.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2clone.serialization.SoapObject;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.renririo.cyvarix.data.CyvarixProvider;
import pl.renririo.cyvarix.modules.tracking.neostamp.NeoStampUtils;
import pl.renririo.cyvarix.modules.tracking.processors.NeoStampsTrackingProcessor;
import pl.renririo.cyvarix.modules.tracking.processors.NeolistTrackingProcessor;
import pl.renririo.cyvarix.modules.tracking.processors.TrackingProcessor;

public class GetTrackingsRequest extends AuthBackedSpringRequest<Void> {

    /**
     * Processors are created once in the constructor and invoked in loadDataFromNetwork.
     */
    private TrackingProcessor neoStampsProcessor;
    private TrackingProcessor neoListProcessor;
    private Context context;

    public GetTrackingsRequest(Context context) {
        super(Void.class, context);
        this.context = context;
        initProcessors();
    }

    private void initProcessors() {
        neoStampsProcessor = new NeoStampsTrackingProcessor();
        neoListProcessor = new NeolistTrackingProcessor();
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        ((NeoStampsTrackingProcessor) neoStampsProcessor).prepare(getToken(), getRestTemplate());

        try {
            // Stamps are imported only when the stamp sync setting is checked.
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt(NeoStampUtils.PREFS_SYNC_NEOSTAMPS,
                    NeoStampUtils.SYNC_STAMPS_NOT_SPECIFIED) == NeoStampUtils.SYNC_STAMPS) {
                neoStampsProcessor.invoke(context);
            }
            neoListProcessor.invoke(context);
        } catch (HttpClientErrorException e) {
            // A 401 response re-authorizes and repeats the whole request, returning that result;
            // any other client error is rethrown.
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                return authorizeAndRepeatRequest();
            } else {
                throw e;
            }
        }

        // The local update runs only after both processors finish without error.
        updateTrackingState();
        return null;
    }

    /**
     * The order matters: getFilteredList marks terminal packages delivered as a side effect, so
     * only the remaining ones are downloaded and considered for showing again.
     */
    private void updateTrackingState() {
        ArrayList<String> packagesToDownload = new ArrayList<>();
        packagesToDownload.addAll(getFilteredList());
        for (SoapObject rawPack : ServiceDownloadPackages.downloadPackages(cxt, packagesToDownload)) {
            ServiceDownloadPackages.updatePackagesInDb(cxt, rawPack);
        }

        // Hidden packages whose status is neither -1 nor -2 and that are not delivered are made
        // visible and flagged as new.
        List<String> fetchedStatusesNewItems = getFetchedStatusesNewItemsList();
        for (String id : fetchedStatusesNewItems) {
            showNewItem(id);
        }

        cxt.getContentResolver().update(Uri.parse(CyvarixProvider.CONTENT_URI + "/304"), null, null, null);

        // Notifying the list URI lets any registered cursor loader reload the list.
        cxt.getContentResolver().notifyChange(Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), null);
    }

    /**
     * Clears hidden and sets is_new so the list's new-package check shows its notice for this row.
     */
    private void showNewItem(String id) {
        ContentValues values = new ContentValues();
        values.put("hidden", 0);
        values.put("is_new", 1);

        cxt.getContentResolver().update(Uri.parse(CyvarixProvider.CONTENT_URI + "/301"), values, "_id=?",
                new String[]{id});
    }

    /**
     * Returns the ids in date_start DESC, _id ASC order; on SQLException the stack trace is
     * printed and the ids collected so far are returned.
     */
    private List<String> getFetchedStatusesNewItemsList() {
        List<String> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = cxt.getContentResolver().query(Uri.parse(CyvarixProvider.CONTENT_URI + "/501"), new String[]{
                            "_id",
                            "status",},
                    "status!=-1 AND status!=-2 AND delivered!=1  AND hidden=1", null, "date_start DESC, _id ASC");

            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return list;
    }

    /**
     * Splits the undelivered packages: those whose event code is in terminalEventCodes are marked
     * delivered, the rest are returned for download.
     */
    private List<String> getFilteredList() {
        List<String> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = cxt.getContentResolver().query(Uri.parse(CyvarixProvider.CONTENT_URI + "/501"), new String[]{
                            "_id",
                            "package_event.code",},
                    "delivered!=1", null,
                    "date_start DESC, _id ASC");

            while (cursor.moveToNext()) {

                if (!ServiceDownloadPackages.terminalEventCodes.contains(cursor.getString(cursor.getColumnIndex
                        ("code")))) {
                    list.add(cursor.getString(0));
                } else {
                    markAsDelivered(cursor.getString(0));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return list;
    }

    private void markAsDelivered(String id) {
        ContentValues values = new ContentValues();
        values.put("delivered", 1);

        cxt.getContentResolver().update(Uri.parse(CyvarixProvider.CONTENT_URI + "/301"), values, "_id=?",
                new String[]{id});
    }

    /**
     * Returns true only when a row with this id exists and its hidden value is 0; a missing row or
     * an SQLException gives false.
     */
    public static boolean isVisible(String id, Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(CyvarixProvider.CONTENT_URI + "/501"), new String[]{
                            "hidden"},
                    "_id=?", new String[]{id}, null);

            if (cursor.getCount() > 0) {
                boolean result = false;
                cursor.moveToFirst();

                if (cursor.getInt(cursor.getColumnIndex("hidden")) == 0) {
                    result = true;
                }
                return result;
            }
        } catch (SQLException e) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }
}
