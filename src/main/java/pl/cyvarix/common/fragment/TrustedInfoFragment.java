/*
 * Shows a text passed in at creation under a trusted-profile toolbar title. newInstance stores it
 * in the arguments under AUTH_PASSER, onCreate reads it into auth, onCreateView binds the TextView
 * and onActivityCreated sets the text, so the value reaches the view only after all three have
 * run.
 */
package pl.cyvarix.common.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.cyvarix.common.R;
import pl.cyvarix.common.activity.ClientAccountActivity;

/**
 * {@link Fragment} informing about trusted profile auth
 */

public class TrustedInfoFragment extends Fragment {

    public static final String AUTH_PASSER = "auth_passer";
    private TextView trustedInfo;
    private String auth;

    public static TrustedInfoFragment newInstance(String auth) {
        TrustedInfoFragment fragment = new TrustedInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(AUTH_PASSER, auth);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title comes back when returning to this fragment; the host
        // must be a ClientAccountActivity or the cast throws.
        if (((ClientAccountActivity) getActivity()).getToolbar() != null) {
            ((ClientAccountActivity) getActivity()).getToolbar().setTitle(R.string.toolbar_title_trusted_txt);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance; a missing key
        // yields null.
        auth = getArguments().getString(AUTH_PASSER, null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_auth_level_info, container, false);
        trustedInfo = parentView.findViewById(R.id.trusted_value);
        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        trustedInfo.setText(auth);
    }
}
