package pl.mivelio.efaktury.activities.base;

import com.octo.android.robospice.SpiceManager;

import pl.cyvarix.common.activity.CommonBaseActivity;

/**
 * Base of the e-mailbox screens: the app's base screen, its SpiceManager under the name these
 * screens call.
 */
public class BaseActivity extends CommonBaseActivity {

    public SpiceManager getSpiceManager() {
        return contentManager;
    }
}
