/*
 * Callback that receives the drawer fragment's own folder type, not this package's MailboxFolder.
 */
package pl.mivelio.efaktury.rest.entities;

import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment;

public interface MailboxFolderClickProxy {
    void onFolderClick(MailboxFoldersDrawerFragment.MailboxFolder folder);
}
