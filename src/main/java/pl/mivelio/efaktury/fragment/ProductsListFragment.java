/*
 * Lists the products the user can subscribe to. Rows come from a CursorLoader over
 * MailboxProvider's product URI, and makeRequest sends a GetProductListRequest through
 * contentManager with this fragment as the listener. Tapping a row opens
 * AddSubscriptionFormFragment with that product's id, name and logo URL. A loader bundle with a
 * "phrase" filters the rows by name, and setEmptyUiType changes the empty view for the loading and
 * no-items states.
 */
package pl.mivelio.efaktury.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.cyvarix.common.CyvarixApp;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.SubscriptionsActivity;
import pl.mivelio.efaktury.adapters.SubscriptionsListAdapter;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.fragment.base.BaseSubscriptionsListFragment;
import pl.mivelio.efaktury.rest.requests.GetProductListRequest;

public class ProductsListFragment extends BaseSubscriptionsListFragment {
    /**
     * This value differs from UserSubscriptionsListFragment's 322, and getLoaderId returns it.
     */
    protected static final int LOADER_ID = 321;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // With null args the loader runs the query without a filter; onCreateLoader adds the name
        // filter only when it receives a bundle.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        adapter = new SubscriptionsListAdapter(getActivity());
        list.setAdapter(adapter);
        makeRequest();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The adapter's item is the cursor moved to the clicked row; the column names read
                // here must match the projection in onCreateLoader.
                Cursor cursor = adapter.getItem(position);
                ((SubscriptionsActivity) getActivity()).navigateToFragment(
                        AddSubscriptionFormFragment.newInstance(
                                cursor.getString(cursor.getColumnIndex("product_id")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("logoURL"))),
                        true);
            }
        });
    }

    @Override
    public int getTitle() {
        return R.string.add_subscription_ab_title;
    }

    @Override
    public void onStart() {
        super.onStart();

        CyvarixApp application = (CyvarixApp) getActivity().getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName(getString(R.string.fragment_efaktury_add_sub));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void makeRequest() {
        // Calls super first, so the base class's own request handling runs before the product list
        // request is sent.
        super.makeRequest();

        GetProductListRequest getProductListRequest = new GetProductListRequest(getActivity());
        contentManager.execute(getProductListRequest, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Example: a bundle with phrase "gas" gives the selection "name LIKE ?" with the argument
        // "%gas%", which matches names that contain "gas"; the newest products by dateCreated come
        // first.
        return new CursorLoader(
                getActivity(),
                MailboxProvider.URI.QUERY_PRODUCTS,
                new String[]{
                        "product_id",
                        "name",
                        "logoURL"
                },
                bundle == null ? null : "name LIKE ?",
                bundle == null ? null : new String[]{"%" + bundle.getString("phrase") + "%"},
                "dateCreated DESC"
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.all_subscriptions, menu);
        prepareSearchMenuItem(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops this fragment off the back stack, but the item is still passed to super, and
        // its result is returned.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Uri getNotificationUri() {
        return MailboxProvider.URI.QUERY_PRODUCTS;
    }

    @Override
    public void setEmptyUiType(int type) {
        TextView emptyView = (TextView) list.getEmptyView();

        // Only codes 1 and 3 are handled; any other code leaves the empty view as it was. Loading
        // clears the drawable that the no-items state sets.
        switch (type) {
            case 1: // loading
                emptyView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                emptyView.setText(R.string.loading_other);
                break;
            case 3: // no items
                if (isInSearchMode) {
                    emptyView.setText(R.string.no_products_in_search);
                } else {
                    emptyView.setText(R.string.no_products);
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
