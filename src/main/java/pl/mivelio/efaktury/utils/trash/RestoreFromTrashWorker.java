/*
 * Restores a trashed message. execute shows the progress dialog and sends a restore request. A
 * null or empty reply shows a toast naming the folder the message returns to, then clears the
 * trash flag locally, notifies observers and closes the activity. Any other reply shows the
 * generic error and fires a follow-up message request with no listener, so its result is not
 * handled here. The folder name given to the constructor is an API name, matched against the
 * drawer's folder types.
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
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment;
import pl.mivelio.efaktury.rest.requests.GetMessageRequest;
import pl.mivelio.efaktury.rest.requests.RestoreFromTrashRequest;

public class RestoreFromTrashWorker extends TrashWorker {
    private String folderName;
    private String folderSubName;

    public RestoreFromTrashWorker(Context context, SpiceManager manager, String id, String folderName) {
        super(context, manager, id);
        this.folderName = folderName;
        progressText = context.getString(R.string.message_restore_from_trash_progress);
    }

    @Override
    public void execute() {
        super.execute();

        RestoreFromTrashRequest request = new RestoreFromTrashRequest(context, id);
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
        if(response == null || response.isEmpty()) {
            // matchFolderToName never returns null, so this toast always appears; the folder name
            // is empty when no type matches.
            showToastWithParameter(R.string.message_restored_from_trash, matchFolderToName(folderName));
            onPostExecute();
        } else {
            showGenericError();
            onErrorAskForDetails();
        }
    }

    /**
     * Scans every folder type and keeps the label of the last one whose API name equals the given
     * name and that has no sub type. A null name or no match yields an empty string.
     */
    private String matchFolderToName(String typeSystemName) {
        String result = "";
        if (typeSystemName == null) {
            return result;
        }
        for (MailboxFoldersDrawerFragment.MailboxFolder.FolderType folderType : MailboxFoldersDrawerFragment.MailboxFolder.FolderType.values()) {
            if (folderType.apiName() != null && folderType.apiName().equals(typeSystemName) && !folderType.hasSubType()) {
                result = context.getString(folderType.stringResId());
            }
        }
        return result;
    }

    private void onErrorAskForDetails() {
        GetMessageRequest request = new GetMessageRequest(context, id, true);
        // A null listener means the outcome is neither awaited nor reported.
        manager.execute(request, null);

    }

    @Override
    protected void onPostExecute() {
        ContentValues contentValues = new ContentValues();


        Log.d("RESTORE", "worker");
        contentValues.put("trash", 0);
        context.getContentResolver().update(
                MailboxProvider.URI.UPDATE_MESSAGE,
                contentValues,
                "remote_id=?",
                new String[]{id});

        context.getContentResolver().notifyChange(MailboxProvider.URI.QUERY_MESSAGES, null);
        closeContextOnSuccess();

    }

}
