/*
 * Lists address book groups and lets the user add, rename and delete them. The list is filled by a
 * cursor loader over the groups content URI, while getGroupsFromAPI asks the server for the group
 * list through the host activity's content manager. The add button and the adapter's edit callback
 * open GroupOperationsDialogFragment, whose success listener runs getGroupsFromAPI again. A long
 * press starts a contextual action mode in which taps toggle selection. Its delete item asks for
 * confirmation before deletePackages sends one delete request for all selected groups.
 */
package pl.cyrelor.addressbook.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

import org.springframework.http.HttpStatus;

import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.fragment.AcceptDeclineDialog;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.adapters.GroupsAdapter;
import pl.cyrelor.addressbook.database.AddressProvider;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;
import pl.cyrelor.addressbook.rest.requests.DeleteGroupRequest;
import pl.cyrelor.addressbook.rest.requests.GetGroupListRequest;

public class GroupsManagementFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Shared by the group list request and the delete request.
     */
    private static final String GROUPS_CACHE_KEY = "GROUPS_CACHE_KEY";
    private ListView groupsList;
    private View addGroupBtn;
    private View editBtn;
    /**
     * Non-null only while the delete action mode is open; the item click listener uses it to
     * decide whether a tap toggles selection.
     */
    private ActionMode deleteActionMode;
    private GroupsAdapter adapter;
    /**
     * Remembered so that a new offline toast can cancel the one still on screen.
     */
    private Toast offlineToast;

    ActionMode.Callback deleteCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {

                final AcceptDeclineDialog confirmDeleteDialog = AcceptDeclineDialog.newInstance(
                        getString(R.string.delete_group_question), getString(R.string.btn_txt_delete),
                        getString(R.string.action_cancel), 0);
                confirmDeleteDialog.setAcceptListener(new AcceptDeclineDialog.AcceptListener() {
                    @Override
                    public void setAcceptResult(final boolean approved, int id) {
                        if (approved) {
                            // The selection is read before finish is called, because finishing
                            // runs onDestroyActionMode, which clears the adapter's selection.
                            ArrayList<GroupDetails> details = adapter.getSelectedItems();
                            deletePackages(details);
                        }
                        // The mode is closed whether the user accepted or declined, so declining
                        // also drops the selection.
                        deleteActionMode.finish();
                    }
                });
                confirmDeleteDialog.show(getActivity().getSupportFragmentManager(), AcceptDeclineDialog.class.getSimpleName());
                // true marks the delete item as handled; any other item returns false.
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            deleteActionMode = null;
            // Clears the reference so that the next long press starts a new mode, then empties the
            // adapter's selection.
            adapter.cleanSelection();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.groups_management_layout, null);

        groupsList = (ListView) parentView.findViewById(R.id.groups_list);
        addGroupBtn = parentView.findViewById(R.id.add_group_btn);
        editBtn = parentView.findViewById(R.id.edit_btn);

        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new GroupsAdapter(getActivity());
        adapter.setEditListener(new GroupsAdapter.EditItemListener() {
            @Override
            public void editItem(final String groupId, final String groupName) {
                // Editing needs a network connection; offline, only a toast is shown and no dialog
                // opens.
                if (CommonUtils.isOnline(getActivity())) {
                    GroupOperationsDialogFragment dialog =
                            GroupOperationsDialogFragment.newInstance(groupId, groupName, GroupOperationsDialogFragment.TYPE_EDIT);
                    dialog.setEditedListener(new GroupOperationsDialogFragment.EditedGroupListener() {
                        @Override
                        public void refreshAdapter() {
                            getGroupsFromAPI();
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), GroupOperationsDialogFragment.class.getSimpleName());
                } else {
                    showOfflineToast();
                }
            }
        });

        addGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (CommonUtils.isOnline(getActivity())) {
                    GroupOperationsDialogFragment dialog =
                            GroupOperationsDialogFragment.newInstance(null, null, GroupOperationsDialogFragment.TYPE_ADD);
                    dialog.setEditedListener(new GroupOperationsDialogFragment.EditedGroupListener() {
                        @Override
                        public void refreshAdapter() {
                            getGroupsFromAPI();
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), GroupOperationsDialogFragment.class.getSimpleName());
                } else {
                    showOfflineToast();
                }
            }
        });

        groupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside the action mode a plain tap does nothing; inside it, the tap toggles
                // that group, passing the name of the adapter's item.
                if (deleteActionMode != null) {
                    adapter.toggleSelection(position, ((GroupDetails)parent.getAdapter().getItem(position)).name);
                }
            }
        });

        groupsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The first long press opens the action mode, and later long presses only toggle;
                // returning true keeps a normal click from following.
                if (deleteActionMode == null) {
                    deleteActionMode = ((CommonBaseActivity)getActivity()).startSupportActionMode(deleteCallback);
                }
                adapter.toggleSelection(position, ((GroupDetails)parent.getAdapter().getItem(position)).name);
                return true;
            }
        });

        groupsList.setAdapter(adapter);

        // The loader fills the list from local data, and getGroupsFromAPI then asks the server for
        // a fresh list.
        getLoaderManager().initLoader(1103, null, this);
        getGroupsFromAPI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is cast to ContactsActivity, and the title is set only when that activity has a
        // toolbar.
        if (((ContactsActivity)getActivity()).getToolbar() != null) {
            ((ContactsActivity)getActivity()).getToolbar().setTitle(R.string.title_fragment_edit_groups);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects only groups whose temp_hidden column is 0, ordered by name ignoring case, so
        // "alpha" sorts before "Beta". This fragment starts only one loader, so id and args are
        // not used.
        return new CursorLoader(getActivity(), AddressProvider.URI.QUERY_GROUPS_URI,
                null, "groups.temp_hidden=0", null, "name COLLATE NOCASE");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.setGroups(data);
        // Registers the cursor for change notifications on the groups URI, so a change there makes
        // the loader deliver a new cursor.
        data.setNotificationUri(getActivity().getContentResolver(), AddressProvider.URI.QUERY_GROUPS_URI);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private void deletePackages(ArrayList<GroupDetails> groupsIds) {
        // Deleting also requires a connection; offline, a short no-connection toast is shown
        // instead.
        if (CommonUtils.isOnline(getActivity())) {
            ((ContactsActivity)getActivity()).getContentManager().execute(
                    new DeleteGroupRequest(getActivity(), groupsIds),
                    GROUPS_CACHE_KEY, -1L, new RequestListener<HttpStatus>() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            // The failure toast is skipped if the fragment is detached by the time
                            // the request ends.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.error_when_deleting_group, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onRequestSuccess(HttpStatus httpStatus) {

                        }
                    });
        } else {
            Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * No listener is passed, so nothing here reads the response; the list changes only through the
     * cursor the loader delivers.
     */
    private void getGroupsFromAPI() {
        ((ContactsActivity)getActivity()).getContentManager().execute(
                new GetGroupListRequest(getActivity()),
                GROUPS_CACHE_KEY, -1L,
                null);
    }

    private void showOfflineToast() {
        if (offlineToast != null) {
            offlineToast.cancel();
        }
        // Replaces any toast still showing, so repeated taps do not queue several messages.
        offlineToast = Toast.makeText(getActivity(), R.string.offline_addressbook, Toast.LENGTH_LONG);
        offlineToast.show();
    }
}
