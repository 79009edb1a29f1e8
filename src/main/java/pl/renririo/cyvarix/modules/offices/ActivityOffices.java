/*
 * Runs the offices map screen. onCreate sets up the toolbar, restores or initialises the filter
 * flags and, when the intent carries coordinates, asks the map fragment to show that office. The
 * menu's search view starts an address-suggestion loader once the query has three characters, and
 * picking a suggestion moves the camera there. applyFilters pushes the shared filters map to the
 * map and refreshes the filter icon. Office details sit in details_container with at most one
 * back-stack entry, and on destroy the last camera target is saved to default preferences.
 */
package pl.renririo.cyvarix.modules.offices;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.HashMap;

import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.master.ActivityDashboard;
import pl.renririo.cyvarix.utils.Utils;

/**
 * Hosts the offices map (layout id map) and the office details. Started from the dashboard, and
 * from the tracking details with the coordinates and title of an office to centre on and mark.
 */
public class ActivityOffices extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
    private static final String EXTRA_SEARCH_PHRASE = "search_phrase";
    /**
     * Id of the single address-suggestion loader, which each query change destroys and creates
     * again.
     */
    private static final int LOADER_ID_ADDRESSES = 321;
    public static final String EXTRA_LAT = "extra_latitude";
    public static final String EXTRA_LNG = "extra_longitude";
    public static final String EXTRA_TITLE = "extra_title";
    private static final String SS_FILTERS = "saved_state_filters";

    /**
     * Filter flags by key. FragmentOfficesMap and FilterAdapter unbox every value, so all ten
     * keys are always present.
     */
    public HashMap<String, Boolean> filters = new HashMap<>();

    private FragmentOfficesMap mapFragment;
    private SearchView searchView;
    private MenuItem filterItem;
    /**
     * Created by the first non-empty load and reused afterwards with each new cursor.
     */
    private SimpleCursorAdapter searchSuggestionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offices);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initFilters(savedInstanceState);
        mapFragment = (FragmentOfficesMap) getSupportFragmentManager().findFragmentById(R.id.map);

        // An office passed in (from the tracking details) is centred and marked once the map is
        // ready.
        Intent intent = getIntent();
        // Runs only on a fresh start and only when both coordinates are present; a missing title
        // is passed on as null.
        if (savedInstanceState == null && intent.hasExtra(EXTRA_LAT) && intent.hasExtra(EXTRA_LNG)) {
            mapFragment.showOffice(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0),
                    intent.getStringExtra(EXTRA_TITLE));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offices, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // searchView and filterItem are first set here, so onPrepareOptionsMenu and the suggestion
        // code depend on the menu having been created.
        filterItem = menu.findItem(R.id.action_filter);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.action_search_address));
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves keyboard selection of a suggestion to SearchView.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = searchSuggestionAdapter == null ? null : searchSuggestionAdapter.getCursor();
                // The position must lie inside the current cursor; otherwise nothing moves, though
                // the click is still consumed.
                if (cursor != null && position < cursor.getCount()) {
                    cursor.moveToPosition(position);
                    // The text of cursor column 1 goes into the search box, and false means the
                    // query is not submitted.
                    searchView.setQuery(cursor.getString(1), false);
                    LatLng target = new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")),
                            cursor.getDouble(cursor.getColumnIndex("lng")));
                    // Centres the map on the suggestion's lat and lng columns at zoom 14.
                    mapFragment.getExtendedMap().animateCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder().zoom(14.0f).target(target).build()));
                    // The keyboard is hidden only when some view has focus, since that view's
                    // window token is needed.
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                // True tells SearchView the click is handled, so its own suggestion handling does
                // not run.
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any filter set to true shows the enabled icon, and all false shows the disabled one;
        // with only filter_atm on, the icon is enabled.
        filterItem.setIcon(filters.containsValue(true) ? R.drawable.ab_filter_enabled : R.drawable.ab_filter_disabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With a details entry on the back stack, home just closes the details. Otherwise
                // it returns to the dashboard, where CLEAR_TOP removes the activities above an
                // existing dashboard, and this screen finishes.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    Intent intent = new Intent(this, ActivityDashboard.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                return true;
            case R.id.action_search:
                searchView.setIconified(false);
                return true;
            case R.id.action_filter:
                DialogFragment dialog = new FilterDialog();
                dialog.show(getSupportFragmentManager(), "OfficeFilterDialog");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The HashMap is Serializable, so the flags survive recreation and initFilters reads them
        // back.
        outState.putSerializable(SS_FILTERS, filters);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The last camera target is where the map starts next time (FragmentOfficesMap reads it).
        if (mapFragment != null && mapFragment.getExtendedMap() != null) {
            CameraPosition position = mapFragment.getExtendedMap().getCameraPosition();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            Utils.putDouble(editor, "prefs_last_lat", position.target.latitude);
            Utils.putDouble(editor, "prefs_last_lng", position.target.longitude);
            // apply writes in the background, so onDestroy is not held up by the disk.
            editor.apply();
        }
        Crouton.clearCroutonsForActivity(this);
    }

    /**
     * Shows the office's details over the map (beside it on tablets); a previous details entry is
     * popped first, so the back stack holds one at most.
     */
    public void showDetailsFragment(int officeId) {
        FragmentOfficeDetails detailsFragment = FragmentOfficeDetails.newInstance(officeId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.details_container, detailsFragment, FragmentOfficeDetails.class.getName());
        // The pop is queued before this transaction's commit. With office A's details open,
        // opening B removes A's entry and then adds B's; with no entry, the pop does nothing.
        fragmentManager.popBackStack();
        transaction.addToBackStack(FragmentOfficeDetails.class.getName());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    public void applyFilters() {
        // Invalidating the menu makes onPrepareOptionsMenu recompute the icon from the changed
        // flags.
        mapFragment.applyFilters();
        supportInvalidateOptionsMenu();
    }

    private void initFilters(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(SS_FILTERS)) {
            filters = (HashMap<String, Boolean>) savedInstanceState.getSerializable(SS_FILTERS);
        } else {
            // A fresh start sets all ten keys to false, so every lookup finds a value and the
            // filter icon starts disabled.
            for (String key : new String[]{"filter_open", "filter_cyvarix", "filter_pocztex", "filter_atm",
                    "filter_chargephone", "filter_collect", "filter_pobox", "filter_ecommerce",
                    "filter_handicapped", "filter_tez"}) {
                filters.put(key, false);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is the bundle built in onQueryTextChange, the only place this loader is started.
        return new AddressLoader(this, args.getString(EXTRA_SEARCH_PHRASE));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty result returns early, so the previous suggestions stay in the adapter.
        if (data == null || data.getCount() == 0) {
            return;
        }
        if (searchSuggestionAdapter == null) {
            searchSuggestionAdapter = new SimpleCursorAdapter(this, R.layout.row_suggestion, data,
                    new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{R.id.suggestion}, 0);
        } else {
            // changeCursor also closes the adapter's old cursor.
            searchSuggestionAdapter.changeCursor(data);
        }
        searchView.setSuggestionsAdapter(searchSuggestionAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The loader is destroyed first because initLoader would otherwise reuse the existing
        // loader with its old phrase. Under three characters no new loader starts: "ab" stops
        // here, while "abc" starts a search.
        getSupportLoaderManager().destroyLoader(LOADER_ID_ADDRESSES);
        if (newText.length() < 3) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SEARCH_PHRASE, newText);
        getSupportLoaderManager().initLoader(LOADER_ID_ADDRESSES, bundle, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves a submit to SearchView's default handling; suggestions come only
        // from text changes.
        return false;
    }
}
