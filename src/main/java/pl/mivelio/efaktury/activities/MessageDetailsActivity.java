/*
 * Shows a single message full-screen. onCreate installs the toolbar as the action bar with an up
 * arrow and, on a fresh start only, puts a MessageDetailsFragment built from the launching
 * intent's extras into the fragment container. The up arrow just finishes the screen, and
 * getToolbar hands out the same toolbar through ToolbarDistributor.
 */
package pl.mivelio.efaktury.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.base.BaseActivity;
import pl.mivelio.efaktury.fragment.MessageDetailsFragment;

/**
 * One message on phones: hosts MessageDetailsFragment for the extras message_id (local _id),
 * registered, is_trash and parcel.
 */
public class MessageDetailsActivity extends BaseActivity implements ToolbarDistributor {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_details);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragment back from the fragment manager, so adding one
        // here again would stack a second copy.
        if (savedInstanceState == null) {
            // Missing boolean extras default to false, and a missing message_id is passed on as
            // null.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, MessageDetailsFragment.newInstance(
                            getIntent().getStringExtra("message_id"),
                            getIntent().getBooleanExtra("registered", false),
                            getIntent().getBooleanExtra("is_trash", false),
                            getIntent().getBooleanExtra("parcel", false)))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
