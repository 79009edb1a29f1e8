/*
 * Shows the signed-in client's profile and links to its sub-screens, all hosted in the activity's
 * client_container. Field values are always read from the ProfileHelper singleton: onResume fills
 * them straight away, and a fresh profile request runs only when the fragment is first created. A
 * successful reply refills the views and hides the overlay. Scroll position is kept across
 * recreation through onPause, onSaveInstanceState and onActivityCreated. Logout asks for
 * confirmation, resets the stored profile and marketing push state, then swaps in
 * ClientAccountFragment.
 */
package pl.cyvarix.common.fragment;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.onesignal.OneSignal;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.R;
import pl.cyvarix.common.activity.ClientAccountActivity;
import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.requests.AgreementsRequest;
import pl.cyvarix.common.authentication.rest.requests.ClientProfileRequest;
import pl.cyvarix.common.authentication.rest.requests.RemoveCyvarixIdRequest;
import pl.cyvarix.common.authentication.rest.responses.ClientProfileResponse;
import pl.cyvarix.common.rest.CyvarixBaseSpiceService;
import pl.cyvarix.common.utils.AppSettingsHelper;
import pl.cyvarix.common.utils.CommonUtils;

public class ClientProfileFragment extends Fragment {
    /**
     * Started in onResume and stopped in onStop; only the logout call uses it, while profile,
     * agreement and id-removal requests go through the host activity's manager.
     */
    protected SpiceManager contentManager = new SpiceManager(CyvarixBaseSpiceService.class);
    public static final String LOG_IN_FINISHED_PASSER = "log_in_finished_passer";
    /**
     * Tag handed to the logout confirmation dialog so its listener can tell which dialog answered.
     */
    public static final int LOGOUT_BUTTON = 1;
    private final String SCROLL_STATE = "scrollPositionY";

    private ScrollView scrollView;
    /**
     * Set in onPause, written to the saved state, and read back in onActivityCreated; it stays 0
     * on a first start, so the view opens at the top.
     */
    private int scrollPosition;
    private View overlay;
    private View accountData;
    private View terms;
    private TextView userName;
    private TextView userCyvarixId;
    private TextView userEmail;
    private TextView userType;
    private TextView trustedInfo;
    private TextView paymentInfo;
    private View trustedBtn;
    private View paymentBtn;
    private ProfileHelper profileHelper;
    private AppSettingsHelper appSettingsHelper;

    private Toast toast;

    public ClientProfileFragment() {
    }

