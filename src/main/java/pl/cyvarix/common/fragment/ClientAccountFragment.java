/*
 * Account screen that links to several flows. The edit-profile and consents buttons each replace
 * the content of the activity's client_container with another fragment, using fade animations and
 * a back-stack entry. The login button starts LoginActivity for a result with request code 101.
 * The underlined register text opens the web-view registration flow. After the view is created,
 * the consents button is made visible only when no account is found. On resume it sets the toolbar
 * title, which needs the host to be a ClientAccountActivity or the cast fails.
 */
package pl.cyvarix.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.cyvarix.common.R;
import pl.cyvarix.common.activity.ActionWebviewActivity;
import pl.cyvarix.common.activity.ClientAccountActivity;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.cyvarix.common.utils.CommonUtils;

public class ClientAccountFragment extends Fragment {
    private TextView register;
    private TextView privacyContentsBtn;

    public static ClientAccountFragment newInstance() {
        ClientAccountFragment fragment = new ClientAccountFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_client_account, container, false);

        rootView.findViewById(R.id.sender_buyer_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four animations cover enter, exit, pop-enter and pop-exit. Because the
                // transaction is on the back stack, Back restores this screen with the last two.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling,
                                R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                        .replace(R.id.client_container, EditProfileFragment.newInstance(), "EditProfileFragment")
                        .addToBackStack(EditProfileFragment.class.getSimpleName())
                        .commit();
            }
        });

        privacyContentsBtn = (TextView) rootView.findViewById(R.id.privacy_consents_btn);
        privacyContentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling,
                                R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                        .replace(R.id.client_container, new ConsentsFragment(), "ConsentsFragment")
                        .addToBackStack(EditProfileFragment.class.getSimpleName())
                        .commit();
            }
        });

        rootView.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                // Started from the activity, so the result with code 101 is delivered to the
                // activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(loginIntent, 101);
            }
        });
        rootView.findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        register = (TextView) rootView.findViewById(R.id.register_button);
        // Underlining makes the plain TextView look like a link.
        CommonUtils.underlineText(register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionWebviewActivity.startActivity(getActivity(), ActionWebviewActivity.WebviewAction.REGISTER);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after onCreateView, so privacyContentsBtn is already assigned when the visibility
        // check reads it.
        determineViewsVisibility();
    }

    private void determineViewsVisibility() {
        // The button is only ever made visible here and never hidden, so with an account present
        // its visibility is whatever the layout sets.
        if (AccountUtils.getAccount(getActivity()) == null) {
            privacyContentsBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against a host activity whose toolbar is not available yet.
        if (((ClientAccountActivity) getActivity()).getToolbar() != null)
            ((ClientAccountActivity) getActivity()).getToolbar().setTitle(R.string.title_fragment_client_account);
    }

}
