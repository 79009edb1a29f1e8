/*
 * Lets the user choose group filters in an AlertDialog whose list of groups comes from a
 * CursorLoader on the groups provider URI, while a group-list network request refreshes that
 * store. The filter map passed in through the arguments seeds FiltersAdapter; row taps and the
 * "check all" row edit it, and Save hands adapter.getFilters() to the listener set through
 * setFiltersListener. onCreateDialog must build the views first, because onActivityCreated
 * attaches the adapter and starts the loader on them.
 */
package pl.cyrelor.addressbook.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.HashMap;

import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.adapters.FiltersAdapter;
import pl.cyrelor.addressbook.database.AddressProvider;
import pl.cyrelor.addressbook.rest.requests.GetGroupListRequest;

public class FiltersDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String FILTER_PASSER = "FILTER_PASSER";
    private ListView filtersContainer;
    private FiltersAdapter adapter;
    private HashMap<String, Boolean> filters;
    private Dialog dialog;
    private FiltersListener listener;
    private CheckedTextView checkAll;

    /**
     * The map is serialized into the arguments so it survives recreation; null stands for no
     * filter.
     */
    public static FiltersDialogFragment newInstance(HashMap<String, Boolean> filters) {
        FiltersDialogFragment fragment = new FiltersDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(FILTER_PASSER, filters);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the caller passed null, which happens until a filter has first been saved.
        filters = (HashMap<String, Boolean>) getArguments().getSerializable(FILTER_PASSER);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_filters, null);
        filtersContainer = (ListView) view.findViewById(R.id.filters_container);

        checkAll = (CheckedTextView) view.findViewById(R.id.check_all);
        builder.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // listener is set through setFiltersListener. It is a plain field and is not
                // restored after recreation, so Save then passes nothing back.
                if (listener != null) {
                    listener.changeFilters(adapter.getFilters());
                }
            }
        });

        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        builder.setTitle(R.string.filters_title);
        builder.setView(view);

        dialog = builder.create();

        // The fetch has no listener; fetched groups reach the list only through the provider and
        // the loader.
        getGroupsFromAPI();
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 1103 belongs to this fragment's own LoaderManager. The adapter is created right after
        // and before any load result, so onLoadFinished always finds it.
        getLoaderManager().initLoader(1103, null, this);
        adapter = new FiltersAdapter(getActivity(), filters);

        filtersContainer.setAdapter(adapter);
        filtersContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A row tap flips its check mark; checking a group also unchecks "check all".
                // adapter.setFilter records the tapped position either way.
                CheckedTextView checkedTextView = (CheckedTextView) view;
                if (checkedTextView.isChecked()) {
                    checkedTextView.setChecked(false);
                } else {
                    checkedTextView.setChecked(true);
                    checkAll.setChecked(false);
                }
                adapter.setFilter(i);
            }
        });

        // No incoming map means every group is shown, so "check all" starts checked.
        if (filters == null) {
            checkAll.setChecked(true);
        }

        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping an unchecked "check all" checks it and clears the adapter's filters.
                // Tapping it when already checked only unchecks it and leaves the filters as they
                // are.
                CheckedTextView checkBox = (CheckedTextView) view;
                if (!checkBox.isChecked()) {
                    checkBox.setChecked(true);
                    adapter.cleanFilters();
                } else {
                    checkBox.setChecked(false);
                }
            }
        });
    }

    private void getGroupsFromAPI() {
        ((ContactsActivity) getActivity()).getContentManager().execute(new GetGroupListRequest(getActivity()), "GROUPS_CACHE_KEY", -1L, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Every column of the groups query, ordered by name ignoring case.
        return new CursorLoader(getActivity(), AddressProvider.URI.QUERY_GROUPS_URI,
                null, // all cols
                null, // selection
                null, // selection value
                "name COLLATE NOCASE"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor goes to the adapter, and the notification URI makes the loader reload when
        // the provider reports changes to the groups.
        adapter.setCursor(data);

        data.setNotificationUri(getActivity().getContentResolver(),
                AddressProvider.URI.QUERY_GROUPS_URI);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void setFiltersListener(FiltersListener listener) {
        this.listener = listener;
    }

    public interface FiltersListener {
        void changeFilters(HashMap<String, Boolean> filters);
    }
}
