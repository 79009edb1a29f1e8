package pl.renririo.cyvarix.modules.offices.rest;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.renririo.cyvarix.modules.offices.OfficesProvider;
import pl.renririo.cyvarix.modules.offices.rest.models.RatingResponseData;

/**
 * Marks the user's rating as sent once the server confirmed it: a confirmed delete removes the
 * row, an add or change sets sent_status to 0. Only the row still holding the confirmed action
 * is touched, so a newer change waits for its own reply. A failed send leaves the row, and the
 * offices map sends it again on its next start.
 */
public class RatingResponseListener implements RequestListener<RatingResponseData> {
    private static final String TAG = "RatingResponseListener";

    private final Context context;

    public RatingResponseListener(Activity activity) {
        context = activity.getApplicationContext();
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        Log.w(TAG, "rating not sent", spiceException);
    }

    @Override
    public void onRequestSuccess(RatingResponseData response) {
        if (response == null || response.getBody() == null) {
            return;
        }
        int action = response.getBody().getAction();
        String[] args = {String.valueOf(response.getOfficeId()), String.valueOf(action)};
        if (action == 3) {
            context.getContentResolver().delete(Uri.parse(OfficesProvider.CONTENT_URI + "/110"),
                    "office_id=? AND sent_status=?", args);
        } else {
            ContentValues values = new ContentValues();
            values.put("sent_status", 0);
            context.getContentResolver().update(Uri.parse(OfficesProvider.CONTENT_URI + "/109"), values,
                    "office_id=? AND sent_status=?", args);
        }
        context.getContentResolver().notifyChange(Uri.parse(OfficesProvider.CONTENT_URI + "/111"), null);
    }
}
