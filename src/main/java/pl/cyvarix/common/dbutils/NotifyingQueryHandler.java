/*
 * Runs content-resolver operations asynchronously through AsyncQueryHandler. When an insert,
 * update or delete finishes, it sends a change notification for one fixed URI and then forwards
 * the result to an optional listener. Query completions are only forwarded and send no
 * notification. Either the URI or the listener may be null, and the matching step is then skipped.
 * SimpleQueryListener lets callers override just the callbacks they care about.
 */
package pl.cyvarix.common.dbutils;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Query handler that notifies {@code notificationUri} after every insert, update and delete
 * and forwards all completions to an optional {@link QueryListener}.
 */
public class NotifyingQueryHandler extends AsyncQueryHandler {
    Context cxt;
    QueryListener listener;
    Uri notificationUri;

    public NotifyingQueryHandler(Context cxt, Uri notificationUri, QueryListener listener) {
        // Operations run against this context's ContentResolver, and the context is kept so
        // notifications go through the same resolver.
        super(cxt.getContentResolver());
        this.cxt = cxt;
        this.notificationUri = notificationUri;
        this.listener = listener;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (listener != null) {
            listener.onQueryComplete(token, cookie, cursor);
        }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        if (notificationUri != null) {
            // A null observer argument means no observer is excluded, so every observer registered
            // for the URI is told about the change, including the caller's own.
            cxt.getContentResolver().notifyChange(notificationUri, null);
        }
        if (listener != null) {
            listener.onInsertComplete(token, cookie, uri);
        }
    }


    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        if (notificationUri != null) {
            cxt.getContentResolver().notifyChange(notificationUri, null);
        }
        if (listener != null) {
            listener.onUpdateComplete(token, cookie, result);
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        if (notificationUri != null) {
            cxt.getContentResolver().notifyChange(notificationUri, null);
        }
        if (listener != null) {
            listener.onDeleteComplete(token, cookie, result);
        }
    }

    /**
     * Empty callbacks, so a subclass overrides only the completions it needs.
     */
    public static class SimpleQueryListener implements QueryListener {

        @Override
        public void onInsertComplete(int token, Object cookie, Uri uri) {

        }

        @Override
        public void onUpdateComplete(int token, Object cookie, int result) {

        }

        @Override
        public void onDeleteComplete(int token, Object cookie, int result) {

        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {

        }
    }

    /**
     * The token and cookie are the values given when the operation was started. A listener can use
     * them to match a completion to its request.
     */
    public interface QueryListener {

        void onInsertComplete(int token, Object cookie, Uri uri);

        void onUpdateComplete(int token, Object cookie, int result);

        void onDeleteComplete(int token, Object cookie, int result);

        void onQueryComplete(int token, Object cookie, Cursor cursor);

    }
}
