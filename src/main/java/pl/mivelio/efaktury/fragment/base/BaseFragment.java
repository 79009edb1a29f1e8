package pl.mivelio.efaktury.fragment.base;

import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;

import pl.cyvarix.common.rest.CyvarixBaseSpiceService;

/**
 * Base of the e-mailbox fragments: contentManager is started before a subclass's onStart body
 * runs and stopped in onStop.
 */
public class BaseFragment extends Fragment {

    protected SpiceManager contentManager = new SpiceManager(CyvarixBaseSpiceService.class);

    @Override
    public void onStart() {
        contentManager.start(getActivity());
        super.onStart();
    }

    @Override
    public void onStop() {
        if (contentManager.isStarted()) {
            contentManager.shouldStop();
        }
        super.onStop();
    }
}
