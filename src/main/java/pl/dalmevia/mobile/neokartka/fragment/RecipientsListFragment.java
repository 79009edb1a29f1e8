/*
 * Shows the recipients held by the hosting activity in a list with one header row. A tap on the
 * header opens an empty details form, and a tap on a recipient opens that recipient's details; a
 * long press starts a contextual mode where taps select rows for deletion. onResume reloads the
 * list from the activity, which must implement RecipientsListProvider, and hands it to the adapter
 * built in onCreateView. The editable flag from the arguments gates every tap and long press.
 * While deleteActionMode is non-null the list is in selection mode, which changes what a tap does.
 * The accept menu item pops the back stack.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.dalmevia.mobile.neokartka.activities.ReverseActivity;
import pl.dalmevia.mobile.neokartka.adapters.RecipientsListAdapter;
import pl.dalmevia.mobile.neokartka.rest.entities.Recipient;
import pl.renririo.neokartka.R;

public class RecipientsListFragment extends Fragment {

    /**
     * Argument key for the editable flag; when the fragment has no arguments, editable keeps its
     * default of true.
     */
    private static final String ARG_EDITABLE = "isEditable";

    private List<Recipient> recipientsList;
    private ListView recipientsListView;
    private RecipientsListAdapter adapter;
    /**
     * Overwritten only in onActivityCreated and only when arguments exist, so a fragment made by
     * the no-argument factory stays editable.
     */
    private boolean editable = true;
    private ActionMode deleteActionMode;
    /**
     * Set by setStartFromReverse and consumed once in onResume, where it auto-opens a blank
     * details form for an empty list.
     */
    private boolean freshStart;

    public static RecipientsListFragment newInstance(boolean isEditable) {
        RecipientsListFragment recipientsListFragment = new RecipientsListFragment();
        Bundle args = new Bundle();
        // Stored as a boxed Boolean through putSerializable; onActivityCreated reads it back with
        // getBoolean, which accepts that boxed value.
        args.putSerializable(ARG_EDITABLE, isEditable);
        recipientsListFragment.setArguments(args);
        return recipientsListFragment;
    }

    /**
     * Creates the fragment without arguments, so editable stays true.
     */
    public static RecipientsListFragment newInstance() {
        return new RecipientsListFragment();
    }

    public RecipientsListFragment() {
        //empty constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked and the accept item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recipient_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.accept) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.recipients_list_fragment, container, false);
        adapter = new RecipientsListAdapter(inflater);
        recipientsListView = (ListView) rv.findViewById(R.id.recipients_list);
        recipientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editable) {
                    // ListView positions count the header row, so the header count is subtracted:
                    // with one header, the header itself maps to -1 and position 3 maps to
                    // recipient index 2.
                    int internalPosition = position - recipientsListView.getHeaderViewsCount();
                    // In selection mode a tap toggles the row's selection instead of opening
                    // details.
                    if (deleteActionMode != null) {
                        adapter.toggleSelection(internalPosition);
                    }
                    else {
                        // A negative index means the header row was tapped, which opens a blank
                        // form for a new recipient.
                        if (internalPosition < 0) {
                            showRecipientsDetailsFragment(null);
                        }
                        else {
                            showRecipientsDetailsFragment(recipientsList.get(internalPosition));
                        }
                    }
                }
            }
        });
        recipientsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (editable) {
                    int internalPosition = position - recipientsListView.getHeaderViewsCount();
                    if (deleteActionMode == null) {
                        // The first long press starts the delete action mode, and every long
                        // press, including that first one, toggles its row.
                        deleteActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(deleteCallback);
                    }
                    adapter.toggleSelection(internalPosition);
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // for the same touch.
                return true;
            }
        });
        // The header is added before setAdapter, since older ListView versions reject headers
        // added after an adapter is set.
        recipientsListView.addHeaderView(inflater.inflate(R.layout.item_recipient_header, null));
        recipientsListView.setAdapter(adapter);
        return rv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read here rather than in onCreate, so editable is settled before the list
        // is first filled in onResume.
        if (getArguments() != null) {
            editable = getArguments().getBoolean(ARG_EDITABLE, true);
        }
        // resume ActionBar state
        android.support.v7.app.ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Resets the action bar: custom view off, title shown, and the up button and home button
        // disabled.
        supportActionBar.setDisplayShowCustomEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setTitle(R.string.recipients_list_title);
        supportActionBar.setDisplayHomeAsUpEnabled(false);
        supportActionBar.setHomeButtonEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-enables up and home navigation on the shared action bar once this list is gone,
        // undoing onActivityCreated.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so edits made in the details fragment or deletions done by the
        // activity show up when returning here.
        recipientsList = ((RecipientsListProvider) getActivity()).getRecipients();
        // Opens a blank form only for an empty list on a fresh start; clearing the flag stops the
        // form reopening when the user comes back with the list still empty.
        if (recipientsList.size() < 1 && freshStart) {
            showRecipientsDetailsFragment(null);
            freshStart = false;
        }
        adapter.setData(recipientsList);
    }

    /**
     * A null recipient gives a blank RecipientDetailsFragment; otherwise the form is prefilled
     * through newInstance. The transaction replaces the subfragments container and is added to the
     * back stack under the class's simple name, so Back returns to this list.
     */
    private void showRecipientsDetailsFragment(Recipient recipient) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The same pair of animations serves entering, leaving and both directions of a back-stack
        // pop.
        transaction.setCustomAnimations(R.anim.fade_in_scaling,
                R.anim.fade_out_scaling,
                R.anim.fade_in_scaling,
                R.anim.fade_out_scaling);
        RecipientDetailsFragment details;
        if (recipient == null) {
            details = new RecipientDetailsFragment();
        }
        else {
            details = RecipientDetailsFragment.newInstance(recipient);
        }
        transaction.replace(R.id.subfragments_container, details, RecipientDetailsFragment.class.getSimpleName());
        transaction.addToBackStack(RecipientDetailsFragment.class.getSimpleName());
        transaction.commit();
    }

    /**
     * Callback for the contextual delete mode started by a long press.
     */
    ActionMode.Callback deleteCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed when the mode is
            // refreshed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {
                ((ReverseActivity) getActivity()).removeRecipients(adapter.getSelectedItems());
                deleteActionMode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field returns taps to opening details; cleanSelection drops any rows
            // still marked.
            deleteActionMode = null;
            adapter.cleanSelection();
        }
    };

    /**
     * Contract the hosting activity must meet; onResume casts the activity to it.
     */
    public interface RecipientsListProvider {
        ArrayList<Recipient> getRecipients();
    }

    /**
     * Mark fragment as freshly started.
     */
    public void setStartFromReverse() {
        // Takes effect only if called before the fragment's next onResume.
        freshStart = true;
    }
}
