/*
 * Base RecyclerView holder for rows in the mailbox folder drawer: it binds an
 * ExpandableFolderDecorator into title, count and icon views, sets the row's click listener, and
 * marks the row activated when its folder type matches the one the SelectedFolderProvider reports.
 * Subclasses decide what a row click does in onItemClick and may react to an arrow in
 * onArrowClick. The adapter and context are kept for subclasses to use. bind has to run again each
 * time a recycled holder shows a new item, since it resets every view state, including the
 * listener and the activated flag.
 */
package pl.mivelio.efaktury.adapters.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.adapters.ExpandableFolderDecorator;
import pl.mivelio.efaktury.adapters.ExpandableMailboxFoldersAdapter;
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment;
import pl.mivelio.efaktury.rest.entities.MailboxFolderClickProxy;

/**
 * folder list holder.
 */

abstract class AbstractHolder extends RecyclerView.ViewHolder implements ExpandableMailboxFoldersAdapter.HolderBinder {

    protected TextView title;
    protected TextView count;
    protected ImageView icon;

    protected Context context;
    /**
     * Last item passed to bind.
     */
    protected ExpandableFolderDecorator boundItem;
    protected ExpandableMailboxFoldersAdapter adapter;
    protected ExpandableMailboxFoldersAdapter.SelectedFolderProvider selectedFolderProvider;

    public AbstractHolder(Context context, View itemView, ExpandableMailboxFoldersAdapter adapter,
                          ExpandableMailboxFoldersAdapter.SelectedFolderProvider selectedFolderProvider) {
        super(itemView);
        this.context = context;
        this.adapter = adapter;
        this.selectedFolderProvider = selectedFolderProvider;
        this.title = (TextView) itemView.findViewById(R.id.mailbox_folder_title);
        this.count = (TextView) itemView.findViewById(R.id.mailbox_folder_count);
        this.icon = (ImageView) itemView.findViewById(R.id.mailbox_folder_image);
    }

    @Override
    public void bind(final ExpandableFolderDecorator item, final MailboxFolderClickProxy folderClickProxy) {
        this.boundItem = item;
        // An item with no folder is drawn as a blank row with no click listener and no selection.
        if (item.getFolder() == null) {
            count.setVisibility(View.INVISIBLE);
            title.setText("");
            icon.setImageDrawable(null);
            this.itemView.setOnClickListener(null);
            setChecked(false);
            return;
        }

        // Only a positive resource id is used; otherwise the title is cleared so a recycled row
        // does not keep old text.
        if (item.getFolder().getTitleResId() > 0) {
            title.setText(item.getFolder().getTitleResId());
        } else {
            title.setText("");
        }

        // A zero count hides the badge with INVISIBLE, which keeps its space in the row layout.
        if (item.getFolder().getDisplayCount() == 0) {
            count.setVisibility(View.INVISIBLE);
        } else {
            count.setVisibility(View.VISIBLE);
            count.setText(String.valueOf(item.getFolder().getDisplayCount()));
        }

        icon.setImageResource(item.getFolder().getIconResId());

        // The listener captures this bind's item and proxy and is replaced on the next bind.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item, folderClickProxy);
            }
        });

        if (item.getFolder() != null && item.getFolder().getFolderType() != null) {
            //detect if item is selected
            MailboxFoldersDrawerFragment.MailboxFolder.FolderType selectedFolder = selectedFolderProvider.getSelectedFolder();
            boolean isSelected;
            // With no selected sub type, the row matches on API name alone and only if its own
            // type has no sub type, so sub-typed rows under the same API name stay unselected;
            // with a sub type, both the sub type and the API name must match.
            if (selectedFolder.messageSubType() == null) {
                isSelected = selectedFolder.apiName().equals(item.getFolder().getFolderType().apiName()) &&
                        !item.getFolder().getFolderType().hasSubType();
            } else {
                isSelected = selectedFolder.messageSubType().equals(item.getFolder()
                        .getFolderType().messageSubType()) &&
                        selectedFolder.apiName().equals(item.getFolder().getFolderType().apiName());
            }
            setChecked(isSelected);
        } else {
            setChecked(false);
        }
    }

    /**
     * Selection is shown through the view's activated state, which a state-list background can
     * style.
     */
    public void setChecked(boolean isSelected) {
        itemView.setActivated(isSelected);
    }

    /**
     * Called from the row listener, which bind sets only for items that have a folder.
     */
    protected abstract void onItemClick(ExpandableFolderDecorator item, MailboxFolderClickProxy folderClickProxy);

    /**
     * Does nothing by default; ParentViewHolder overrides it for its arrow.
     */
    protected void onArrowClick(ExpandableFolderDecorator item, MailboxFolderClickProxy folderClickProxy) {

    }

}
