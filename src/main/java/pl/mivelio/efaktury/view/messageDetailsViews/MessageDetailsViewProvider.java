package pl.mivelio.efaktury.view.messageDetailsViews;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/**
 * Subclasses build their view in createView and fill it in initView, in that order.
 */
public abstract class MessageDetailsViewProvider {

    final Context cxt;
    final View contentView;

    public MessageDetailsViewProvider(Context cxt, ViewGroup container) {
        this.cxt = cxt;
        // cxt is assigned first because createView implementations call getContext(). createView
        // runs before the subclass constructor body, so it must not rely on subclass state.
        this.contentView = createView(cxt, container);
    }

    //inflates initial view. This is first step.
    protected abstract View createView(Context cxt, ViewGroup container);
    //binds data from cursor. This is second step.
    public abstract void initView(Cursor messageDetailsCursor);
    public View getContentView(){
        return contentView;
    }
    public Context getContext(){
        return cxt;
    }
}
