/*
 * Runs the mailbox screen. onCreate wires the toolbar to a start-edge drawer toggle and shows the
 * detail pane only on tablets. On a fresh start it also puts the message list, under a tag so it
 * can be found later, and the folder drawer into their containers. A folder click from the drawer
 * retitles the toolbar, switches the list to that folder's type and closes the drawer. Both Back
 * and the toolbar's home button act on the drawer first.
 */
package pl.mivelio.efaktury.activities;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.base.BaseActivity;
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment;
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment.MailboxFolder;
import pl.mivelio.efaktury.fragment.MessageListFragment;
import pl.mivelio.efaktury.utils.TabletHelper;

/**
 * The e-mailbox: the message list of the selected folder, with the folder drawer at the start
 * edge; on tablets the selected message's details beside the list.
 */
public class MessagesActivity extends BaseActivity implements MailboxFoldersDrawerFragment.MailboxDrawerCallback,
        ToolbarDistributor {

    /**
     * Tag under which the list fragment is added and later looked up by getListFragment.
     */
    private static final String LIST_TAG = "MessageListFragment";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private View infoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Passing the toolbar makes the toggle draw its icon there, and syncState then matches
        // that icon to the drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.mailbox_drawer_open, R.string.mailbox_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        infoTextView = findViewById(R.id.info_text);
        boolean tablet = TabletHelper.isTablet(this);
        // On phones the pane is GONE rather than hidden, so it takes no room beside the list.
        findViewById(R.id.details_pane).setVisibility(tablet ? View.VISIBLE : View.GONE);

        // Only on a fresh start, because after recreation the fragment manager restores both
        // fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.list_container, new MessageListFragment(), LIST_TAG)
                    .replace(R.id.drawer_container, new MailboxFoldersDrawerFragment())
                    .commit();
            toolbar.setTitle(R.string.mailbox_inbox);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the click first, so the home button opens or closes the drawer instead
        // of reaching the base class.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFolderClick(MailboxFolder folder) {
        // A folder with no type changes nothing, and the drawer stays open.
        if (folder.getFolderType() == null) {
            return;
        }
        toolbar.setTitle(folder.getTitleResId());
        getListFragment().setFolderType(folder.getFolderType());
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /** The tablet's info text shown while no message is open. */
    public void setInfoTextViewVisibility(int visibility) {
        infoTextView.setVisibility(visibility);
    }

    /** After a trash action on the tablet's detail pane: clear the pane. */
    public void closeAfterTrashAction() {
        getListFragment().resetCacheForTabletView(false);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Returns null when no fragment carries LIST_TAG.
     */
    private MessageListFragment getListFragment() {
        return (MessageListFragment) getSupportFragmentManager().findFragmentByTag(LIST_TAG);
    }
}
