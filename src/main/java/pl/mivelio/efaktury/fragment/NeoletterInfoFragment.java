/*
 * A static information page: newInstance returns a plain instance and onCreateView inflates its
 * layout, with no arguments or state.
 */
package pl.mivelio.efaktury.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.mivelio.efaktury.R;

/**
 * Information page about the letter types and their delivery options.
 */
public class NeoletterInfoFragment extends Fragment {

    public static NeoletterInfoFragment newInstance() {
        return new NeoletterInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_neoletter_info, container, false);
    }
}
