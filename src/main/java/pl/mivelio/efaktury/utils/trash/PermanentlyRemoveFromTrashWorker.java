/*
 * Deletes one message permanently. execute shows the progress dialog and sends a removal request.
 * A null or empty reply leads onPostExecute to delete the local message row, notify message
 * observers and close the host activity. A failed request or any non-empty reply leaves the local
 * data as it is and only shows a toast.
 */
package pl.mivelio.efaktury.utils.trash;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.requests.PermanentlyRemoveFromTrashRequest;

public class PermanentlyRemoveFromTrashWorker extends TrashWorker {

    public PermanentlyRemoveFromTrashWorker(Context context, SpiceManager manager, String id) {
        super(context, manager, id);
        progressText = context.getString(R.string.message_permanently_remove_progress);
    }

    @Override
    public void execute() {
        super.execute();
        PermanentlyRemoveFromTrashRequest request = new PermanentlyRemoveFromTrashRequest(context, id);
        manager.execute(request, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {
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
        // There is no special error code here, unlike the move-to-trash worker; any text in the
        // reply is treated as the generic error.
        if(response == null || response.isEmpty()) {
            showToast(context.getString(R.string.message_removed_permanently_from_trash));
            onPostExecute();
        } else {
            showGenericError();
        }
    }

    @Override
    protected void onPostExecute() {
        // Removes rows matching the remote id, with the column qualified by the messages table
        // name. Closing comes last because it clears the context.
        context.getContentResolver().delete(MailboxProvider.URI.DELETE_MESSAGE,
                "messages.remote_id=?",
                new String[]{id});
        context.getContentResolver().notifyChange(MailboxProvider.URI.QUERY_MESSAGES, null);
        closeContextOnSuccess();

    }
}
