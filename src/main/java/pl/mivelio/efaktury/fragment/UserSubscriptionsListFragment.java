/*
 * Lists the user's subscriptions from MailboxProvider's subscriptions URI, leaving out rows with
 * status -1 and ordering by status, highest first. makeRequest sends a GetSubscriptionListRequest
 * through contentManager with this fragment as the listener. The add menu item opens
 * ProductsListFragment and is hidden while the search view is attached. Home finishes the whole
 * activity instead of popping a fragment.
 */
package pl.mivelio.efaktury.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.cyvarix.common.CyvarixApp;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.SubscriptionsActivity;
import pl.mivelio.efaktury.adapters.SubscriptionsListAdapter;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.fragment.base.BaseSubscriptionsListFragment;
import pl.mivelio.efaktury.rest.requests.GetSubscriptionListRequest;

/**
 * List of user subscriptions.
 */
public class UserSubscriptionsListFragment extends BaseSubscriptionsListFragment {
    /**
     * This value differs from ProductsListFragment's 321, and getLoaderId returns it.
     */
    protected static final int LOADER_ID = 322;
    /**
     * Kept in a field so that the search view's attach listener can show and hide the add item
     * later.
     */
    private MenuItem addMenuItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        getLoaderManager().initLoader(LOADER_ID, null, this);
        makeRequest();
        adapter = new SubscriptionsListAdapter(getActivity());
        // A transparent selector shows no highlight on press; no item click listener is set in
        // this fragment.
        list.setSelector(android.R.color.transparent);
        list.setAdapter(adapter);
    }

    @Override
    public int getTitle() {
        return R.string.subscriptions_ab_title;
    }

    @Override
    public void onStart() {
        super.onStart();

        CyvarixApp application = (CyvarixApp) getActivity().getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName(getString(R.string.fragment_efaktury_subsriptions));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void makeRequest() {
        super.makeRequest();

        GetSubscriptionListRequest getSubscriptionListRequest = new GetSubscriptionListRequest(getActivity());
        contentManager.execute(getSubscriptionListRequest, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The status filter is always applied, and the name filter is added only with args.
        // Example: phrase "tv" gives "status!=-1 AND name LIKE ?" with the argument "%tv%".
        // product_id is qualified with the subscriptions table name.
        return new CursorLoader(getActivity(), MailboxProvider.URI.QUERY_SUBSCRIPTIONS,
                new String[]{
                        "subscriptions.product_id",
                        "name",
                        "logoURL",
                        "status"
                },
                /*
                Do not show subscriptions with status -1 in this list.
                 */
                "status!=-1" +
                        (args == null ? "" : " AND name LIKE ?"),
                args == null ? null : new String[]{"%" + args.getString("phrase") + "%"},
                "status DESC"
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.my_subscriptions, menu);
        prepareSearchMenuItem(menu);
        addMenuItem = menu.findItem(R.id.add);

        // Hides the add item while the search action view is attached to the window and shows it
        // again when the view is detached.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                addMenuItem.setVisible(false);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                addMenuItem.setVisible(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add is consumed and returns true. Home finishes the activity, then super runs, but its
        // result is ignored and false is returned.
        if (item.getItemId() == R.id.add) {
            ((SubscriptionsActivity) getActivity()).navigateToFragment(new ProductsListFragment(), true);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }

        super.onOptionsItemSelected(item);

        return false;
    }

    @Override
    public Uri getNotificationUri() {
        return MailboxProvider.URI.QUERY_SUBSCRIPTIONS;
    }

    @Override
    public void setEmptyUiType(int type) {
        TextView emptyView = (TextView) list.getEmptyView();

        switch (type) {
            case 1: // loading
                emptyView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                emptyView.setText(R.string.loading_other);
                // The empty view is enabled only in the no-items state outside search; while
                // loading and in search it is disabled.
                list.getEmptyView().setEnabled(false);
                break;
            case 3: // no items
                if (isInSearchMode) {
                    emptyView.setText(R.string.no_subscriptions_in_search);
                    list.getEmptyView().setEnabled(false);
                } else {
                    emptyView.setText(R.string.no_subscriptions);
                    list.getEmptyView().setEnabled(true);
                }
                emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_sad_envelope, 0, 0);
                break;
        }
    }

    @Override
    public int getLoaderId() {
        return LOADER_ID;
    }
}
