/*
 * Adapts a list of groups for a multi-select spinner, with one extra add-group row after all the
 * groups. getCount and getItemViewType reserve the last position for that row, and getView returns
 * one cached header view for it, so getItem is reached only for group positions. Tapping a group
 * row flips the selected flag on the shared GroupDetails object and refreshes the list.
 * getMasterText joins the selected names into the spinner's summary. Clicking the add-group row
 * casts the context to FragmentActivity, so the adapter must be built with such an activity.
 */
package pl.cyrelor.addressbook.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.fragments.GroupOperationsDialogFragment;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;
import pl.cyrelor.addressbook.views.MultiSpinner;

public class GroupsSpinnerAdapter extends BaseAdapter implements MultiSpinner.MultiSpinnerAdapter {

	private final static int VIEW_TYPE_NEW_GROUP = 0;
	private final static int VIEW_TYPE_NORMAL = 1;

	private ArrayList<GroupDetails> groups;

	private LayoutInflater inflater;
	private Context cxt;

	private View headerView;

	public GroupsSpinnerAdapter(Context cxt) {
		this.cxt = cxt;
		// Stays null until setGroups is called; getCount then reports only the add-group row.
		this.groups = null;
		this.inflater = LayoutInflater.from(cxt);
	}

	public void setGroups(ArrayList<GroupDetails> groups) {
		// The list is kept by reference, so selection changes land in the caller's objects and
		// getGroups returns this same list.
		this.groups = groups;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (groups != null)
			return groups.size() + 1; // +1 for the add-group row
		else
			return 1; // only the add-group row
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		// This check runs before any getItem call, since the last position has no entry in groups.
		if (getItemViewType(position) == VIEW_TYPE_NEW_GROUP) { // a header

			// Returns the same header instance each time and ignores convertView for this row.
			return getHeaderView();

		} else { // normal row

			GroupHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_groups_spinner, null);
				holder = new GroupHolder();
				holder.name = (CheckedTextView) convertView.findViewById(R.id.group_name);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			// The check mark is read from the model, not the view, so recycled rows show their own
			// state.
			holder.name.setChecked(getItem(position).selected);
			holder.name.setText(getItem(position).name);
			holder.name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getItem(position).selected = !getItem(position).selected;
					notifyDataSetChanged();
				}
			});

		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// With three groups getCount is 4 and position 3 is the add-group row; with no list,
		// position 0 is.
		if (position == getCount() - 1) // last view
			return VIEW_TYPE_NEW_GROUP;
		else
			return VIEW_TYPE_NORMAL;
	}

	private View getHeaderView() {
		if (headerView == null) {
			headerView = inflater.inflate(R.layout.row_groups_header_spinner, null);
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// 2 opens the dialog for adding a new group
					GroupOperationsDialogFragment.newInstance(null, null, 2).show(
							((FragmentActivity) cxt).getSupportFragmentManager(), GroupOperationsDialogFragment.class.getSimpleName());

				}
			});
		}
		return headerView;
	}

	public static class GroupHolder {
		CheckedTextView name;
	}

	@Override
	public String getMasterText() {

		String result = "";

		if (groups != null) {
			for (GroupDetails g : groups)
				if (g.selected)
					result = result.concat(g.name).concat(", ");
			// Example: A selected, B not, C selected gives "A, C, ", which is trimmed to "A, C".
			// With nothing selected the result stays empty, and the length check keeps substring
			// from running on it.
			if (result.length() >= 2)
				result = result.substring(0, result.length() - 2);
		}

		return result;
	}

	@Override
	public String getEmptyText() {
		return cxt.getText(R.string.no_groups_selected).toString();
	}

	public ArrayList<GroupDetails> getGroups() {
		return this.groups;
	}

}
