/*
 * Hosts the courier screen and, on first creation, adds a tutorial fragment into R.id.container
 * unless the default shared preference "prefs_courier_tutorial_shown" is true or saved state shows
 * it was already added. The same key is reused in the instance Bundle, so re-creation after
 * rotation does not stack a second tutorial. onStart reports a screen view to the application's
 * analytics tracker. The home button returns to the dashboard, and closeTutorial lets the tutorial
 * fragment be removed again.
 */
package pl.renririo.cyvarix.modules.courier;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.master.ActivityDashboard;

public class ActivityCourier extends AppCompatActivity {

	/**
	 * True once this activity has added the tutorial; written to saved state so a recreated
	 * activity skips adding it again.
	 */
	Boolean prefsShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courier);


		if (savedInstanceState != null) {
			prefsShown = savedInstanceState.getBoolean("prefs_courier_tutorial_shown");
		}

		// Both checks must fail before adding: the stored preference is read here but not written
		// by this class.
		if (! PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_courier_tutorial_shown", false) && ! prefsShown) {
			prefsShown = true;
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.container, new FragmentCourierTutorial(), "tutorial");
			ft.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Get tracker.
		Tracker t = ((NeoKartkaApp) getApplication()).getTracker();
		// Set screen name.
		t.setScreenName(getString(R.string.activity_courier));
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, ActivityDashboard.class);
				// CLEAR_TOP brings an existing dashboard forward and drops activities above it;
				// finish() then also ends this one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("prefs_courier_tutorial_shown", prefsShown);
	}

	/**
	 * Removes whichever fragment the caller passes, in its own committed transaction.
	 */
	public void closeTutorial(Fragment f) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(f);
		ft.commit();
	}
}
