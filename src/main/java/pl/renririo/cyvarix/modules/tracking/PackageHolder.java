/*
 * Binds one package row in a RecyclerView. The constructor looks up the row's text views, progress
 * bar and icon, and routes taps and long presses on the row container to the two listener
 * interfaces declared below. setHolderData turns a PackageItem's name, status and progress into
 * the row text and icon. Unseen items get bold text in a fixed hex color, while seen ones use the
 * regular typeface and the text_dashboard color. onClick reads the id of the item last passed to
 * setHolderData, and PackageListRecyclerAdapter creates holders in onCreateViewHolder and rebinds
 * them in onBindViewHolder.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.ui.ChunkedProgressBar;
import pl.renririo.cyvarix.utils.Globals;
import pl.renririo.cyvarix.utils.Utils;

public class PackageHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * These fields are public so the adapter can set the activated and selected states on
     * packageViewContainer directly.
     */
    public View packageViewContainer;
    public TextView idTv;
    public TextView nameTv;
    public TextView lastEventTv;
    public TextView dateTv;
    public ChunkedProgressBar progress;
    public ImageView icon;

    //click listeners
    private ViewHolderClickListener clickListener;
    private ViewHolderItemLongClickListener longClickListener;

    //bound item
    private PackageItem item;

    /**
     * The listeners are copied in once here. If the adapter changes its listeners later, holders
     * created earlier keep the references they were given.
     */
    public PackageHolder(View v, ViewHolderClickListener l, ViewHolderItemLongClickListener llistener) {
        super(v);

        //assign view
        packageViewContainer = v.findViewById(R.id.package_row_container);
        idTv = (TextView) v.findViewById(R.id.id);
        nameTv = (TextView) v.findViewById(R.id.name);
        lastEventTv = (TextView) v.findViewById(R.id.last_event);
        dateTv = (TextView) v.findViewById(R.id.date);
        progress = (ChunkedProgressBar) v.findViewById(R.id.progress);
        icon = (ImageView) v.findViewById(R.id.icon);

        clickListener = l;
        longClickListener = llistener;
        // Both listeners go on package_row_container rather than the root view v, so that
        // container is the area that takes taps and long presses.
        packageViewContainer.setOnClickListener(this);
        packageViewContainer.setOnLongClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The current layout position is passed together with the bound package id, so the
            // receiver gets both without another lookup.
            clickListener.onClick(getLayoutPosition(), item.id);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The listener's answer consumes the long press, so no normal click follows on release.
        if (longClickListener != null) {
            return longClickListener.onLongClick(getLayoutPosition());
        }
        return false;
    }

    public interface ViewHolderClickListener {
        void onClick(int position, String packageId);
    }

    public interface ViewHolderItemLongClickListener {
        boolean onLongClick(int position);
    }

    /**
     * Each status branch sets lastEventTv and the icon visibility again, so a recycled holder
     * drops the previous item's state. In the default branch, a progress value outside 1 to 4 sets
     * neither text nor image, and the earlier ones stay.
     */
    public void setHolderData(PackageItem item) {
        this.item = item;

        idTv.setText(item.id);

        // The parcel_name_package template filled with the id is the default. A non-empty name
        // overrides it, and the stamp template is used only when the name is empty and isNeostamp
        // is set.
        String packageName = String.format(itemView.getContext().getString(R.string.parcel_name_package), item.id);
        if (item.name != null && !item.name.isEmpty())
            packageName = item.name;
        else if (item.isNeostamp)
            packageName = String.format(itemView.getContext().getString(R.string.stamp_name_package), item.id);
        nameTv.setText(packageName);

        // Unseen items are emphasized with a fixed hex color and bold type; seen items get the
        // text_dashboard color resource.
        nameTv.setTextColor(item.hasSeen ? itemView.getContext().getResources().getColor(R.color.text_dashboard) : Color.parseColor("#575757"));
        nameTv.setTypeface(item.hasSeen ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

        dateTv.setText(item.date);

        // CODES maps the event code to a string resource id. With no entry, the text is left for
        // the status and progress branches below.
        if (Globals.CODES.get(item.eventCode) != null) {
            lastEventTv.setText(itemView.getContext().getString(Globals.CODES.get(item.eventCode)));
        }

        // Statuses -2, 100 and -1 hide the icon and show a status string. Each string becomes
        // package_no_internet when CommonUtils.isOnline is false, and any other status goes to the
        // progress switch.
        if (item.status  == -2) {
            lastEventTv.setText(CommonUtils.isOnline(itemView.getContext()) ? R.string.package_wrong_id : R.string.package_no_internet);
            icon.setVisibility(View.INVISIBLE);
        } else if (item.status == 100) {
            lastEventTv.setText(CommonUtils.isOnline(itemView.getContext()) ? R.string.package_loading : R.string.package_no_internet);
            icon.setVisibility(View.INVISIBLE);
        } else if (item.status == -1) {
            // For status -1, the string depends on the creation time: package_awaiting when
            // Utils.isDateOverdue(created) is true, otherwise package_id_not_present.
            if (Utils.isDateOverdue(item.created))
                lastEventTv.setText(CommonUtils.isOnline(itemView.getContext()) ?  R.string.package_awaiting : R.string.package_no_internet);
            else
                lastEventTv.setText(CommonUtils.isOnline(itemView.getContext()) ? R.string.package_id_not_present : R.string.package_no_internet);
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE);
            // Progress 1 picks the icon by origin: the generic package icon if manually added,
            // otherwise stamp, parcel or printed letter, chosen by isNeostamp and then isPackage.
            // Progress 2 and 3 share the car icon, and 4 uses the green home icon.
            switch (item.progress) {
                case 1:
                    lastEventTv.setText(R.string.progress_1);
                    if (item.isManuallyAdded)
                        icon.setImageResource(R.drawable.ic_package_tracking_package);
                    else
                        icon.setImageResource(item.isNeostamp ? R.drawable.ic_neoznaczek : item.isPackage ? R.drawable.ic_neoparcel : R.drawable.ic_neoletter_printed);
                    break;
                case 2:
                    lastEventTv.setText(R.string.progress_2);
                    icon.setImageResource(R.drawable.ic_package_tracking_car);
                    break;
                case 3:
                    lastEventTv.setText(R.string.progress_3);
                    icon.setImageResource(R.drawable.ic_package_tracking_car);
                    break;
                case 4:
                    lastEventTv.setText(R.string.progress_4);
                    icon.setImageResource(R.drawable.ic_package_tracking_home_green);
                    break;
            }
        }

        // The last-event line is styled the same way as the name, so both lines change weight
        // together when hasSeen changes.
        lastEventTv.setTextColor(item.hasSeen ? itemView.getContext().getResources().getColor(R.color.text_dashboard) : Color.parseColor("#575757"));
        lastEventTv.setTypeface(item.hasSeen ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

        // The chunked bar gets the raw progress value for every status, including those where the
        // icon is hidden.
        progress.setProgress(item.progress);
    }
}
