/*
 * Lists recipients, each with a name and a one-line address, and lets the user select several
 * rows. Selection is kept as a set of positions in a SparseIntArray. toggleSelection and
 * cleanSelection change it and refresh the list. getView shows it through each row's activated
 * state. getSelectedItems maps the marked positions back to recipients. Because marks are keyed by
 * position, not by recipient, remove and insert leave them on the same indices.
 */
package pl.dalmevia.mobile.neokartka.adapters;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.dalmevia.mobile.neokartka.rest.entities.Recipient;
import pl.renririo.neokartka.R;

public class RecipientsListAdapter extends BaseAdapter {

    private List<Recipient> recipients;
    /**
     * A key's presence means that position is selected. Lookups use -1 as the default to detect
     * absence.
     */
    private SparseIntArray selectedIds = new SparseIntArray();
    private LayoutInflater inflater;

    public RecipientsListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setData(List<Recipient> categories) {
        this.recipients = categories;
        notifyDataSetChanged();
    }

    /**
     * Needs setData to have been called with a list that supports removal. Selected positions are
     * not shifted.
     */
    public void remove(int position){
        this.recipients.remove(position);
        notifyDataSetChanged();
    }

    public void insert(int position, Recipient recipient){
        this.recipients.add(position, recipient);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(recipients == null) {
            return 0;
        }
        return recipients.size();
    }

    @Override
    public Object getItem(int i) {
        return recipients.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null) {
            holder = new ViewHolder();
            view = this.inflater.inflate(R.layout.item_recipient, viewGroup, false);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.address = (TextView) view.findViewById(R.id.address);


            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.position = i;
        holder.name.setText(recipients.get(i).getNiceName());
        // Builds "street building[/apartment], code city, country". The "/apartment" part is
        // dropped when aptNo is null or empty, so building B with apartment A gives "B/A", and
        // without one just "B".
        holder.address.setText(recipients.get(i).street + " "
                + recipients.get(i).bldNo + (recipients.get(i).aptNo != null && !recipients.get(i).aptNo.isEmpty() ? "/"+recipients.get(i).aptNo : "")
                + ", " + recipients.get(i).code + " " + recipients.get(i).city + ", " + recipients.get(i).country);

        // Activation is set both ways, because a recycled row may carry the previous position's
        // state.
        if(selectedIds.get(i, -1) != -1) {
            view.setActivated(true);
        } else {
            view.setActivated(false);
        }

        return view;
    }

    /**
     * Adds the position if absent and removes it if present, so two calls on the same row undo
     * each other.
     */
    public void toggleSelection(int pos) {
        if(selectedIds.get(pos, -1) == -1) {
            selectedIds.put(pos, pos);
        } else {
            selectedIds.delete(pos);
        }
        notifyDataSetChanged();
    }

    public void cleanSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Recipient> getSelectedItems() {
        ArrayList<Recipient> recipients = new ArrayList<Recipient>();

        // Only positions below the current list size are checked, so stale marks beyond it are
        // ignored.
        for(int i = 0; i < this.recipients.size(); i++) {
            if(selectedIds.get(i, -1) != -1) {
                recipients.add(this.recipients.get(i));
            }
        }

        return recipients;
    }

    private class ViewHolder {
        TextView name;
        TextView address;

        int position;
    }

}
