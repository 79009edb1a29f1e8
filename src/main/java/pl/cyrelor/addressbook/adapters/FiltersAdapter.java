/*
 * Shows group names as checkable rows whose checked state comes from a map of group name to
 * Boolean. The map passed in is kept by reference, so setFilter changes reach whoever holds it.
 * That link ends when cleanFilters drops the map or setFilter creates a new one. setCursor loads
 * the rows from a cursor into GroupDetails objects.
 */
package pl.cyrelor.addressbook.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.HashMap;

import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;

public class FiltersAdapter extends BaseAdapter {

    private ArrayList<GroupDetails> groups;
    /**
     * Keyed by group name, so groups with equal names share one checked state. Null means nothing
     * is checked.
     */
    private HashMap<String, Boolean> filters;
    private LayoutInflater inflater;

    public FiltersAdapter(Context context, HashMap<String, Boolean> filters) {
        groups = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filters = filters;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public GroupDetails getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterHolder holder;
        if (convertView == null) {
            // Rows are inflated without a parent. Recycled views reuse the FilterHolder stored in
            // their tag.
            convertView = inflater.inflate(R.layout.filter_checkbox_layout, null);
            holder = new FilterHolder();
            holder.filterName = (CheckedTextView) convertView.findViewById(R.id.filter);
            convertView.setTag(holder);
        } else {
            holder = (FilterHolder) convertView.getTag();
        }

        String groupName = getItem(position).name;
        holder.filterName.setText(groupName);
        // Groups that are missing from the map are shown unchecked.
        if (filters != null && filters.containsKey(groupName)) {
            holder.filterName.setChecked(filters.get(groupName));
        } else {
            holder.filterName.setChecked(false);
        }
        return convertView;
    }

    public void setCursor(Cursor cursor) {
        groups = new ArrayList<>();
        // Reads from the cursor's current position onward and does not close the cursor. A cursor
        // already at its end yields an empty list.
        while (cursor.moveToNext()) {
            GroupDetails groupDetails = new GroupDetails();
            groupDetails.id = cursor.getString(cursor.getColumnIndex("id"));
            groupDetails.name = cursor.getString(cursor.getColumnIndex("name"));
            groupDetails.dateCreated = cursor.getString(cursor.getColumnIndex("date_created"));
            groups.add(groupDetails);
        }
        notifyDataSetChanged();
    }

    public void setFilter(int position) {
        if (filters == null) {
            filters = new HashMap<>();
        }
        // Flips an existing entry or adds a new one as true: absent becomes true, true becomes
        // false, and false becomes true.
        if (isGroupInFilters(getItem(position).name)) {
            filters.put(getItem(position).name, !filters.get(getItem(position).name));
        } else {
            filters.put(getItem(position).name, true);
        }
        notifyDataSetChanged();
    }

    public void cleanFilters() {
        // After this, getFilters returns null, and the next setFilter starts a fresh map that is
        // not the one given to the constructor.
        filters = null;
        notifyDataSetChanged();
    }

    public HashMap<String, Boolean> getFilters() {
        return filters;
    }

    private boolean isGroupInFilters(String groupName) {
        return (filters != null && filters.containsKey(groupName));
    }

    private class FilterHolder {
        CheckedTextView filterName;
    }
}
