package pl.renririo.cyvarix.modules.tracking;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Single-pane screen of one tracked item: hosts FragmentTrackingDetails for the id passed in
 * EXTRA_PACKAGE_ID.
 */
public class ActivityTrackingDetails extends AppCompatActivity {

    public static final String EXTRA_PACKAGE_ID = "extra_package_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment with its (possibly edited) id.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, FragmentTrackingDetails.newInstance(getIntent().getStringExtra(EXTRA_PACKAGE_ID)))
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
}
