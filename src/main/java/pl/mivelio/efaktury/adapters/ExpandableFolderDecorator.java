/*
 * Wraps a mailbox folder as a row of the expandable folder list. It reports the row as CHILD for a
 * subfolder and PARENT otherwise, and keeps the row's expanded flag in private SharedPreferences.
 * The preference key is built once in the constructor from the folder type's API name, plus its
 * message subtype when it has one. Because isExpanded reads the stored value on each call, a new
 * decorator for the same folder type starts in the state that was saved last.
 */
package pl.mivelio.efaktury.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment.MailboxFolder;

public class ExpandableFolderDecorator implements ExpandableItem{

    private final String PREFS_NAME = "itemShared";

    private MailboxFolder folder;
    private SharedPreferences prefs;
    private boolean isExpanded = false;
    private String expandKey;

    private Context context;

    public ExpandableFolderDecorator(MailboxFolder folder,Context context) {
        this.folder = folder;
        this.context = context;

        prefs  = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);

        expandKey = provideExpandPrefsKey();
    }

    public MailboxFolder getFolder() {
        return folder;
    }

    @Override
    public ItemType getItemViewType() {
        return folder.isSubfolder() ? ItemType.CHILD : ItemType.PARENT;
    }

    @Override
    public void onExpandToggle() {
        // The flip starts from the field, which isExpanded last refreshed from preferences and
        // which is false on a new instance. The flipped value is then written back with apply.
        isExpanded = !isExpanded;
        prefs.edit().putBoolean(expandKey,isExpanded).apply();
    }

    @Override
    public boolean isExpanded() {
        // This reads the stored value and updates the field, so a following onExpandToggle flips
        // what was actually saved.
        isExpanded = prefs.getBoolean(expandKey,false);
        return isExpanded;


    }

    // Preferences key under which this folder's expanded state is stored
    private String provideExpandPrefsKey() {
        String key = "";
        // Without a folder or folder type there is nothing to build the key from, so the empty key
        // is returned.
        if(folder == null || folder.getFolderType() == null) {
            Log.d("LEY","null");
            return key;
        }
        key = "";
        key += folder.getFolderType().apiName();
        // Appending the subtype gives folder types that share an API name but differ in subtype
        // separate expanded states.
        if(folder.getFolderType().hasSubType()) {
            key+=folder.getFolderType().messageSubType();
        }

        return key.trim();
    }
}
