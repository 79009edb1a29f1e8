/*
 * Base for subscription list screens: a toolbar, a swipe-to-refresh list and a search field
 * feeding a cursor loader. Subclasses supply the title, loader id, notification URI and empty-view
 * rendering, and must assign the adapter. The requestRunning flag links the refresh flow to the
 * list. makeRequest sets it, the request callbacks clear it, and onLoadFinished reads it to choose
 * between a loading and a no-items empty view. Typing in the search view restarts the loader with
 * the phrase as an argument.
 */
package pl.mivelio.efaktury.fragment.base;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.apache.http.auth.AuthenticationException;

import pl.cyvarix.common.utils.CommonUtils;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.SubscriptionsActivity;
import pl.mivelio.efaktury.adapters.SubscriptionsListAdapter;
import pl.mivelio.efaktury.fragment.ProductsListFragment;
import pl.mivelio.efaktury.rest.entities.Product;
import pl.mivelio.efaktury.rest.models.ProductsPersistenceModel;

public abstract class BaseSubscriptionsListFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, RequestListener, SearchView.OnQueryTextListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader argument key under which the search phrase is passed.
	 */
	protected static final String ARG_PHRASE = "phrase";

	// UI Events
	protected static final int UI_LOADING = 1;
	protected static final int UI_NO_ITEMS = 3;

	protected ListView list;
	/**
	 * Not assigned in this class; subclasses must set it before the loader delivers, since
	 * onLoadFinished and onLoaderReset call it.
	 */
	protected SubscriptionsListAdapter adapter;
	protected SwipeRefreshLayout swipeLayout;

	/**
	 * True from makeRequest until onRequestSuccess or onRequestFailure; isInSearchMode is true
	 * only while the query is non-empty.
	 */
	protected boolean isInSearchMode, requestRunning = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_subscriptions_list, null);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle(getTitle());

		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		list = (ListView) view.findViewById(R.id.list);

		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.cyvarix_red, R.color.cyvarix_red_dark,
				R.color.dark_grey, R.color.cyvarix_red);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		checkConnection();
		View emptyView = getView().findViewById(android.R.id.empty);

		list.setSelector(android.R.color.transparent);
		// The list shows this view whenever the adapter is empty.
		list.setEmptyView(emptyView);

		// Tapping the empty view opens the product list, where the user can pick subscriptions.
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SubscriptionsActivity) getActivity()).navigateToFragment(new ProductsListFragment(),
						true);
			}
		});

	}

	private void checkConnection() {
		if (!CommonUtils.isOnline(getActivity())) {
			CommonUtils.showNoConnectionCrouton(getActivity());
		}
	}

	protected abstract int getTitle();

	public abstract Uri getNotificationUri();

	public abstract int getLoaderId();

	public abstract void setEmptyUiType(int type);

	// Stores a sample subscription; not called anywhere
	private void insertSubscription() {
		Product p = new Product("1298saa", "Sample Biller", false, 112234234L,
				"http://logos.example/logo-group.png");
		ProductsPersistenceModel model = ProductsPersistenceModel.from(getActivity(), p);

		model.save();

		ProductsPersistenceModel.notifyChange(getActivity());
	}

	/**
	 * A non-empty query such as "gas" is passed as ARG_PHRASE; an empty or null query restarts
	 * with null args, which ends search mode.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		Bundle bundle = null;
		if (query != null && query.length() > 0) {
			bundle = new Bundle();
			bundle.putString(ARG_PHRASE, query);
			isInSearchMode = true;
		} else {
			isInSearchMode = false;
		}
		// Destroying before restarting discards the old loader, so the new one is created with the
		// new args.
		getLoaderManager().destroyLoader(getLoaderId());
		getLoaderManager().restartLoader(getLoaderId(), bundle, this);

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor == null) {
			return;
		}
		// An empty result while a request is still running shows the refresh spinner, so the user
		// sees that data is on its way.
		if (cursor != null && cursor.getCount() == 0 && requestRunning) {
			swipeLayout.setRefreshing(true);
		}

		// Registering the notification URI makes the cursor observe that URI, so a content change
		// can trigger a reload.
		cursor.setNotificationUri(getActivity().getContentResolver(), getNotificationUri());
		adapter.setData(cursor);

		if (requestRunning) {
			setEmptyUiType(UI_LOADING);
		} else {
			setEmptyUiType(UI_NO_ITEMS);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.setData(null);
	}

	/**
	 * Prepares menu item and apply listener.
	 * 
	 * @param menu
	 */
	protected void prepareSearchMenuItem(Menu menu) {
		MenuItem menuItemSearch = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearch);
		searchView.setOnQueryTextListener(this);
	}

	protected void makeRequest() {
		// Only marks the request as running and shows the loading view.
		requestRunning = true;

		setEmptyUiType(UI_LOADING);
	}

	@Override
	public void onRefresh() {
		// The offline crouton is only a warning; makeRequest still runs.
		checkConnection();
		makeRequest();
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		requestRunning = false;

		swipeLayout.setRefreshing(false);
		setEmptyUiType(UI_NO_ITEMS);

		// An authentication failure ends the screen and asks the user to log in again.
		if (spiceException.getCause() instanceof AuthenticationException) {
			if (getActivity() != null) {
				getActivity().finish();
				Toast.makeText(getActivity(), R.string.login_again, Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onRequestSuccess(Object result) {
		setEmptyUiType(UI_NO_ITEMS);
		requestRunning = false;

		swipeLayout.setRefreshing(false);

	}
}
