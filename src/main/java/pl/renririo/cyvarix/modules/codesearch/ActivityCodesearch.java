/*
 * Hosts the code search screen: it sets up the toolbar with an up arrow and reports a screen view
 * to the application's analytics tracker each time it starts. Both the toolbar's up button and the
 * back key go through the same check. When a results fragment is attached under its class's simple
 * name and the device is not showing two panes, that fragment is removed with a close transition
 * instead of leaving the screen.
 */
package pl.renririo.cyvarix.modules.codesearch;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.master.ActivityDashboard;

public class ActivityCodesearch extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_codesearch);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    // Assumes an action bar exists at this point, either the toolbar set above or one supplied by
    // the theme.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Get tracker.
    Tracker t = ((NeoKartkaApp) getApplication()).getTracker();
    // Set screen name.
    t.setScreenName(getString(R.string.activity_codesearch));
    // Send a screen view.
    t.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        if (getFragmentManager().findFragmentByTag(FragmentCodesearchResults.class.getSimpleName()) != null && !CommonUtils.hasTwoPanes(this)) {
          destroyFragmentsResult();
        } else {
          // Going up returns to the dashboard; CLEAR_TOP drops any activities above an existing
          // dashboard in the task, and finish removes this one as well.
          Intent intent = new Intent(this, ActivityDashboard.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Removes the tagged results fragment in one committed transaction; both callers check first
   * that the fragment exists.
   */
  private void destroyFragmentsResult() {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
    ft.remove(getFragmentManager().findFragmentByTag(FragmentCodesearchResults.class.getSimpleName()));
    ft.commit();
  }

  @Override
  public void onBackPressed() {
    if (getFragmentManager().findFragmentByTag(FragmentCodesearchResults.class.getSimpleName()) != null && !CommonUtils.hasTwoPanes(this)) {
      destroyFragmentsResult();
    } else {
      super.onBackPressed();
    }
  }
}