    /**
     * The flag decides whether requestProfileUpdate covers the screen with the overlay while the
     * profile request runs.
     */
    public static ClientProfileFragment newInstance(boolean isLoggedIn) {
        ClientProfileFragment clientProfileFragment = new ClientProfileFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(LOG_IN_FINISHED_PASSER, isLoggedIn);
        clientProfileFragment.setArguments(arguments);
        return clientProfileFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the logout item does not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        userName = (TextView) view.findViewById(R.id.user_name_txt);
        userCyvarixId = (TextView) view.findViewById(R.id.user_cyvarix_id_value);
        userEmail = (TextView) view.findViewById(R.id.user_mail_value);
        userType = (TextView) view.findViewById(R.id.client_type_value);
        accountData = view.findViewById(R.id.sender_buyer_btn);
        terms = view.findViewById(R.id.terms_btn);
        trustedInfo = (TextView) view.findViewById(R.id.trusted_profile);
        trustedBtn = view.findViewById(R.id.trusted_btn);
        paymentInfo = (TextView) view.findViewById(R.id.payment_method_value);
        paymentBtn = view.findViewById(R.id.payment_btn);
        overlay = view.findViewById(R.id.overlay);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!contentManager.isStarted()) {
            contentManager.start(getActivity());
        }
        // The host must be a ClientAccountActivity; the cast would throw with any other activity.
        if (((ClientAccountActivity) getActivity()).getToolbar() != null) {
            ((ClientAccountActivity) getActivity()).getToolbar().setTitle(R.string.title_fragment_client_account);
        }
        // Reloading here shows any profile changes saved by a sub-screen when the user comes back
        // to this one.
        loadUserData();
    }

    @Override
    public void onStop() {
        super.onStop();
        contentManager.shouldStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured here because the ScrollView is still attached; onSaveInstanceState can run
        // later and only copies this value.
        scrollPosition = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SCROLL_STATE, scrollPosition);
    }

    private void requestProfileUpdate() {
        // No request is sent without an account, so the overlay stays hidden and the fields show
        // whatever ProfileHelper already holds.
        if (AccountUtils.getAccount(getActivity()) != null) {
            ((CommonBaseActivity) getActivity()).getContentManager().execute(new ClientProfileRequest(getActivity()), "customer_data_cache_key", -1L, new ClientDataCallback(getActivity()));
            // The overlay is removed by ClientDataCallback, on failure or through reloadGui on
            // success.
            if (getArguments().getBoolean(LOG_IN_FINISHED_PASSER)) overlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.logout_button) {
            logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        AcceptDeclineDialog dialog = AcceptDeclineDialog.newInstance(getString(R.string.logout_dialog_text), getString(android.R.string.ok), getString(android.R.string.cancel), LOGOUT_BUTTON);
        dialog.setAcceptListener(new AcceptDeclineDialog.AcceptListener() {
            @Override
            public void setAcceptResult(boolean decision, int tag) {
                if (decision) {
                    // The callback runs after the account-manager logout finishes; the local reset
                    // happens only then, and only after the user confirmed.
                    AccountUtils.performLogout(getActivity(), contentManager, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getActivity().getApplication(), getString(R.string.ga_event_category_log_in),
                                    getString(R.string.ga_event_action_log_out), "");
                            ProfileHelper.getInstance(getActivity()).removeProfile();
                            // The not-logged-in profile is restored before the marketing check so
                            // that the check reads its consent and not the removed user's.
                            ProfileHelper.getInstance(getActivity()).restoreNotLoggedUserProfile();
                            setMarketingPushAccordingToConsent();
                            removeCyvarixIdFromApi();

                            // Replacing the container with the logged-out screen adds nothing to
                            // the back stack, so Back cannot return to this profile.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.client_container, ClientAccountFragment.newInstance(), "ClientAccountFragment")
                                    .commit();
                        }

                    });
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "LogoutAcceptDecline");
    }

    private void removeCyvarixIdFromApi() {
        ((CommonBaseActivity) getActivity()).getContentManager().execute(new RemoveCyvarixIdRequest(getActivity()), null);
    }

    /**
     * Keeps the app setting and the OneSignal env_marketing tag in step with the profile's
     * marketing consent: the tag is sent as "true" when the consent is accepted and deleted
     * otherwise.
     */
    private void setMarketingPushAccordingToConsent() {
        if (ProfileHelper.getInstance(getActivity()).isMarketingProcessingAccepted()) {
            appSettingsHelper.setAreMarketingNotificationsActive(true);
            OneSignal.sendTag("env_marketing", "true");
        } else {
            appSettingsHelper.setAreMarketingNotificationsActive(false);
            OneSignal.deleteTag("env_marketing");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved state means the fragment was recreated, so only the scroll position is restored
        // and no new request is sent; loadUserData in onResume still fills the views.
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt(SCROLL_STATE);
        } else {
            requestProfileUpdate();
        }

        // Posted so the scroll runs after layout; called at once, it could run before the content
        // has height and have no effect.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, scrollPosition);
            }
        });
        profileHelper = ProfileHelper.getInstance(getActivity());

        // Trusted and payment screens open without a connectivity check and get the label already
        // resolved from ProfileHelper; the edit-profile and terms buttons below need a connection.
        trustedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling, R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                        .replace(R.id.client_container, TrustedInfoFragment.newInstance(profileHelper.getStringAuthLevel(getActivity(), profileHelper.getAuthLevel())), "TrustedInfoFragment")
                        .addToBackStack(TrustedInfoFragment.class.getSimpleName())
                        .commit();
            }
        });

        paymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling, R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                        .replace(R.id.client_container, PaymentInfoFragment.newInstance(profileHelper.getStringPaymentType(getActivity(), profileHelper.getPaymentType())), "PaymentInfoFragment")
                        .addToBackStack(PaymentInfoFragment.class.getSimpleName())
                        .commit();
            }
        });

        accountData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline the screen is not opened and a toast is shown instead.
                if (CommonUtils.isOnline(getActivity())) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling, R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                            .replace(R.id.client_container, EditProfileFragment.newInstance(), "EditProfileFragment")
                            .addToBackStack(EditProfileFragment.class.getSimpleName())
                            .commit();
                } else {
                    loadToast(R.string.connection_toast_txt);
                }
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.isOnline(getActivity())) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling, R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                            .replace(R.id.client_container, TermsFragment.newInstance(), "TermsFragment")
                            .addToBackStack(TermsFragment.class.getSimpleName())
                            .commit();
                } else {
                    loadToast(R.string.connection_toast_txt);
                }
            }
        });

        // Built here so setMarketingPushAccordingToConsent has it when logout runs.
        appSettingsHelper = new AppSettingsHelper(getActivity());
    }

    private void loadUserData() {
        profileHelper = ProfileHelper.getInstance(getActivity());
        userName.setText(profileHelper.getFirstName() + " " + profileHelper.getLastName());
        userCyvarixId.setText(profileHelper.getCyvarixId());
        userEmail.setText(profileHelper.getEmail());
        // Customer type, auth level and payment type are stored as codes and turned into display
        // strings by ProfileHelper with the activity's resources.
        userType.setText(profileHelper.getStringAccountType(getActivity(), profileHelper.getCustomerType()));
        trustedInfo.setText(profileHelper.getStringAuthLevel(getActivity(),profileHelper.getAuthLevel()));
        paymentInfo.setText(profileHelper.getStringPaymentType(getActivity(), profileHelper.getPaymentType()));
    }

    /**
     * Inner class so it can reach the overlay and reloadGui; the getActivity checks skip UI work
     * when the reply comes after the fragment has been detached.
     */
    public class ClientDataCallback implements PendingRequestListener<ClientProfileResponse> {
        private Context context;

        public ClientDataCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onRequestFailure(SpiceException exception) {
            if (getActivity() != null) {
                overlay.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRequestSuccess(ClientProfileResponse response) {
            if (getActivity() != null) {
                // reloadGui rereads ProfileHelper rather than the response object, so the views
                // show what ProfileHelper holds after the request.
                reloadGui();
                ((CommonBaseActivity) context).getContentManager().execute(new AgreementsRequest(context), "agreement_cache_key", -1L, null);
            }
        }

        @Override
        public void onRequestNotFound() {
        }
    }

    public void reloadGui() {
        loadUserData();
        overlay.setVisibility(View.GONE);
    }

    /**
     * Cancelling the previous toast makes repeated offline taps replace the message instead of
     * queuing several long toasts.
     */
    public void loadToast(int text) {
        if (toast != null) toast.cancel();

        toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
        toast.show();
    }
}
