/*
 * RecyclerView adapter for the package list. setPackages fills it from a cursor,
 * onCreateViewHolder inflates rows and hands each PackageHolder the current listeners, and
 * onBindViewHolder binds the item and applies two kinds of highlight. Packages marked for deletion
 * are held by id in markedPackages and shown as the activated state. On two-pane screens, the one
 * id in selectedPackageId is shown as the selected state. Binding an unseen row queues its id in
 * seenPackages, which markPackagesAsSeen drains by sending has_seen=1 updates.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.data.CyvarixProvider;

public class PackageListRecyclerAdapter extends RecyclerView.Adapter<PackageHolder> {

    private Context cxt;

    //item selection
    private final int SELECTION_FIRST_ELEMENT = 0;
    /**
     * findPackagePosition returns this when there is no id or no match. No bound position equals
     * it, so then no row shows as selected.
     */
    private final int NO_SELECTION = -1;
    private String selectedPackageId;

    //click listener
    private PackageHolder.ViewHolderClickListener listener;
    private PackageHolder.ViewHolderItemLongClickListener longClickListener;

    private List<PackageItem> packages = new ArrayList<>();
    private List<String> seenPackages = new ArrayList<>();
    /**
     * Keyed by package id rather than position, so marks follow a package when setPackages
     * reorders the list. Ids that are no longer present stay in the set but match no row.
     */
    private HashSet<String> markedPackages = new HashSet<>();

    private LayoutInflater inflater;

    public PackageListRecyclerAdapter(Context c) {
        super();
        this.selectedPackageId = null;
        this.cxt = c;
        this.inflater = LayoutInflater.from(c);
    }

    /**
     * Reads the cursor the same way as PackageListAdapter.setData, without logging. Delete marks
     * and the selected id are kept across reloads.
     */
    public void setPackages(Cursor c) {
        packages = new ArrayList<>();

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

            c.moveToNext();
        }
        notifyDataSetChanged();
    }

    @Override
    public PackageHolder onCreateViewHolder(ViewGroup p, int v) {
        // The view type is the layout resource id returned by getItemViewType, so it can be
        // inflated directly.
        View packageItem = inflater.inflate(v, p, false);
        return new PackageHolder(packageItem, listener, longClickListener);
    }

    @Override
    public void onBindViewHolder(PackageHolder h, int p) {
        PackageItem item = packages.get(p);

        h.setHolderData(item);

        // An id is queued on every bind of an unseen row, so scrolling back to it can queue it
        // again until markPackagesAsSeen clears the list.
        if (!item.hasSeen)
            seenPackages.add(item.id);

        if (markedPackages.contains(packages.get(p).id))
            h.packageViewContainer.setActivated(true);
        else
            h.packageViewContainer.setActivated(false);

        // mark the selected element in the two-pane layout
        if (CommonUtils.hasTwoPanes(cxt)) {
            // findPackagePosition scans the whole list on each bind. With no selection it returns
            // NO_SELECTION, which matches no position.
            h.packageViewContainer.setSelected(findPackagePosition(selectedPackageId) == p);
        }
    }

    @Override
    public int getItemCount() {
        return packages != null ? packages.size() : 0;
    }

    @Override
    public long getItemId(int p) { return p; }

    @Override
    public int getItemViewType(int p) { return R.layout.row_package_list; }

    public PackageItem getItem(int p) {
        return packages.get(p);
    }

    public ArrayList<PackageItem> getSelectedItems() {
        ArrayList<PackageItem> items = new ArrayList<>();
        for (int id = 0; id < packages.size(); id++) {
            if (markedPackages.contains(packages.get(id).id))
                items.add(packages.get(id));
        }
        return items;
    }

    /**
     * Toggles the package at the given position in the delete marks and returns true when no marks
     * remain. For example, marking one row returns false, and unmarking it again returns true.
     */
    public boolean markPackageToDelete(int id) {
        if (markedPackages.contains(getItem(id).id))
            markedPackages.remove(getItem(id).id);
        else
            markedPackages.add(getItem(id).id);

        notifyDataSetChanged();
        return markedPackages.isEmpty();
    }

    public void clearMarkedPackages() {
        markedPackages.clear();
        notifyDataSetChanged();
    }

    /**
     * Sends a has_seen=1 update to the /301 URI for the row whose _id equals pid, using a new
     * NotifyingQueryHandler for each call.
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
     * Drains the ids queued by onBindViewHolder, then notifies observers of the /101 URI.
     */
    public void markPackagesAsSeen() {
        for (String id : seenPackages)
            markPackageAsSeen(id);
        seenPackages.clear();
        cxt.getContentResolver().notifyChange(Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), null);
    }

    /* listener */

    public void setOnItemClickListener(PackageHolder.ViewHolderClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(PackageHolder.ViewHolderItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /* package selection */
    public int findPackagePosition(String pid) {
        if (pid == null)
            return NO_SELECTION;

        for (int i = 0; i < packages.size(); i++) {
            // Null entries are skipped rather than compared.
            if (packages.get(i) == null) continue;
            if (packages.get(i).id.equals(pid)) {
                return i;
            }
        }

        return NO_SELECTION;
    }

    public void setSelectedPackageId(String packageId) {
        this.selectedPackageId = packageId;
    }

    public String getSelectedPackageId() { return this.selectedPackageId; }

    public void removeSelection() {
        // Only clears the id; rows keep their selected state until they are bound again.
        setSelectedPackageId(null);
    }
}
