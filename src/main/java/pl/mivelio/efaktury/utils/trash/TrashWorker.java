/*
 * Shared base for the trash actions. Subclasses set progressText in their constructors, and
 * execute shows a progress dialog with that text. Subclasses then send their request, dismiss the
 * dialog in the callbacks, interpret the reply in processResponse and apply local changes in
 * onPostExecute.
 */
package pl.mivelio.efaktury.utils.trash;

import android.content.Context;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;

import pl.cyvarix.common.views.ProgressDialog;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.MessageDetailsActivity;
import pl.mivelio.efaktury.activities.MessagesActivity;

public abstract class TrashWorker {
    protected Context context;
    protected SpiceManager manager;
    protected String id;
    ProgressDialog progress;
    protected String progressText;



    public TrashWorker(Context context, SpiceManager manager, String messageId) {
        this.context = context;
        this.manager = manager;
        this.id = messageId;
    }

    protected abstract void processResponse(String response);


    protected abstract void onPostExecute();


    protected void showProgress(String textResource) {
        progress = new ProgressDialog(context);
        progress.setText(textResource);
        progress.show();

    }

    /**
     * Requires a prior showProgress, since it dereferences the dialog created there.
     */
    protected void hideProgress() {
        progress.dismiss();
        progress = null;
    }

    protected void showGenericError() {
        showToast(context.getString(R.string.request_error));
    }

    /**
     * A null parameter means no toast at all. Otherwise the resource string is a format pattern
     * that takes the parameter as its single argument.
     */
    protected void showToastWithParameter(int messageResId, String parameter) {
        if(parameter!=null){
            showToast(String.format(context.getString(messageResId), parameter));
        }

    }

    /**
     * Ends the host screen after success and then drops the context, so the worker is single-use
     * from then on. Any host other than the two message activities raises IllegalStateException,
     * with the context already cleared.
     */
    protected void closeContextOnSuccess(){
        if(context instanceof MessageDetailsActivity)
        {

            ((MessageDetailsActivity) context).finish();
            clearContext();
        } else if(context instanceof MessagesActivity){
            ((MessagesActivity) context).closeAfterTrashAction();
            clearContext();

        } else {
            clearContext();
            throw new IllegalStateException("Cannot be used in wider scope than defined activities");

        }
    }

    protected void showToast(String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

    }

    public void execute() {
        showProgress(progressText);

    }
    protected void clearContext(){
            context = null;
    }
}
