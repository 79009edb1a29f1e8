package pl.cyrelor.addressbook.activties;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.cyrelor.addressbook.Globals;
import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.fragments.ContactsListFragment;

/**
 * The address book screen. Started for a result it is a contact picker (the list returns
 * "result_contact"); the MAILBOX_CALLED extra lets the picker's add button return no contact.
 */
public class ContactsActivity extends CommonBaseActivity implements ToolbarDistributor {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contacts_container,
                            ContactsListFragment.newInstance(getIntent().getBooleanExtra(Globals.MAILBOX_CALLED, false)),
                            ContactsListFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open search is closed first, while the list is the shown screen.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.contacts_container);
        if (shown instanceof ContactsListFragment && ((ContactsListFragment) shown).closeSearch()) {
            return;
        }
        super.onBackPressed();
    }
}
