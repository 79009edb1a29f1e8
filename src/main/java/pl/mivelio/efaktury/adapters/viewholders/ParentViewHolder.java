/*
 * Folder row that can have children: it adds an arrow whose image shows whether the adapter
 * reports children and whether the item is expanded. Clicking the arrow expands or collapses the
 * item through the adapter, while clicking the row opens the folder only when it has a folder
 * type.
 */
package pl.mivelio.efaktury.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.adapters.ExpandableFolderDecorator;
import pl.mivelio.efaktury.adapters.ExpandableMailboxFoldersAdapter;
import pl.mivelio.efaktury.rest.entities.MailboxFolderClickProxy;

public class ParentViewHolder extends AbstractHolder {

    /**
     * Arrow view; it gets a null drawable when the item has no children, which hides the arrow.
     */
    private ImageView indicator;

    public ParentViewHolder(Context context, View itemView, ExpandableMailboxFoldersAdapter adapter,
                            ExpandableMailboxFoldersAdapter.SelectedFolderProvider selectedFolderProvider) {
        super(context, itemView, adapter, selectedFolderProvider);
        this.indicator = (ImageView) itemView.findViewById(R.id.mailbox_folder_indicator);
    }

    @Override
    public void bind(final ExpandableFolderDecorator item, final MailboxFolderClickProxy folderClickProxy) {
        super.bind(item, folderClickProxy);
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onArrowClick(item, folderClickProxy);
            }
        });
        // Caret up when expanded, caret down when collapsed, none without children; this is set on
        // every bind because holders are recycled.
        indicator.setImageDrawable(adapter.hasChildren(item) ? (item.isExpanded() ? context.getResources()
                    .getDrawable(R.drawable.ic_drawer_caret_up) : context.getResources()
                    .getDrawable(R.drawable.ic_drawer_caret_down)) : null);
    }

    @Override
    protected void onItemClick(ExpandableFolderDecorator item, MailboxFolderClickProxy folderClickProxy) {
        // A row whose folder has no type ignores row clicks and can only be expanded or collapsed
        // through its arrow.
        if (item.getFolder() != null && item.getFolder().getFolderType() != null) {
            folderClickProxy.onFolderClick(item.getFolder());
        }
    }

    @Override
    protected void onArrowClick(ExpandableFolderDecorator item,
                                MailboxFolderClickProxy folderClickProxy) {
        // The adapter acts on the expanded state as it stands before item.onExpandToggle() is
        // called; calling the toggle first would send the opposite action to the adapter.
        if (adapter.hasChildren(item)) {
            if (item.isExpanded()) {
                adapter.collapse(item);
            } else {
                adapter.expand(item);
            }
            item.onExpandToggle();
        }
        // Updates the arrow at once rather than waiting for the next bind.
        indicator.setImageDrawable(adapter.hasChildren(item) ? (context.getResources()
                .getDrawable(item.isExpanded() ? R.drawable.ic_drawer_caret_up :
                        R.drawable.ic_drawer_caret_down)) : null);
    }

}
