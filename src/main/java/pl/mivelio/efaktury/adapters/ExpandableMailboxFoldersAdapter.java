/*
 * Drives the drawer's RecyclerView of mailbox folders as one flat list, in which a parent's
 * children are inserted right after it while it is expanded. setData takes the top-level
 * decorators and a map from a parent's folder-type API name to its child decorators, re-expands
 * every parent whose saved state is expanded, and then refreshes the list. expand and collapse
 * edit the same `folders` list in place, and positions, view types, ids and binding all read from
 * it. Holders are created with this adapter and the selected-folder provider, and bound through
 * HolderBinder.
 */
package pl.mivelio.efaktury.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.adapters.viewholders.ChildViewHolder;
import pl.mivelio.efaktury.adapters.viewholders.ParentViewHolder;
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment;
import pl.mivelio.efaktury.rest.entities.MailboxFolderClickProxy;

public class ExpandableMailboxFoldersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onBindViewHolder casts every holder to this interface, so each holder class created in
     * onCreateViewHolder has to implement it.
     */
    public interface HolderBinder {
        void bind(ExpandableFolderDecorator item, MailboxFolderClickProxy clickProxy);
    }
    /**
     * Passed to each holder at creation so that, when bound, it can ask which folder type is
     * currently selected.
     */
    public interface SelectedFolderProvider {
        MailboxFoldersDrawerFragment.MailboxFolder.FolderType getSelectedFolder();
    }

    private final int VIEW_TYPE_PARENT = 1;
    private final int VIEW_TYPE_CHILD = 2;

    private Context cxt;
    private MailboxFolderClickProxy folderClickProxy;
    private SelectedFolderProvider selectedFolderProvider;

    List<ExpandableFolderDecorator> folders;
    /**
     * Keyed by the parent folder type's apiName; the values are that parent's child rows, in
     * display order.
     */
    HashMap<String, List<ExpandableFolderDecorator>> childrens = new HashMap<>();

    public ExpandableMailboxFoldersAdapter(Context context,MailboxFolderClickProxy folderClickProxy, SelectedFolderProvider selectedFolderProvider) {
        cxt = context;
        this.folderClickProxy = folderClickProxy;
        this.selectedFolderProvider = selectedFolderProvider;
        // Stable ids come from getItemId, which uses the folder's hashCode.
        setHasStableIds(true);
    }

    public void setData(List<ExpandableFolderDecorator> folders, HashMap<String, List<ExpandableFolderDecorator>> childrens) {
        // The caller's list is kept as given, so the inserts and removals done by expand and
        // collapse change that same list.
        this.folders = folders;
        this.childrens = childrens;
        addInitialItems();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // A decorator without a folder gets the id 0.
        return folders.get(position).getFolder() != null ? folders.get(position).getFolder().hashCode() : 0;
    }

    private void addInitialItems() {
        // Expanded parents are collected first because expand inserts into `folders`, and adding
        // to the list while a for-each loop walks it would throw ConcurrentModificationException.
        List<ExpandableFolderDecorator> toAdd = new ArrayList<>();
        for(ExpandableFolderDecorator parent : folders) {
            if (parent.isExpanded()) {
                toAdd.add(parent);
            }
        }
        for(ExpandableFolderDecorator parent : toAdd) {
            expand(parent);
        }
    }

    public ExpandableFolderDecorator getItem(int pos) {
        return folders.get(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v = null;
        switch (viewType) {
            case VIEW_TYPE_PARENT:
                v = LayoutInflater.from(cxt).inflate(R.layout.row_folder,parent,false);
                holder = new ParentViewHolder(cxt,v, this,selectedFolderProvider);
                break;

            case VIEW_TYPE_CHILD:
                v = LayoutInflater.from(cxt).inflate(R.layout.row_folder_sub,parent,false);
                holder = new ChildViewHolder(cxt,v,this,selectedFolderProvider);
                break;

            default:
                // getItemViewType only returns the two constants above, so any other value means
                // the mapping is out of step.
                throw new IllegalStateException("Illegal View Type "+viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ((HolderBinder)viewHolder).bind(folders.get(position),folderClickProxy);
    }

    @Override
    public int getItemViewType(int position) {
        switch (folders.get(position).getItemViewType()){
            case PARENT:
                return VIEW_TYPE_PARENT;
            case CHILD:
                return VIEW_TYPE_CHILD;
            default:
                throw new IllegalStateException("Other types of views than Parent and Child are not allowed");
        }
    }

    @Override
    public int getItemCount() {
        // Before setData runs, `folders` is null and the list shows no rows.
        return folders==null? 0: folders.size();
    }

    public void expand(ExpandableFolderDecorator item) {
        // With no children under the parent's apiName, the list is left unchanged and no refresh
        // is sent.
        List<ExpandableFolderDecorator> related = childrens.get(item.getFolder().getFolderType().apiName());
        if(related == null || related.isEmpty()) {
            return;
        }

        // Children go right after the parent, in map order. For example, a parent at index 2 with
        // children A and B puts A at 3 and B at 4, and rows that were after the parent shift down
        // by two.
        int index = folders.indexOf(item)+1;
        for(int i=0;i<related.size();i++) {
            ExpandableFolderDecorator child = related.get(i);
            folders.add(index,child);
            index++;
        }
        notifyDataSetChanged();
    }

    public void collapse(ExpandableFolderDecorator item) {
        List<ExpandableFolderDecorator> related = childrens.get(item.getFolder().getFolderType().apiName());

        // Each child is removed by equality wherever it sits in the list, then the whole list is
        // refreshed.
        for(ExpandableFolderDecorator child : related) {
            folders.remove(child);
        }
        notifyDataSetChanged();
    }

    public boolean hasChildren(ExpandableFolderDecorator item) {
        // A folder with no type or an empty apiName cannot be a key in `childrens`, so it is
        // treated as having no children.
        if(item.getFolder().getFolderType() == null) {
            return false;
        }
        String id = item.getFolder().getFolderType().apiName();
        if(id == null || id.isEmpty()) {
            return false;
        }
        List<ExpandableFolderDecorator> children = childrens.get(id);
        return children!=null && !children.isEmpty();
    }
}
