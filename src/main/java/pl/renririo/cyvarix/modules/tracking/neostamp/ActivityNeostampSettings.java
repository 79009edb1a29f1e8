/*
 * Settings screen with one toggle for automatic stamp download. The value is stored as an int in
 * the default SharedPreferences under NeoStampUtils.PREFS_SYNC_NEOSTAMPS. The toolbar serves as
 * the action bar, and its up arrow goes back.
 */
package pl.renririo.cyvarix.modules.tracking.neostamp;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;

import pl.renririo.cyvarix.R;

public class ActivityNeostampSettings extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_neoznaczek_sync_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final CheckedTextView autoDownloadCheckTxt = (CheckedTextView) findViewById(R.id.autoDownloadCheckTxt);
		// CheckedTextView does not toggle itself on click, so the listener flips the check state
		// and writes the matching SYNC_STAMPS or DO_NOT_SYNC_STAMPS value; apply() saves
		// asynchronously.
		autoDownloadCheckTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (autoDownloadCheckTxt.isChecked()) {
					autoDownloadCheckTxt.setChecked(false);
					PreferenceManager.getDefaultSharedPreferences(ActivityNeostampSettings.this).edit().putInt(NeoStampUtils.PREFS_SYNC_NEOSTAMPS, NeoStampUtils.DO_NOT_SYNC_STAMPS).apply();
				} else {
					autoDownloadCheckTxt.setChecked(true);
          PreferenceManager.getDefaultSharedPreferences(ActivityNeostampSettings.this).edit().putInt(NeoStampUtils.PREFS_SYNC_NEOSTAMPS, NeoStampUtils.SYNC_STAMPS).apply();
				}
			}
		});
		
		// Only a stored SYNC_STAMPS checks the box, so both DO_NOT_SYNC_STAMPS and the unset
		// default SYNC_STAMPS_NOT_SPECIFIED show it unchecked.
		autoDownloadCheckTxt.setChecked(
		    PreferenceManager
		        .getDefaultSharedPreferences(this)
		        .getInt(NeoStampUtils.PREFS_SYNC_NEOSTAMPS, NeoStampUtils.SYNC_STAMPS_NOT_SPECIFIED) == NeoStampUtils.SYNC_STAMPS);	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The up arrow acts like the back key instead of navigating to a declared parent
	        // activity.
	        case android.R.id.home:
	            super.onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	
}
