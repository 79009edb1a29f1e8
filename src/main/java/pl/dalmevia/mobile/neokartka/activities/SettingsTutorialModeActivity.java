/*
 * Settings screen with two checkboxes that turn the tutorials for the home and collage-creator
 * screens on or off. onCreate fills the boxes from SharedUserData, and onStop writes both values
 * back, so changes are saved however the screen is left. The standard action bar content is
 * replaced by a custom view whose previous button closes the screen and whose next button is
 * hidden.
 */
package pl.dalmevia.mobile.neokartka.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.renririo.neokartka.R;

public class SettingsTutorialModeActivity extends BaseActivity {
	private View menuView;

	private SharedUserData sharedUserData;
	private CheckBox homeCheckBox;
	private CheckBox collageCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_tutorial_mode);
		// Must run before setCustomView below, because it creates menuView.
		prepareCustomMenuView();

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(null);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		getSupportActionBar().setCustomView(menuView);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		homeCheckBox = (CheckBox) findViewById(R.id.homeCheckBox);
		collageCheckBox = (CheckBox) findViewById(R.id.collageCheckBox);

		sharedUserData = SharedUserData.getInstance(this);

		homeCheckBox.setChecked(sharedUserData.isTutorialHomeActivityActive());
		collageCheckBox.setChecked(sharedUserData.isTutorialCollageCreatorActivityActive());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving in onStop covers leaving by Back, by the previous button or by switching away
		// from the app.
		sharedUserData.saveTutorialCollageCreatorActivityActive(collageCheckBox.isChecked());
		sharedUserData.saveTutorialHomeActivityActive(homeCheckBox.isChecked());
	}

	@Override
	protected boolean showMenu() {
		// Returns false to the BaseActivity hook for this screen.
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void prepareCustomMenuView() {
		menuView = getLayoutInflater().inflate(R.layout.ab_custom_home, null);

		View previousButton = menuView.findViewById(R.id.ab_custom_previous_button);
		previousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		View nextButton = menuView.findViewById(R.id.ab_custom_next_button);
		// GONE rather than INVISIBLE, so the hidden button takes no space in the bar.
		nextButton.setVisibility(View.GONE);
	}
}
