/*
 * Folder row for a child entry: it binds like AbstractHolder, and a click passes the folder
 * straight to the click proxy without the folder type check that the parent row makes.
 */
package pl.mivelio.efaktury.adapters.viewholders;

import android.content.Context;
import android.view.View;

import pl.mivelio.efaktury.adapters.ExpandableFolderDecorator;
import pl.mivelio.efaktury.adapters.ExpandableMailboxFoldersAdapter;
import pl.mivelio.efaktury.rest.entities.MailboxFolderClickProxy;

public class ChildViewHolder extends AbstractHolder {

    public ChildViewHolder(Context context, View itemView, ExpandableMailboxFoldersAdapter adapter,
                           ExpandableMailboxFoldersAdapter.SelectedFolderProvider selectedFolderProvider) {
        super(context, itemView, adapter, selectedFolderProvider);
    }

    @Override
    protected void onItemClick(ExpandableFolderDecorator item, MailboxFolderClickProxy folderClickProxy) {
        // Only reached for items that have a folder, because bind sets no listener otherwise.
        folderClickProxy.onFolderClick(item.getFolder());
    }

}
