/*
 * Shows the tracked packages from the content provider in a swipe-to-refresh list, optionally
 * filtered by a search phrase, and opens a package's details either in a second pane or in a
 * separate activity. One cursor loader feeds the adapter, while clicks, the add dialog and each
 * finished load steer the adapter's selected package id, which is kept across recreation through
 * the saved state. A long click starts a delete action mode in which clicks mark rows instead of
 * opening them. A SpiceManager started in onAttach and stopped in onDetach runs the tracking
 * import, and a swipe starts the package download service.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.cyvarix.common.rest.CyvarixBaseSpiceService;
import pl.cyvarix.common.utils.AppSettingsHelper;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.DividerItemDecoration;
import pl.cyrelor.addressbook.views.EmptyRecyclerView;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.data.CyvarixProvider;

public class FragmentTrackingList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key under which setSearchPhrase hands the phrase to onCreateLoader.
     */
    private static final String EXTRA_SEARCH_PHRASE = "extra_search_phrase";
    /**
     * Saved-state key for the selected package id, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    private static final String SS_CURRENT_ID = "saved_state_current_id";
    /**
     * The same id is used by initLoader and restartLoader, so a new search replaces the existing
     * loader instead of adding a second one.
     */
    private static final int LOADER_ID = 126;
    public static final int RESULT_QR_SCAN = 245;
    /**
     * Back stack entry name used when showDetails is asked to push the details replacement.
     */
    private static final String BS_REPLACE_DETAILS = "replace_details";
    /**
     * Tag given to the details fragment; selectPackage looks it up so that details already on
     * screen are not replaced on every load.
     */
    protected static final String DETAILS_FRAGMENT = "details_fragment";

    private EmptyRecyclerView recyclerView;
    private PackageListRecyclerAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private TextView empty;
    private SpiceManager contentManager;
    /**
     * Picks which empty-list message and click action onLoadFinished installs.
     */
    private boolean isSearchPhraseUsed = false;
    /**
     * Non-null only while delete mode is active; the click listener and onLoadFinished check it to
     * change their behaviour.
     */
    private ActionMode deleteActionMode;

    public FragmentTrackingList() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_package_list, container, false);

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.cyvarix_red, R.color.cyvarix_red_dark, R.color.dark_grey,
                R.color.cyvarix_red);

        recyclerView = (EmptyRecyclerView) v.findViewById(R.id.packages);

        empty = (TextView) v.findViewById(R.id.empty);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new manager is created on each attach and paired with shouldStop in onDetach, so
        // requests run only while the fragment is attached.
        contentManager = new SpiceManager(CyvarixBaseSpiceService.class);
        contentManager.start(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        contentManager.shouldStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeLayout.setOnRefreshListener(this);
        adapter = new PackageListRecyclerAdapter(getActivity());
        // Restores the previous selection before the adapter receives any data, so onLoadFinished
        // does not fall back to the first row.
        if (savedInstanceState != null) adapter.setSelectedPackageId(savedInstanceState.getString(SS_CURRENT_ID));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setEmptyView(empty);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((pos, id) -> {

            // In delete mode a click marks the row instead of opening it, and the action mode is
            // closed when markPackageToDelete returns true.
            if (deleteActionMode != null) {
                hideActionModeForEmptyList(adapter.markPackageToDelete(pos));
            } else {
                adapter.setSelectedPackageId(id);
                if (CommonUtils.hasTwoPanes(getActivity())) {
                    // Inside this two-pane branch the back-stack flag evaluates to false, so the
                    // details replacement is not pushed to the back stack.
                    showDetails(id, !(CommonUtils.hasTwoPanes(getActivity())));
                } else {
                    Intent intent = new Intent(getActivity(), ActivityTrackingDetails.class);
                    intent.putExtra("extra_package_id", id);
                    startActivity(intent);
                }
                adapter.markPackageAsSeen(id);
                // Notifying the loader's URI makes the cursor loader re-query, so the seen state
                // is redrawn.
                getActivity().getContentResolver().notifyChange(Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), null);
            }
        });

        // Returning true consumes the long click; the action mode is started only once and later
        // long clicks just mark more rows.
        adapter.setOnItemLongClickListener(position -> {
            if (deleteActionMode == null) {
                deleteActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(deleteCallback);
            }
            hideActionModeForEmptyList(adapter.markPackageToDelete(position));
            return true;
        });
    }

    /**
     * Saves the current selection when delete mode opens and restores it when the mode closes, so
     * marking rows does not lose the opened package.
     */
    ActionMode.Callback deleteCallback = new ActionMode.Callback() {
        private String lastSelectedId;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            lastSelectedId = adapter.getSelectedPackageId();
            adapter.removeSelection();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu inflated in onCreateActionMode
            // needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    // The empty check guards deletePackages, which builds an IN list that needs at
                    // least one id.
                    if (!adapter.getSelectedItems().isEmpty()) {
                        deletePackages(adapter.getSelectedItems());
                    }
                    deleteActionMode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so that the reload triggered by the deletion selects rows normally
            // again.
            deleteActionMode = null;
            adapter.setSelectedPackageId(lastSelectedId);
            adapter.clearMarkedPackages();
            // In two panes the details pane is rebuilt for the restored selection after marks are
            // cleared.
            if (CommonUtils.hasTwoPanes(getActivity())) {
                showDetails(adapter.getSelectedPackageId(), false);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onAttach has already started contentManager by this point, which processTrackingRequest
        // needs to execute its request.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        refreshPackagesInfo();
        processTrackingRequest();
    }

    private void processTrackingRequest() {
        AppSettingsHelper settingsHelper = new AppSettingsHelper(getActivity());
        // The import runs only when an account exists and automatic adding of packages is switched
        // on in the settings.
        if (AccountUtils.getAccount(getActivity()) != null) {
            if (settingsHelper.isAutoAddingPackagesActive()) {
                GetTrackingsRequest getTrackingsRequest = new GetTrackingsRequest(getActivity());
                contentManager.execute(getTrackingsRequest, null);
            }
        }
    }

    private void refreshPackagesInfo() {
        Intent intent = new Intent(getActivity(), ServiceDownloadPackages.class);
        getActivity().startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_add_package_no:
                addPackageId();
                ((ActivityTracking) getActivity()).clearSearchView();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addPackageId() {

        FragmentTrackingAddPackageDialog dialog = new FragmentTrackingAddPackageDialog();
        dialog.setPackageAddedListener(packageId -> {
            if (CommonUtils.hasTwoPanes(getActivity())) {
                adapter.setSelectedPackageId(packageId);
                showDetails(packageId, false);
            }
        });
        dialog.show(getFragmentManager(), FragmentTrackingAddPackageDialog.class.getName());
    }

    /**
     * Replaces whatever is in container1 with a details fragment for the given id, tagged so
     * selectPackage can find it; backStack decides whether Back returns to the previous details.
     */
    public void showDetails(String id, boolean backStack) {
        android.app.FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.container1, FragmentTrackingDetails.newInstance(id), DETAILS_FRAGMENT);
        if (backStack) {
            transaction.addToBackStack(BS_REPLACE_DETAILS);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss lets this run from loader and dialog callbacks even after the
        // state has been saved, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "hidden!=1";
        String[] selectionArgs = null;
        if (args != null) {
            // The phrase is wrapped for a substring match, e.g. "AB12" becomes "%AB12%".
            String pattern = "%" + args.getString(EXTRA_SEARCH_PHRASE) + "%";
            // AND binds tighter than OR, so a row matches when it is not hidden and either its
            // name or its _id contains the phrase.
            selection += " AND name LIKE ? OR _id LIKE ? AND hidden!=1";
            selectionArgs = new String[]{pattern, pattern};
        }
        // The progress_level column is a subquery that takes the level of the package's most
        // recent event by datetime; rows sort newest start date first, ties by _id.
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), new String[]{
                "_id",
                "name",
                "type",
                "status",
                "date_start",
                "created",
                "is_neostamp",
                "(SELECT progress_level FROM event_status JOIN package_event ON event_status.code=package_event.code WHERE package_id=_id ORDER BY datetime DESC LIMIT 1) AS progress_level",
                "has_seen",
                "is_package",
                "is_new",
                "is_manually_added",
        }, selection, selectionArgs, "date_start DESC, _id ASC");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Registering the list URI makes later notifyChange calls on it reload this cursor.
        cursor.setNotificationUri(getActivity().getContentResolver(), Uri.parse(CyvarixProvider.CONTENT_URI + "/101"));
        swipeLayout.setRefreshing(false);

        // A search with no hits gets a non-clickable message, while an empty list without a search
        // offers adding a package on tap.
        if (isSearchPhraseUsed) {
            empty.setText(R.string.no_packages_searched);
            empty.setOnClickListener(null);
        } else {
            empty.setText(R.string.no_packages);
            empty.setOnClickListener(v -> addPackageId());
        }

        adapter.setPackages(cursor);

        Log.i("SETTING_PACKAGES", DatabaseUtils.dumpCursorToString(cursor));

        // Swipe refresh is disabled for an empty list and enabled again once rows exist.
        if (cursor.getCount() == 0) {
            swipeLayout.setEnabled(false);
        } else {
            swipeLayout.setEnabled(true);
            // When nothing is selected and delete mode is off, the first row becomes the
            // selection.
            if (adapter.getSelectedPackageId() == null && deleteActionMode == null) {
                cursor.moveToFirst();
                adapter.setSelectedPackageId(cursor.getString(cursor.getColumnIndex("_id")));
            }

            // Runs on every non-empty load, after the selection is settled, so the details shown
            // match the current data.
            checkIFNew(cursor);
            selectPackage();
        }
    }

    private void selectPackage() {
        // Details are shown only in two-pane layout, only when no details fragment is present yet,
        // and only if the selected id is still in the adapter.
        if (CommonUtils.hasTwoPanes(getActivity()) && getFragmentManager().findFragmentByTag(DETAILS_FRAGMENT) == null &&
                adapter.findPackagePosition(adapter.getSelectedPackageId()) >= 0) {
            showDetails(adapter.getSelectedPackageId(), false);
        }
    }

    /**
     * Scans every row for is_new equal to 1; if any is found, one notice is shown and the flag is
     * then reset.
     */
    private void checkIFNew(Cursor cursor) {
        boolean newPackage = false;
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            if (cursor.getInt(cursor.getColumnIndex("is_new")) == 1) {
                newPackage = true;
            }
            cursor.moveToNext();
        }
        if (newPackage) {
            ((ActivityTracking) getActivity()).showNewAddedCrouton();
            clearNewFlag(cursor);
        }
    }

    /**
     * Resets is_new to 0 for every row in the cursor, one update per _id, not just the rows that
     * were new.
     */
    private void clearNewFlag(Cursor cursor) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContentValues values = new ContentValues();
            values.put("is_new", 0);
            getActivity().getContentResolver().update(Uri.parse(CyvarixProvider.CONTENT_URI + "/301"), values, "_id=?",
                    new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
            cursor.moveToNext();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selection read back in onViewCreated when the fragment is recreated.
        outState.putString(SS_CURRENT_ID, adapter.getSelectedPackageId());
    }

    public void setSearchPhrase(String phrase) {
        Bundle bundle = null;
        // A null or empty phrase restarts the loader with no arguments, which drops the search
        // filter and brings back the default empty message.
        if (phrase != null && !phrase.isEmpty()) {
            isSearchPhraseUsed = true;
            bundle = new Bundle();
            bundle.putString(EXTRA_SEARCH_PHRASE, phrase);
        } else {
            isSearchPhraseUsed = false;
        }
        getLoaderManager().restartLoader(LOADER_ID, bundle, this);
    }

    @Override
    public void onRefresh() {
        // The missing-connection notice is only shown; the refresh below still goes ahead.
        checkConnection();

        CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getActivity().getApplication(),
                getString(R.string.ga_event_category_tracking),
                getString(R.string.ga_event_action_tracking_refresh), "");

        // The download service is started only while the fragment is attached to an activity.
        if (getActivity() != null) {
            refreshPackagesInfo();
        }
    }

    private void checkConnection() {
        if (!CommonUtils.isOnline(getActivity())) CommonUtils.showNoConnectionCrouton(getActivity());
    }

    private void deletePackages(ArrayList<PackageItem> items) {
        // Builds one placeholder per item, e.g. three items give "(?,?,?," which the trailing cut
        // and closing bracket turn into "(?,?,?)".
        String whereString = "(";
        String[] whereArgs = new String[items.size()];
        int i = 0;
        for (PackageItem item : items) {
            whereString += "?,";
            whereArgs[i++] = item.id;
        }
        whereString = whereString.substring(0, whereString.length() - 1);
        whereString += ")";
        NotifyingQueryHandler queryHandler = new NotifyingQueryHandler(getActivity(), Uri.parse(CyvarixProvider
                .CONTENT_URI + "/101"), null);
        // The delete runs asynchronously through the query handler, which is given the list URI so
        // the loader can reload after rows are removed.
        queryHandler.startDelete(123, null, Uri.parse(CyvarixProvider.CONTENT_URI + "/401"), "_id IN " + whereString, whereArgs);
    }

    public void markPackagesAsSeen() {
        if (adapter != null) adapter.markPackagesAsSeen();
    }

    /**
     * Closes delete mode when the flag from markPackageToDelete is true; false leaves it open.
     */
    private void hideActionModeForEmptyList(boolean deletablePackages) {
        if (deletablePackages) deleteActionMode.finish();
    }
}
