/*
 * Moves one message, identified by its remote id, to the trash. execute shows a progress dialog
 * and sends a trash request through the SpiceManager; the listener hides the dialog and hands the
 * reply to processResponse. A null or empty reply counts as success: onPostExecute then marks the
 * local row as trashed, notifies message observers and closes the host activity. Any other reply
 * only shows an error toast.
 */
package pl.mivelio.efaktury.utils.trash;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.requests.MoveToTrashRequest;

public class MoveToTrashWorker extends TrashWorker {

    public MoveToTrashWorker(Context context, SpiceManager manager, String id) {
        super(context, manager, id);
        progressText = context.getString(R.string.message_move_to_trash_progress);
    }

    @Override
    public void execute(){
        // Must run first, because it creates the progress dialog that both callbacks below
        // dismiss.
        super.execute();
        MoveToTrashRequest request = new MoveToTrashRequest(context, id);

        manager.execute(request, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                showToast(context.getString(R.string.load_error));
            }

            @Override
            public void onRequestSuccess(String s) {
                hideProgress();
                processResponse(s);
            }
        });
    }

    @Override
    protected void processResponse(String response) {
        // An empty body means success; the one named error code gets its own message, and any
        // other text gets the generic error.
        if(response == null || response.isEmpty()) {
            showToast(context.getString(R.string.message_moved_to_trash));
            onPostExecute();
        } else {
            if(response.equals("DELETE_MESSAGE_PRECONDITION_NOT_MET")) {
                showToast(context.getString(R.string.message_cannot_be_moved_to_trash_error));
            } else {
                showGenericError();
            }
        }
    }

    @Override
    protected void onPostExecute() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("trash", 1);


        Log.d("UPDATE_TO_TRASH", "trash");
        // Sets trash to 1 on rows whose remote_id equals this message id. The notify and close
        // steps come after this, because closing clears the context these calls use.
        context.getContentResolver().update(
                MailboxProvider.URI.UPDATE_MESSAGE,
                contentValues,
                "remote_id=?",
                new String[]{id});

        context.getContentResolver().notifyChange(MailboxProvider.URI.QUERY_MESSAGES, null);
        closeContextOnSuccess();

    }


}
