package pl.dalmevia.mobile.neokartka.activities;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.octo.android.robospice.SpiceManager;

import java.util.HashMap;

import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.rest.NeoCardSpiceService;
import pl.renririo.neokartka.R;

/**
 * Base of the postcard screens. Its spiceManager runs the card service requests between onStart
 * and onStop, beside the common contentManager. Up leaves the screen the way toDoOnExitPopup says:
 * by default to the previous step of the card flow.
 */
public class BaseActivity extends CommonBaseActivity {

	protected SpiceManager spiceManager = new SpiceManager(NeoCardSpiceService.class);

	@Override
	protected void onStart() {
		super.onStart();
		spiceManager.start(this);
	}

	@Override
	protected void onStop() {
		if (spiceManager.isStarted()) {
			spiceManager.shouldStop();
		}
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return showMenu() && super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			toDoOnExitPopup();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Whether the screen shows its options menu. */
	protected boolean showMenu() {
		return true;
	}

	/** The screen before this one in the card flow; null when there is none. */
	protected Intent getIntentToPreviousStep() {
		return null;
	}

	/** Back to the app's start screen. */
	public void onButtonHome(View v) {
		Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (home != null) {
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
		}
		finish();
	}

	/** Leaves the screen for the previous step. */
	public void toDoOnExitPopup() {
		goToPreviousStep();
	}

	/**
	 * Asks whether to keep a changed card in the history before leaving the editor; an unchanged
	 * card leaves at once.
	 */
	public void exitCollageCreatorPopup(boolean modified, final HistoryElement historyElement,
			final HashMap<String, HistoryElement> historyElements) {
		if (!modified) {
			goToPreviousStep();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.exit_creator_title)
				.setMessage(R.string.exit_creator_message)
				.setPositiveButton(R.string.exit_creator_keep, (dialog, which) -> goToPreviousStep())
				.setNegativeButton(R.string.exit_creator_discard, (dialog, which) -> {
					historyElements.remove(historyElement.getId());
					SharedUserData.getInstance(this).saveHistoryElements(historyElements);
					goToPreviousStep();
				})
				.setNeutralButton(android.R.string.cancel, null)
				.show();
	}

	private void goToPreviousStep() {
		Intent previous = getIntentToPreviousStep();
		if (previous != null) {
			startActivity(previous);
		}
		finish();
	}
}
