/*
 * Builds a list adapter over groups read from a database cursor, showing each as a row with a name
 * and an edit button. setGroups copies the cursor rows into GroupDetails objects and refreshes the
 * list, and getView binds each name and its activated state. Selection is kept apart from the list
 * in selectedIds, keyed by row position, and toggleSelection, cleanSelection and getSelectedItems
 * read and change it. The edit button passes the row's id and name to the listener from
 * setEditListener, so that listener must be set before any edit button is tapped.
 */
package pl.cyrelor.addressbook.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.database.AddressDbHelper;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;

public class GroupsAdapter extends BaseAdapter {

	private ArrayList<GroupDetails> groups;
	/**
	 * Only the presence of a key is checked by the methods shown; the stored id is never read
	 * back.
	 */
	private SparseArray<String> selectedIds = new SparseArray<String>(); // <pos, id>

	private EditItemListener listener;
	private LayoutInflater inflater;

	public GroupsAdapter(Context cxt) {
		this.groups = new ArrayList<GroupDetails>();
		inflater = LayoutInflater.from(cxt);
	}

	/**
	 * Reads from the cursor's current position onward, so a cursor that has already been moved
	 * loses its earlier rows. The cursor is not closed here, and selectedIds is left as it is, so
	 * existing selections stay tied to positions in the new list.
	 */
	public void setGroups(Cursor groupCursor) {
		this.groups = new ArrayList<GroupDetails>();
		while (groupCursor.moveToNext()) {
			GroupDetails g = new GroupDetails();
			g.id = groupCursor.getString(groupCursor.getColumnIndex(AddressDbHelper.COL_GROUP_ID));
			g.name = groupCursor.getString(groupCursor.getColumnIndex(AddressDbHelper.COL_GROUP_NAME));
			g.dateCreated = groupCursor.getString(groupCursor.getColumnIndex(AddressDbHelper.COL_GROUP_CREATED));
			this.groups.add(g);
		}
		notifyDataSetChanged();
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
		// The position doubles as the id, so ids change when the list is replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_row_layout, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.group_name);
			holder.editBtn = convertView.findViewById(R.id.edit_btn);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.name.setText(getItem(position).name);
		// A new listener is set on every bind so a recycled row reports the position it now shows,
		// not the one it was inflated for.
		holder.editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.editItem(getItem(position).id, getItem(position).name);
			}
		});

		// Both branches set the state because a recycled view keeps the activated value of its
		// previous row.
		if (selectedIds.get(position, null) != null) {
			convertView.setActivated(true);
		} else {
			convertView.setActivated(false);
		}

		return convertView;
	}

	public static interface EditItemListener {
		public void editItem(String id, String name);
	}

	private static class Holder {
		View editBtn;
		TextView name;
	}

	/**
	 * Adds the position if it is absent and removes it if it is present, so toggling row 3 twice
	 * leaves it unselected.
	 */
	public void toggleSelection(int position, String id) {
		if (selectedIds.get(position, null) == null) {
			selectedIds.put(position, id);
		} else {
			selectedIds.delete(position);
		}
		notifyDataSetChanged();
	}

	public void cleanSelection() {
		selectedIds.clear();
		notifyDataSetChanged();
	}

	/**
	 * Walks positions in list order, so results come out in display order whatever order rows were
	 * selected in, and selected positions past the list's end are skipped.
	 */
	public ArrayList<GroupDetails> getSelectedItems() {
		ArrayList<GroupDetails> results = new ArrayList<GroupDetails>();
		for (int i = 0; i < groups.size(); i++)
			if (selectedIds.get(i, null) != null)
				results.add(groups.get(i));
		return results;
	}

	public void setEditListener(EditItemListener listener) {
		this.listener = listener;
	}

}
