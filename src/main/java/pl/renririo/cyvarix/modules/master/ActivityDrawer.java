/*
 * Base for screens with a navigation drawer. A subclass calls initDrawer once its layout is set,
 * which builds the drawer toggle and fills the drawer list from ROWS. Tapping a row closes the
 * drawer and opens the row's screen. When the row needs an account and the user is not logged in,
 * the login screen comes first. Until initDrawer runs the toggle is null, so the lifecycle and
 * menu overrides skip it.
 */
package pl.renririo.cyvarix.modules.master;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.cyvarix.common.activity.ClientAccountActivity;
import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.mivelio.efaktury.activities.MessagesActivity;
import pl.dalmevia.mobile.neokartka.activities.HistoryActivity;
import pl.dalmevia.mobile.neokartka.activities.HomeActivity;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.courier.ActivityCourier;
import pl.renririo.cyvarix.modules.tracking.neostamp.ActivityNeostampSettings;

/**
 * Base of the home screen: a navigation drawer whose rows open the screens that the dashboard's
 * tiles don't.
 */
public class ActivityDrawer extends CommonBaseActivity {

    /** One drawer row: its label, the screen it opens and whether that screen needs an account. */
    static class DrawerRow {
        final int label;
        final Class<?> target;
        final boolean needsLogin;

        DrawerRow(int label, Class<?> target, boolean needsLogin) {
            this.label = label;
            this.target = target;
            this.needsLogin = needsLogin;
        }
    }

    /**
     * The drawer list is built in this order and a tap indexes this array by list position, so
     * position 2 opens ContactsActivity.
     */
    static final DrawerRow[] ROWS = {
            new DrawerRow(R.string.drawer_account, ClientAccountActivity.class, false),
            new DrawerRow(R.string.drawer_courier, ActivityCourier.class, false),
            new DrawerRow(R.string.drawer_address_book, ContactsActivity.class, true),
            new DrawerRow(R.string.drawer_neostamp_settings, ActivityNeostampSettings.class, false),
            new DrawerRow(R.string.drawer_mailbox, MessagesActivity.class, true),
            new DrawerRow(R.string.drawer_postcard, HomeActivity.class, false),
            new DrawerRow(R.string.drawer_card_history, HistoryActivity.class, false),
    };

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Needs a DrawerLayout with the given id and a ListView left_drawer in the current layout. An
     * action bar must already be set, since getSupportActionBar is used without a null check.
     */
    protected void initDrawer(int drawerLayoutId) {
        drawerLayout = (DrawerLayout) findViewById(drawerLayoutId);
        // Without a toolbar argument the toggle works through the action bar's home button, which
        // is why home is enabled below and menu clicks are passed to the toggle.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        List<String> labels = new ArrayList<>();
        for (DrawerRow row : ROWS) {
            labels.add(getString(row.label));
        }
        ListView list = (ListView) findViewById(R.id.left_drawer);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            drawerLayout.closeDrawers();
            DrawerRow row = ROWS[position];
            // Only rows with needsLogin ask for an account; the others open even when the user is
            // logged out.
            if (row.needsLogin && !AccountUtils.isLogged(this)) {
                // The login screen opens the row's screen once the user is logged in (the account screen
                // instead when the buyer data is incomplete).
                startActivity(new Intent(this, LoginActivity.class)
                        .putExtra(LoginActivity.GO_TO_AFTER_LOGIN, row.target)
                        .putExtra(LoginActivity.GO_AFTER_LOGIN_WHEN_UNCOMPLETE_BUYERS_DATA, ClientAccountActivity.class));
            } else {
                startActivity(new Intent(this, row.target));
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState runs after the restored state is applied, so the home icon matches whether the
        // drawer is open.
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home button first. Any other item, or any item before initDrawer has
        // run, goes to the base class.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }
}
