/*
 * Stand-in for the HListView library (it.sephiroth.android.library.widget), which no registry
 * serves: a small horizontal list. It lays out every adapter view in a row inside a
 * HorizontalScrollView (no view recycling, so it suits short lists), followed by the footer
 * views, and rebuilds the row when the adapter's data changes. Inflatable from XML.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AdapterView<ListAdapter> {

    private final LinearLayout row;
    private final List<View> footerViews = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    private final List<Integer> itemViewTypes = new ArrayList<>();
    private ListAdapter adapter;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        itemViews.clear();
        itemViewTypes.clear();
        fillRow();
    }

    /** Adds a view shown after the last item; it is not an adapter position. */
    public void addFooterView(View view) {
        footerViews.add(view);
        fillRow();
    }

    private void fillRow() {
        List<View> oldViews = new ArrayList<>(itemViews);
        List<Integer> oldTypes = new ArrayList<>(itemViewTypes);
        row.removeAllViews();
        itemViews.clear();
        itemViewTypes.clear();

        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            boolean reusable = i < oldViews.size() && type != Adapter.IGNORE_ITEM_VIEW_TYPE
                    && oldTypes.get(i) == type;
            View view = adapter.getView(i, reusable ? oldViews.get(i) : null, row);
            if (adapter.isEnabled(i)) {
                final int position = i;
                view.setOnClickListener(v -> performItemClick(v, position, adapter.getItemId(position)));
            } else {
                view.setOnClickListener(null);
                view.setClickable(false);
            }
            row.addView(view);
            itemViews.add(view);
            itemViewTypes.add(type);
        }
        for (View footer : footerViews) {
            if (footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            row.addView(footer);
        }
    }
}
