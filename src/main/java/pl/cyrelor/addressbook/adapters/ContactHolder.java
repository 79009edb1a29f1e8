/*
 * Row view holder for a contact. It forwards clicks and long clicks on the row container to
 * optional listeners, passing the row's layout position.
 */
package pl.cyrelor.addressbook.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import pl.cyrelor.addressbook.R;

public class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public TextView name;
    public TextView address;
    public TextView cyvarixId;
    public View rowContainer;

    /**
     * Both are set once in the constructor, and either may be null, in which case that event is
     * ignored.
     */
    public ViewHolderClickListener clickListener;
    public ViewHolderItemLongClickListener longClickListener;

    public ContactHolder(View itemView, ViewHolderClickListener clickListener, ViewHolderItemLongClickListener longClickListener) {
        super(itemView);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;

        // The row layout must contain container, name, address and cyvarix_id views. Listeners are
        // attached to the container, not to the whole item view.
        rowContainer = itemView.findViewById(R.id.container);
        name = (TextView) itemView.findViewById(R.id.name);
        address = (TextView) itemView.findViewById(R.id.address);
        cyvarixId = (TextView) itemView.findViewById(R.id.cyvarix_id);

        rowContainer.setOnClickListener(this);
        rowContainer.setOnLongClickListener(this);
    }

    public interface ViewHolderClickListener {
        void click(int position);
    }

    public interface ViewHolderItemLongClickListener {
        boolean longClick(int position);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // getLayoutPosition is the position as currently laid out, which is the row that was
            // touched.
            clickListener.click(getLayoutPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null) {
            longClickListener.longClick(getLayoutPosition());
        }
        // Returning false leaves the long press unconsumed, so Android may also deliver a click
        // when the touch is released.
        return false;
    }
}
