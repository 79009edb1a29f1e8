/*
 * Hosts the mailbox map with an address search box and a set of on/off filters. Typed text flows
 * from onQueryTextChange to an AddressLoader, whose cursor becomes the SearchView suggestion list,
 * and picking a suggestion moves the map camera there. The public filters map is shared with
 * FilterDialog, which edits it in place and then calls applyFilters to refresh the map fragment
 * and the filter icon. Office details are shown as back-stack fragments, the search phrase and
 * filters survive recreation through saved state, and the last camera target is kept in default
 * preferences.
 */
package pl.renririo.cyvarix.modules.mailboxes;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.HashMap;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.master.ActivityDashboard;
import pl.renririo.cyvarix.modules.offices.AddressLoader;
import pl.renririo.cyvarix.modules.offices.FragmentOfficeDetails;
import pl.renririo.cyvarix.utils.Utils;

public class ActivityMailboxes extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
    private static final String TAG = "ActivityMailboxes";
    private static final String EXTRA_SEARCH_PHRASE = null;
    private static final int LOADER_ID_ADDRESSES = 321;
    public static final String EXTRA_LAT = "extra_latitude";
    public static final String EXTRA_LNG = "extra_longitude";

    /**
     * Filter keys map to enabled flags; FilterDialog writes into this instance directly, and every
     * key created in initFilters must stay present because the dialog unboxes each value.
     */
    public HashMap<String, Boolean> filters = new HashMap<>();

    private SearchView mSearchView;
    private FragmentMailboxesMap mapFragment;

    private MenuItem searchItem;
    private MenuItem filterItem;
    private SimpleCursorAdapter searchSuggestionAdapter;

    private static final String SS_SEARCH_PHRASE = "saved_state_search_phrase";
    /**
     * Last text seen by onQueryTextChange, saved across recreation and replayed when the options
     * menu is built.
     */
    private String searchPhrase;
    private static final String SS_FILTERS = "saved_state_filters";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailboxes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Restored filters replace the default map object, so other code must read this field
        // rather than hold an older reference.
        initFilters(savedInstanceState);

        mapFragment = (FragmentMailboxesMap) getSupportFragmentManager().findFragmentById(R.id.map);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // With no back-stack entry the search action is shown again; on phones it is
                // hidden while a details fragment is on the stack, and on tablets it is left as it
                // is.
                if(getSupportFragmentManager().getBackStackEntryCount() == 0){
                    searchItem.setVisible(true);
                } else {
                    if(!CommonUtils.isTablet(ActivityMailboxes.this)) {
                        searchItem.setVisible(false);
                    }
                }
            }
        });
        // Only the phrase is kept here; it is applied later in onCreateOptionsMenu, once the
        // search view exists.
        if(savedInstanceState != null){
            searchPhrase = savedInstanceState.getString(SS_SEARCH_PHRASE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen view is sent each time the activity becomes visible, not only on first
        // creation.
        Tracker googleTracker = ((NeoKartkaApp) getApplication()).getTracker();
        googleTracker.setScreenName(getString(R.string.activity_mailboxes));
        googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mailboxes, menu);
        searchItem = menu.findItem(R.id.action_search);
        filterItem = menu.findItem(R.id.action_filter);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        EditText editText = (EditText) mSearchView.findViewById(R.id.search_src_text);
        // The query listener is not attached yet at this point, so onQueryTextChange is called by
        // hand to restart the address load for the replayed text.
        if (searchPhrase != null && !searchPhrase.isEmpty()) {
            Log.i(TAG, "searchPhrase: " + searchPhrase);
            searchItem.expandActionView();
            editText.append(searchPhrase);
            onQueryTextChange(searchPhrase);
        }

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getString(R.string.action_search_address));
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(final int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(final int position) {
                if (searchSuggestionAdapter != null) {
                    CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(), getString(R.string.ga_event_category_mailboxes),
                            getString(R.string.ga_event_action_mailbox_search), "");
                    Cursor cursor = searchSuggestionAdapter.getCursor();
                    // A position beyond the current cursor's rows is ignored; column 1 is taken as
                    // the display name, while lat and lng are read by column name.
                    if (position < cursor.getCount()) {
                        cursor.moveToPosition(position);
                        String name = cursor.getString(1);
                        mSearchView.setQuery(name, true);

                        double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                        double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
                        LatLng target = new LatLng(lat, lng);

                        // Centres the map on the chosen address at zoom 14, then hides the
                        // keyboard.
                        mapFragment.getExtendedMap().animateCamera(CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().zoom(14.0f).target(target).build()));

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                // True tells SearchView the click is handled, so its default suggestion handling
                // does not run.
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The enabled icon is shown if any single filter is true; applyFilters invalidates the
        // menu so this runs again after the dialog changes them.
        boolean hasEnabledFilter = filters.containsValue(true);
        filterItem.setIcon(hasEnabledFilter ? R.drawable.ab_filter_enabled : R.drawable.ab_filter_disabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up first pops a details fragment; only with an empty back stack does it return
                // to the dashboard, clearing activities above it and finishing this one.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    Intent intent = new Intent(this, ActivityDashboard.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.action_search:
                mSearchView.setIconified(false);
                return true;
            case R.id.action_filter:
                DialogFragment dialog = new FilterDialog();
                dialog.show(getSupportFragmentManager(), "MailboxFilterDialog");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SS_SEARCH_PHRASE, searchPhrase);
        // HashMap is Serializable, and initFilters casts it back on restore.
        outState.putSerializable(SS_FILTERS, filters);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera target is stored only when the map exists, under prefs_last_lat and
        // prefs_last_lng through Utils.putDouble.
        if (mapFragment.getExtendedMap() != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            Utils.putDouble(editor, "prefs_last_lat", mapFragment.getExtendedMap().getCameraPosition().target.latitude);
            Utils.putDouble(editor, "prefs_last_lng", mapFragment.getExtendedMap().getCameraPosition().target.longitude);
            editor.apply();
        }
        Crouton.clearCroutonsForActivity(this);
    }

    /**
     * Replaces the details container with a new office fragment; popping the top back-stack entry
     * first keeps repeated calls from stacking several details entries.
     */
    public void showDetailsFragment(int officeId) {
        final FragmentOfficeDetails detailsFragment = FragmentOfficeDetails.newInstance(officeId);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.details_container, detailsFragment, FragmentOfficeDetails.class.getName());
        fragmentManager.popBackStack();
        transaction.addToBackStack(FragmentOfficeDetails.class.getName());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * Shows details fragment allowing state loss.
     *
     * @param officeId the ID of office to show details
     */
    public void showDetailsFragmentAllowingStateLoss(int officeId) {
        final FragmentOfficeDetails detailsFragment = FragmentOfficeDetails.newInstance(officeId);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.details_container, detailsFragment, FragmentOfficeDetails.class.getName());
        // Unlike showDetailsFragment nothing is popped first, so each call adds another back-stack
        // entry.
        transaction.addToBackStack(FragmentOfficeDetails.class.getName());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The phrase comes from the bundle built in onQueryTextChange under the same key.
        return new AddressLoader(this, args.getString(EXTRA_SEARCH_PHRASE));
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // A null or empty result leaves the previous suggestions in place rather than clearing
        // them.
        if (data != null && data.getCount() != 0) {
            showSuggestions(data);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }

    private void showSuggestions(final Cursor data) {
        // Only the first suggestion text column is shown, bound to the row's suggestion view.
        String[] columns = {SearchManager.SUGGEST_COLUMN_TEXT_1};
        int[] to = {R.id.suggestion};


        // The adapter is created once and then reused; changeCursor swaps in the new results and
        // closes the old cursor.
        if (searchSuggestionAdapter == null) {
            searchSuggestionAdapter = new SimpleCursorAdapter(this, R.layout.row_suggestion, data, columns, to, 0);
        } else {
            searchSuggestionAdapter.changeCursor(data);
        }

        mSearchView.setSuggestionsAdapter(searchSuggestionAdapter);

    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        searchPhrase = newText;
        // Any running load is dropped on every change, so a query shortened below three characters
        // stops updating suggestions; for example ab only clears the loader, while abc starts a
        // new load.
        getSupportLoaderManager().destroyLoader(LOADER_ID_ADDRESSES);
        if (newText.length() < 3) {
            return false;
        }

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SEARCH_PHRASE, newText);
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID_ADDRESSES);
        if (loader == null) {
            getSupportLoaderManager().initLoader(LOADER_ID_ADDRESSES, bundle, this);
        } else {
            getSupportLoaderManager().restartLoader(LOADER_ID_ADDRESSES, bundle, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        Log.i(TAG, query);
        // Returning false leaves submit handling to SearchView; the query is only logged.
        return false;
    }

    public void startNavi(double latitude, double longitude, String desc) {
        // The destination is latitude, longitude, followed by the URL-encoded description in
        // parentheses.
        Intent naviIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps/?daddr=" + latitude + ", " + longitude + "(" + Uri.encode(desc) + ")"));
        // When the Maps app is installed the intent targets its activity directly; otherwise the
        // system picks any app that handles the URL.
        if(Utils.isAppInstalled("com.google.android.apps.maps", this)) {
            naviIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        }
        startActivity(naviIntent);
    }

  private void initFilters(Bundle savedInstanceState) {
    // Saved filters replace the map as a whole; on a fresh start all four keys are created as
    // false, which FilterDialog relies on.
    if(savedInstanceState != null && savedInstanceState.containsKey(SS_FILTERS)) {
      filters = (HashMap<String, Boolean>) savedInstanceState.getSerializable(SS_FILTERS);
    } else {
      filters.put("filter_handicapped", false);
      filters.put("filter_pos_inside", false);
      filters.put("filter_pos_outside", false);
      filters.put("filter_pos_other", false);
    }
  }

  /**
   * Called by FilterDialog after edits: the map fragment is asked to apply the filters, and the
   * menu is invalidated so onPrepareOptionsMenu updates the icon.
   */
  public void applyFilters() {
    mapFragment.applyFilters();
    supportInvalidateOptionsMenu();
  }
}
