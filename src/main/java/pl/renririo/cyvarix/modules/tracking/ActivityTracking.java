/*
 * Runs the package tracking screen. On first launch it opens a tracking id found in the intent
 * URI, either in the list fragment (two panes) or in a details activity. It shows a banner that is
 * fetched through a SpiceManager, or reused from a cached item. It passes search text to the list
 * fragment, and hands QR scan results for request code 245 to the add-package dialog. The
 * SpiceManager runs only between onStart and onStop. The id-opened flag, search phrase, crouton
 * flag and banner are kept across recreation through the saved instance state.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.rest.CyvarixBaseSpiceService;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.UriSchemeManager;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.master.ActivityDashboard;
import pl.renririo.cyvarix.modules.tracking.banner.ActivityBanner;
import pl.renririo.cyvarix.modules.tracking.banner.BannerItem;
import pl.renririo.cyvarix.modules.tracking.banner.BannerList;
import pl.renririo.cyvarix.modules.tracking.crouton.CroutonNewTrackingAddedView;

public class ActivityTracking extends AppCompatActivity implements SearchView.OnQueryTextListener {

	/**
	 * Saved-state keys for the cached banner and for whether the added-package crouton was
	 * showing.
	 */
	public static final String ARGS_BANNER = "banner";
	public static final String CROUTON_EXTRA = "croutonShowing";

	private SpiceManager contentManager;
	private final String ARG_READ = "ARG_READ";
	/**
	 * Becomes true once the URI's tracking id has been opened, and is restored from saved state so
	 * a recreated activity does not open it again.
	 */
	private boolean argRead;

	private static final String SS_SEARCH_PHRASE = "saved_state_search_phrase";

	/**
	 * Last search text. It survives recreation and is pushed back into the search view when the
	 * menu is built.
	 */
	private String searchPhrase;
	private SearchView mSearchView;
	private MenuItem searchItem;

	private ImageView banner;

	/**
	 * Last banner actually displayed. Only populateBanner sets it, onStart reuses it to avoid a
	 * refetch, and onDestroy clears it.
	 */
	private BannerItem cachedItem = null;

	private CroutonNewTrackingAddedView croutonView;

	/**
	 * Non-null while the added-package crouton is showing. Only its null-ness is saved.
	 */
	private Crouton addedCrouton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking);

		// The saved state is read before the URI check, so a restored argRead stops the tracking
		// id from opening a second time.
		if (savedInstanceState != null) {

			argRead = savedInstanceState.getBoolean(ARG_READ);
			searchPhrase = savedInstanceState.getString(SS_SEARCH_PHRASE);
		}

		// Created here but started only in onStart, which is paired with shouldStop in onStop.
		contentManager = new SpiceManager(CyvarixBaseSpiceService.class);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		banner = (ImageView) findViewById(R.id.banner);

		// Open the tracking id passed in the intent's URI only once
		if (getIntent() != null
			&& getIntent().getData() != null
			&& UriSchemeManager.findTrackingId(getIntent()) != null &&
			!argRead) {
			// Set before navigating so that any state saved afterwards already records the id as
			// opened.
			argRead = true;

			if (CommonUtils.hasTwoPanes(this)) {
				FragmentTrackingList fragmentTrackingList
					= (FragmentTrackingList) getFragmentManager().findFragmentById(R.id.fragment_tracking);

				// This branch only runs with two panes, so the second argument, !hasTwoPanes, is
				// always false here.
				fragmentTrackingList.showDetails(
					UriSchemeManager.findTrackingId(getIntent()),
					!CommonUtils.hasTwoPanes(this));
			}
			else {
				// With a single pane, the details activity receives the id under
				// "extra_package_id".
				Intent intent = new Intent(this, ActivityTrackingDetails.class);
				intent.putExtra("extra_package_id",
					UriSchemeManager.findTrackingId(getIntent()));

				startActivity(intent);
			}
		}

		if (savedInstanceState != null) {

			if (savedInstanceState.getBoolean(CROUTON_EXTRA, false)) {
				showNewAddedCrouton();
			}

			// A banner saved in state is shown again directly. A null one falls through to
			// fetchBanner.
			createBanner((BannerItem) savedInstanceState.getSerializable(ARGS_BANNER));
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		contentManager.start(this);

		// The application must be a NeoKartkaApp here, but an CyvarixApp in the banner click
		// handler.
		Tracker t = ((NeoKartkaApp) getApplication()).getTracker();
		t.setScreenName(getString(R.string.activity_tracking));
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// A cached banner is reused. While cachedItem is still null, every start fetches the
		// banner again.
		createBanner(cachedItem);
	}

	@Override
	protected void onStop() {
		super.onStop();
		contentManager.shouldStop();
	}

	/**
	 * Shares the tracking id from the launch intent as plain text. When the URI holds no id, the
	 * share_package_not_found string is used instead.
	 */
	public void showShareParcelIdIntent() {
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		String trackingId = UriSchemeManager.findTrackingId(getIntent());
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_package_msg,
			trackingId == null ? getString(R.string.share_package_not_found) : trackingId));
		sharingIntent.setType("text/plain");

		startActivity(sharingIntent);
	}

	private void createBanner(BannerItem item) {
		if (item == null) {
			fetchBanner();
		}
		else {
			populateBanner(item);
		}
	}

	/**
	 * Failure hides the banner. On success only the first returned item is considered. For
	 * example, a response of [inactive, active] hides the banner because index 0 is inactive.
	 */
	private void fetchBanner() {
		contentManager.execute(new GetBannerRequest(), new RequestListener<BannerItem[]>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				hideBanner();
			}

			@Override
			public void onRequestSuccess(BannerItem[] bannerItem) {
				BannerList bannerList = new BannerList();

				List<BannerItem> items = new ArrayList<>();
				items.addAll(Arrays.asList(bannerItem));
				bannerList.setBannerItems(items);

				if (bannerList.getBannerItems() != null && !bannerList.getBannerItems().isEmpty()
					&& bannerList.getBannerItems().get(0).isActive()) {
					populateBanner(bannerList.getBannerItems().get(0));
				}
				else {
					hideBanner();
				}
			}
		});
	}

	/**
	 * The parameter shadows the field. A null item returns at once and leaves the banner's
	 * visibility unchanged.
	 */
	private void populateBanner(final BannerItem cachedItem) {
		if (cachedItem == null) {
			return;
		}

		banner.setVisibility(View.VISIBLE);

		Picasso.with(this).load(cachedItem.getPath()).into(banner);

		// A click opens destinationUri with ACTION_VIEW when one is set, and otherwise opens
		// ActivityBanner with the item's url. Either way it then sends a banner event hit.
		banner.setOnClickListener(v -> {
			if (cachedItem.getDestinationUri() != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cachedItem.getDestinationUri())));
			}
			else {
				Intent intent = new Intent(ActivityTracking.this, ActivityBanner.class);
				intent.putExtra("extra_url", cachedItem.getUrl());
				startActivity(intent);
			}

			Tracker tracker = ((CyvarixApp) getApplication()).getTracker();
			HitBuilders.EventBuilder itemBuilder = new HitBuilders.EventBuilder();
			itemBuilder.setAction(getString(R.string.banner_action));
			itemBuilder.setCategory(getString(R.string.banner_category));

			tracker.send(itemBuilder.build());
		});

		// An unparseable or missing color string throws here. The catch falls back to the white
		// background and reports the exception, so the banner still shows.
		try {
			banner.setBackgroundColor(Color.parseColor(cachedItem.getBackgroundColor()));
		} catch (Exception e) {
			banner.setBackgroundColor(getResources().getColor(R.color.background_white));

			Crashlytics.logException(e);
		}

		// Stored last, after the view has been set up, so the field names the banner really on
		// screen. A color failure does not skip this line.
		this.cachedItem = cachedItem;
	}

	private void hideBanner() {
		banner.setVisibility(View.GONE);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tracking, menu);

		searchItem = menu.findItem(R.id.action_search);

		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		EditText txtSearch = (EditText) mSearchView.findViewById(R.id.search_src_text);
		txtSearch.setHintTextColor(getResources().getColor(R.color.text_bright));
		txtSearch.setTextColor(getResources().getColor(R.color.text_bright));
		mSearchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.edit_text_cyvarix_actionbar);

		// The phrase is sent to onQueryTextChange by hand because this activity is not yet
		// registered as the query listener.
		if (searchPhrase != null && !searchPhrase.isEmpty()) {
			searchItem.expandActionView();
			txtSearch.append(searchPhrase);
			onQueryTextChange(searchPhrase);
		}

		ImageView searchIcon = (ImageView) mSearchView.findViewById(R.id.search_mag_icon);
		searchIcon.setImageResource(R.drawable.ab_search);

		// The close button is not exposed by SearchView, so it is reached via reflection
		try {
			Field declaredField = SearchView.class.getDeclaredField("mCloseButton");
			declaredField.setAccessible(true);
			ImageView close = (ImageView) declaredField.get(mSearchView);
			close.setImageResource(R.drawable.ab_searchview_cancel);
		} catch (Exception e) {
			// On failure the default close icon simply stays.
			e.printStackTrace();
		}

		mSearchView.setOnQueryTextListener(this);
		mSearchView.setQueryHint(getString(R.string.action_search_package));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Packages are marked as seen before the dashboard is brought back.
				// FLAG_ACTIVITY_CLEAR_TOP reuses the dashboard if it is already in the stack.
				handleActivityExit();
				Intent intent = new Intent(ActivityTracking.this, ActivityDashboard.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				finish();
				retValue = true;
				break;
			}
			case R.id.action_search: {
				// Expands the search field so it is ready for typing.
				mSearchView.setIconified(false);
				retValue = true;
				break;
			}
			default: {
				retValue = super.onOptionsItemSelected(item);
				break;
			}
		}

		return retValue;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 245 matches the request code that the add-package dialog uses to start the QR scanner on
		// this activity.
		if (requestCode == 245) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = data.getStringExtra("scan_result");
				FragmentTrackingAddPackageDialog dialog =
					(FragmentTrackingAddPackageDialog) getFragmentManager().findFragmentByTag(FragmentTrackingAddPackageDialog.class.getName());
				// The result is dropped when the scan returned no text or the dialog is no longer
				// found under its class-name tag.
				if (contents != null && dialog != null) {
					dialog.setScanResult(contents);
					Log.d("result", contents);
				}
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView's default behaviour.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		FragmentTrackingList fragmentTrackingList = (FragmentTrackingList) getFragmentManager().findFragmentById(R.id.fragment_tracking);

		// The phrase is stored so onSaveInstanceState can keep it, then used to filter the list
		// fragment.
		searchPhrase = s;
		fragmentTrackingList.setSearchPhrase(s);

		return true;
	}

	public void clearSearchView() {
		mSearchView.setQuery("", false);
		searchItem.collapseActionView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ARG_READ, argRead);
		outState.putString(SS_SEARCH_PHRASE, searchPhrase);
		// Records whether a crouton is showing, so onCreate can show it again.
		outState.putBoolean(CROUTON_EXTRA, addedCrouton != null);

		// The banner key is written only when a banner is cached, so a restore reads null
		// otherwise and fetches a new one.
		if (cachedItem != null) {
			outState.putSerializable(ARGS_BANNER, cachedItem);
		}
	}

	private void handleActivityExit() {
		markPackagesAsSeen();
	}

	private void markPackagesAsSeen() {
		FragmentTrackingList fragmentTrackingList = (FragmentTrackingList) getFragmentManager().findFragmentById(R.id.fragment_tracking);

		// With no tracking fragment in the layout, nothing is marked.
		if (fragmentTrackingList != null) {
			fragmentTrackingList.markPackagesAsSeen();
		}
	}

	/**
	 * The crouton is attached to the two-pane or single-pane container to match the layout. Its
	 * infinite duration keeps it up until dismissCroutons or onDestroy clears it.
	 */
	public void showNewAddedCrouton() {
		croutonView = new CroutonNewTrackingAddedView(this, this);

		if (CommonUtils.hasTwoPanes(this)) {
			addedCrouton = Crouton.make(this, croutonView, (ViewGroup) findViewById(R.id.two_pane_container));
		}
		else {
			addedCrouton = Crouton.make(this, croutonView, (ViewGroup) findViewById(R.id.container));
		}

		addedCrouton.setConfiguration(new Configuration.Builder()
			.setDuration(Configuration.DURATION_INFINITE)
			.build());

		addedCrouton.show();
	}

	public void dismissCroutons() {
		Crouton.clearCroutonsForActivity(this);

		if (addedCrouton != null) {
			// Dropping the reference makes the next saved state record that no crouton is showing.
			addedCrouton = null;
		}
	}

	private void clearCachedItems() {
		cachedItem = null;
	}

	@Override
	protected void onDestroy() {
		clearCachedItems();
		Crouton.clearCroutonsForActivity(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs first, then packages are marked as seen.
		super.onBackPressed();

		handleActivityExit();

		// As the task root, back would otherwise leave the app, so the declared parent activity is
		// started first.
		if (isTaskRoot()) {
			Intent intent = NavUtils.getParentActivityIntent(this);
			startActivity(intent);
		}

		finish();
	}
}
