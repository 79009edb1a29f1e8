/*
 * Text view that acts as a spinner for a MultiSpinnerAdapter: a click opens a modal popup list,
 * anchored to the view, showing the adapter's rows. setAdapter must be called before use, since it
 * builds the popup, the click handler and the data observer. The shown text is the adapter's
 * master text, refreshed on each data change, with the empty text as the hint. Detaching the view
 * dismisses the popup.
 */
package pl.cyrelor.addressbook.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

/**
 * A spinner-like text view that shows the items of a
 * {@link MultiSpinnerAdapter} in a popup list when clicked.
 */
public class MultiSpinner extends TextView {

    ListPopupWindow choiceList;
    MultiSpinnerAdapter adapter;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs on every setAdapter call, each time registering a fresh observer and building a fresh
     * popup.
     */
    private void init(){
        MultiSpinnerDataObserver dataObserver = new MultiSpinnerDataObserver();
        adapter.registerDataSetObserver(dataObserver);

        choiceList = new ListPopupWindow(getContext());
        choiceList.setAnchorView(this);
        choiceList.setModal(true);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
        setText(adapter.getMasterText());
        setEllipsize(TextUtils.TruncateAt.END);
        setHint(adapter.getEmptyText());

        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Closes the popup so it does not stay open after the view leaves the window.
                choiceList.dismiss();
            }
        });
    }

    private void showList(){
        choiceList.setAdapter(adapter);
        choiceList.show();
    }

    public void setAdapter(MultiSpinnerAdapter adapter) {
        this.adapter = adapter;
        init();
    }

    private class MultiSpinnerDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Keeps the shown text in step with the adapter whenever the adapter reports a change.
            MultiSpinner.this.setText(adapter.getMasterText());
        }
    }

    public interface MultiSpinnerAdapter extends ListAdapter {

        String getMasterText();

        String getEmptyText();

    }

}
