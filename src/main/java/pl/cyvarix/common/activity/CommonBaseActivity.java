package pl.cyvarix.common.activity;

import android.support.v7.app.AppCompatActivity;

import com.octo.android.robospice.SpiceManager;

import pl.cyvarix.common.rest.CyvarixBaseSpiceService;

/**
 * Base of the app's AppCompat screens. Its SpiceManager runs between onStart and onStop.
 */
public class CommonBaseActivity extends AppCompatActivity {

    protected SpiceManager contentManager = new SpiceManager(CyvarixBaseSpiceService.class);

    @Override
    protected void onStart() {
        super.onStart();
        contentManager.start(this);
    }

    @Override
    protected void onStop() {
        if (contentManager.isStarted()) {
            contentManager.shouldStop();
        }
        super.onStop();
    }

    public SpiceManager getContentManager() {
        return contentManager;
    }
}
