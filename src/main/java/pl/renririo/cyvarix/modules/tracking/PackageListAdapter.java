/*
 * ListView adapter that draws package rows with its own ViewHolder, following the same status and
 * progress rules as PackageHolder. setData fills it from a cursor. It keeps three pieces of state:
 * the package list, a set of selected positions used for the activated highlight and
 * getSelectedItems, and a list of ids of unseen rows that getView has drawn. markPackagesAsSeen
 * drains that list, sending one has_seen=1 update per id and then a change notification on the
 * /101 URI. Selection is keyed by position, so after setData it refers to whichever item now sits
 * at that position.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.data.CyvarixProvider;
import pl.renririo.cyvarix.ui.ChunkedProgressBar;
import pl.renririo.cyvarix.utils.Globals;
import pl.renririo.cyvarix.utils.Utils;

public class PackageListAdapter extends BaseAdapter {

    private Context cxt;
    private Resources res;

    /**
     * Used as a set of positions: a key is present when that row is selected, and its value equals
     * the key. get(position, -1) returning -1 means the row is not selected.
     */
    private SparseIntArray selectedIds = new SparseIntArray();
    private ArrayList<PackageItem> packages = new ArrayList<>();
    /**
     * getView fills this list, adding an id each time an unseen row is drawn. An id can appear
     * more than once if its row is redrawn before markPackagesAsSeen clears the list.
     */
    private List<String> pendingListToMarkAsSeen = new ArrayList<>();

    public PackageListAdapter(Context c) {
        super();
        this.res = c.getResources();
        this.cxt = c;
    }

    /**
     * Rebuilds the list from the cursor's first row to its last, reading each column by name.
     * eventCode is not read from the cursor, and the cursor is left open for the caller.
     */
    public void setData(Cursor c) {
        packages = new ArrayList<>();

        // On an empty cursor isAfterLast is already true, so the loop is skipped and the adapter
        // shows no rows.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            packages.add(new PackageItem(
                    c.getString(c.getColumnIndex("_id")),
                    c.getString(c.getColumnIndex("name")),
                    "",
                    c.getInt(c.getColumnIndex("progress_level")) ,
                    c.getInt(c.getColumnIndex("status")),
                    c.getString(c.getColumnIndex("date_start")),
                    c.getLong(c.getColumnIndex("created")),
                    c.getInt(c.getColumnIndex("is_neostamp")) == 1,
                    c.getInt(c.getColumnIndex("has_seen")) == 1,
                    c.getInt(c.getColumnIndex("is_package")) == 1,
                    c.getInt(c.getColumnIndex("is_manually_added")) == 1
            ));
            // Logs progress_level and status for every row under the tag "status".
            Log.i("status", "progress: " + c.getInt(c.getColumnIndex("progress_level")) + "/" + c.getInt(c.getColumnIndex("status")));
            c.moveToNext();
        }
        // Redraws every row, while the selected positions in selectedIds stay as they were.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public PackageItem getItem(int position) {
        return packages.get(position);
    }

    public String getPackageId(int position) {
        return getItem(position).id;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the package id comes from getPackageId(position).
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(cxt);

        // Only new rows are inflated and have their child views cached in a ViewHolder tag. A
        // recycled convertView reuses its tag, which is why every view below is set again on each
        // call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_package_list, parent, false);
            holder = new ViewHolder();

            holder.id = (TextView) convertView.findViewById(R.id.id);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.lastEvent = (TextView) convertView.findViewById(R.id.last_event);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.progress = (ChunkedProgressBar) convertView.findViewById(R.id.progress);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PackageItem item = getItem(position);

        holder.id.setText(item.id);
        // Drawing an unseen row only queues its id; the database is changed when
        // markPackagesAsSeen runs.
        if (!item.hasSeen)
            pendingListToMarkAsSeen.add(item.id);

        // The name order differs from PackageHolder. isPackage forces the parcel template even
        // when a name exists. Next, a stamp with no name gets the stamp template, then a non-empty
        // name is used, and otherwise the bare id.
        String packageName = item.id;
        if (item.isPackage)
            packageName = String.format(cxt.getString(R.string.parcel_name_package), item.id);
        else if (item.isNeostamp && (item.name == null || item.name.isEmpty()))
            packageName = String.format(cxt.getString(R.string.stamp_name_package), item.id);
        else if (item.name != null && !item.name.isEmpty())
            packageName = item.name;
        holder.name.setText(packageName);

        holder.name.setTextColor(item.hasSeen ? cxt.getResources().getColor(R.color.text_dashboard) : Color.parseColor("#575757"));
        holder.name.setTypeface(item.hasSeen ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

        holder.date.setText(item.date);

        if (Globals.CODES.get(item.eventCode) != null) {
            holder.lastEvent.setText(res.getString(Globals.CODES.get(item.eventCode)));
        }

        // Statuses -2, 100 and -1 hide the icon and show a status string, or package_no_internet
        // when CommonUtils.isOnline is false. Status -1 also picks between the awaiting and
        // not-present strings with Utils.isDateOverdue.
        if (item.status  == -2) {
            holder.lastEvent.setText(CommonUtils.isOnline(cxt) ? R.string.package_wrong_id : R.string.package_no_internet);
            holder.icon.setVisibility(View.INVISIBLE);
        } else if (item.status == 100) {
            holder.lastEvent.setText(CommonUtils.isOnline(cxt) ? R.string.package_loading : R.string.package_no_internet);
            holder.icon.setVisibility(View.INVISIBLE);
        } else if (item.status == -1) {
            if (Utils.isDateOverdue(item.created))
                holder.lastEvent.setText(CommonUtils.isOnline(cxt) ? R.string.package_awaiting : R.string.package_no_internet);
            else
                holder.lastEvent.setText(CommonUtils.isOnline(cxt) ? R.string.package_id_not_present : R.string.package_no_internet);
            holder.icon.setVisibility(View.INVISIBLE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            // Unlike the recycler row, this icon is also dimmed to 0.7 alpha once the item is
            // seen.
            holder.icon.setAlpha(item.hasSeen ? 0.7f : 1.0f);
            switch (item.progress) {
                case 1:
                    holder.lastEvent.setText(R.string.progress_1);
                    if (item.isManuallyAdded)
                        holder.icon.setImageResource(R.drawable.ic_package_tracking_package);
                    else
                        holder.icon.setImageResource(item.isNeostamp ? R.drawable.ic_neoznaczek : item.isPackage ? R.drawable.ic_neoparcel : R.drawable.ic_neoletter_printed);
                    break;
                case 2:
                    holder.lastEvent.setText(R.string.progress_2);
                    holder.icon.setImageResource(R.drawable.ic_package_tracking_car);
                    break;
                case 3:
                    holder.lastEvent.setText(R.string.progress_3);
                    holder.icon.setImageResource(R.drawable.ic_package_tracking_car);
                    break;
                case 4:
                    holder.lastEvent.setText(R.string.progress_4);
                    holder.icon.setImageResource(R.drawable.ic_package_tracking_home_green);
                    break;
            }
        }

        holder.lastEvent.setTextColor(item.hasSeen ? cxt.getResources().getColor(R.color.text_dashboard) : Color.parseColor("#575757"));
        holder.lastEvent.setTypeface(item.hasSeen ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

        holder.progress.setProgress(item.progress);

        // Activated is set both ways because a recycled convertView may still be activated from a
        // different position.
        if (selectedIds.get(position, -1) != -1)
            convertView.setActivated(true);
        else
            convertView.setActivated(false);

        return convertView;
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        TextView id;
        TextView name;
        TextView lastEvent;
        TextView date;
        ChunkedProgressBar progress;
        ImageView icon;
    }

    /**
     * Toggles a position in selectedIds and redraws the rows. For example, calling it twice with 3
     * first adds key 3 and then deletes it.
     */
    public void toggleSelection(int position) {
        if (selectedIds.get(position, -1) == -1)
            selectedIds.put(position, position);
        else
            selectedIds.delete(position);

        notifyDataSetChanged();
    }

    /**
     * Sends one update per queued id, clears the list, then notifies observers of the /101 URI
     * from here.
     */
    public void markPackagesAsSeen() {
        for (String id : pendingListToMarkAsSeen)
            markPackageAsSeen(id);
        pendingListToMarkAsSeen.clear();
        cxt.getContentResolver().notifyChange(Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), null);
    }

    /**
     * Builds a has_seen=1 update for the row whose _id equals pid. It is sent to the /301 URI
     * through a new NotifyingQueryHandler, which is given the /101 URI and a fixed token.
     */
    public void markPackageAsSeen(String pid) {
        ContentValues c = new ContentValues();
        c.put("has_seen", 1);

        NotifyingQueryHandler handler = new NotifyingQueryHandler(cxt,
                Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), null);
        handler.startUpdate(0x000007B, null, Uri.parse(CyvarixProvider.CONTENT_URI + "/301"), c,
                "_id=?", new String[]{pid});
    }

    /**
     * Drops all selected positions and redraws, so every row loses its activated state.
     */
    public void cleanSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Walks positions from 0 to size-1, so the result follows list order; selected keys at or
     * beyond the list size are ignored.
     */
    public ArrayList<PackageItem> getSelectedItems() {
        ArrayList<PackageItem> items = new ArrayList<PackageItem>();
        for (int id = 0; id < packages.size(); id++) {
            if (selectedIds.get(id, -1) != -1)
                items.add(packages.get(id));
        }
        return items;
    }
}
