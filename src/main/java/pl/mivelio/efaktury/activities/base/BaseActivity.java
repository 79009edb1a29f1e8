package pl.mivelio.efaktury.activities.base;

import android.support.v7.app.AppCompatActivity;

import com.octo.android.robospice.SpiceManager;

import pl.cyvarix.common.rest.CyvarixBaseSpiceService;

/**
 * Base of the e-mailbox screens: an AppCompat activity whose SpiceManager runs between onStart
 * and onStop.
 */
public class BaseActivity extends AppCompatActivity {

    private final SpiceManager spiceManager = new SpiceManager(CyvarixBaseSpiceService.class);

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

    public SpiceManager getSpiceManager() {
        return spiceManager;
    }
}
