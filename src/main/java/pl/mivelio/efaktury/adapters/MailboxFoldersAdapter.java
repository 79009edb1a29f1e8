/*
 * ListView adapter for a flat list of mailbox folders. Rows are folders, subfolders, or entries
 * with no folder type, which are drawn as disabled empty rows. Each typed row gets a holder in its
 * tag that shows the folder's title, icon and count, with the count hidden when it is zero.
 */
package pl.mivelio.efaktury.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment.MailboxFolder;

public class MailboxFoldersAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MailboxFolder> folderList;

    public MailboxFoldersAdapter(LayoutInflater inflater, List<MailboxFolder> folderList) {
        this.inflater = inflater;
        this.folderList = folderList;
    }

    @Override
    public int getCount() {
        return folderList.size();
    }

    @Override
    public Object getItem(int position) {
        return folderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // The count has to cover the three values 0, 1 and 2 returned by getItemViewType, so
        // ListView only recycles rows between matching types.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // A folder maps to 0, a subfolder to 1, and an entry with no folder type to 2.
        if (folderList.get(position).getFolderType() != null){
            return folderList.get(position).isSubfolder() ? 1 : 0;
        } else {
            return 2;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows without a folder type cannot be clicked or selected.
        return ((MailboxFolder)getItem(position)).getFolderType() != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View currentRow = null;
        MailboxFolder folder = (MailboxFolder)getItem(position);
        int currentResource = 0;
        // Rows without a type are inflated fresh on every call and never take a recycled view.
        if (folder.getFolderType() == null) {
            convertView = inflater.inflate(R.layout.row_folder_empty, parent, false);
            return convertView;
        }

        // Since ListView only offers a convertView of the same view type, a recycled row already
        // has the layout matching isSubfolder and a holder in its tag.
        if (convertView == null){
            currentResource = folder.isSubfolder() ? R.layout.row_folder_sub : R.layout.row_folder;
            currentRow = inflater.inflate(currentResource, parent, false);
            ViewHolder holder = new ViewHolder(currentRow);
            currentRow.setTag(holder);
        }
        else{
            currentRow = convertView;
        }

        ViewHolder holder = (ViewHolder)currentRow.getTag();
        holder.inject(folder);
        return currentRow;
    }



    private static class ViewHolder{
        TextView title;
        TextView count;
        ImageView imageview;

        View divider;


        public ViewHolder(View view){
            title = (TextView)view.findViewById(R.id.mailbox_folder_title);
            count = (TextView)view.findViewById(R.id.mailbox_folder_count);
            imageview = (ImageView)view.findViewById(R.id.mailbox_folder_image);

            divider = view.findViewById(R.id.divider);


        }

        public void inject(MailboxFolder folder){
            title.setText(folder.getTitleResId());

            // INVISIBLE rather than GONE keeps the count's space, so rows with and without a count
            // stay aligned. The VISIBLE branch restores a count hidden on a recycled row.
            if (folder.getDisplayCount() == 0){
                count.setVisibility(View.INVISIBLE);
            }
            else{
                count.setVisibility(View.VISIBLE);
                count.setText(String.valueOf(folder.getDisplayCount()));
            }
            imageview.setImageResource(folder.getIconResId());
        }
    }
}
