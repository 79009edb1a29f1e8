/*
 * Hosts either the subscriptions list or the products list in one container, chosen on a fresh
 * start from the navigate_to extra. navigateToFragment swaps later fragments in, optionally onto
 * the back stack.
 */
package pl.mivelio.efaktury.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.base.BaseActivity;
import pl.mivelio.efaktury.fragment.ProductsListFragment;
import pl.mivelio.efaktury.fragment.UserSubscriptionsListFragment;

/**
 * The user's subscriptions, or with navigate_to=345 the billers' catalogue; the fragments bring
 * their own toolbars. Back-stack entries are named by the fragment's class.
 */
public class SubscriptionsActivity extends BaseActivity {

    public static final int NAVIGATE_TO_PRODUCTS = 345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        if (savedInstanceState == null) {
            // Any other value, or no extra (read as 0), opens UserSubscriptionsListFragment. With
            // no back-stack entry, Back then leaves the activity.
            navigateToFragment(getIntent().getIntExtra("navigate_to", 0) == NAVIGATE_TO_PRODUCTS
                    ? new ProductsListFragment() : new UserSubscriptionsListFragment(), false);
        }
    }

    public void navigateToFragment(Fragment fragment, boolean addToBackStack) {
        // The simple class name is both tag and back-stack name, for example
        // "ProductsListFragment", so two fragments of the same class share one name.
        String name = fragment.getClass().getSimpleName();
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, name)
                    .addToBackStack(name)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, name)
                    .commit();
        }
    }
}
