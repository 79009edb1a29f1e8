/*
 * Shows three consent checkboxes filled from ProfileHelper, and saves each user toggle to the
 * profile and sends it to the API as a single-item ConsentsRequest. The rodo and marketing
 * checkboxes have part of their label turned into a link that opens InformationsActivity with a
 * title and URL. The isUrlClicked flag ties each link's ClickableSpan to its checkbox's click
 * listener, so tapping a link does not change a consent. Changing the marketing consent also
 * updates the app's marketing-notification setting and the OneSignal tag.
 */
package pl.cyvarix.common.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.onesignal.OneSignal;

import java.util.ArrayList;

import pl.cyvarix.common.R;
import pl.cyvarix.common.activity.ClientAccountActivity;
import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.activity.InformationsActivity;
import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.entities.UserConsent;
import pl.cyvarix.common.authentication.rest.requests.ConsentsRequest;
import pl.cyvarix.common.utils.AppSettingsHelper;

public class ConsentsFragment extends Fragment {

    private CheckBox rodoConsent;
    private CheckBox marketingConsent;
    private CheckBox directMarketingConsent;
    private ProfileHelper profileHelper;
    private AppSettingsHelper appSettingsHelper;
    /**
     * Set by a link tap and cleared by the next click on the rodo or marketing checkbox.
     */
    private boolean isUrlClicked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consents, container, false);

        rodoConsent = (CheckBox) view.findViewById(R.id.basic_processing_consent);
        marketingConsent = (CheckBox) view.findViewById(R.id.marketing_processing_consent);
        directMarketingConsent = (CheckBox) view.findViewById(R.id.direct_marketing_consent);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.profileHelper = ProfileHelper.getInstance(getActivity());
        // Runs after onViewCreated has added the listeners; setChecked does not fire click
        // listeners, so loading the state sends nothing to the API.
        loadConsentsState();
    }

    private void loadConsentsState() {
        rodoConsent.setChecked(profileHelper.isRodoConsentAccepted());
        marketingConsent.setChecked(profileHelper.isMarketingProcessingAccepted());
        directMarketingConsent.setChecked(profileHelper.isDirectMarketingConsentAccepted());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (((ClientAccountActivity) getActivity()).getToolbar() != null) {
            ((ClientAccountActivity) getActivity()).getToolbar().setTitle(R.string.privacy_formal_consents);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appSettingsHelper = new AppSettingsHelper(getActivity());
        initListeners();
        // Listeners are in place before onActivityCreated sets profileHelper; they only use it on
        // a user click, which cannot happen earlier.
        setRodoConsentTextWithLinks(rodoConsent, R.string.consent_personal_data_processing, R.string.url_rodo, "https://mobile.company.example/docs/zgoda_gdpr_personal_data.html", getString(R.string.rodo_consent_toolbar_title));
        setRodoConsentTextWithLinks(marketingConsent, R.string.consent_marketing_data_processing, R.string.url_merketing, "https://mobile.company.example/docs/zgoda_gdpr_personal_data_marketing.html", getString(R.string.marketing_consent_toolbar_title));
    }

    // Makes the part of the consent text that matches the link label clickable.
    private void setRodoConsentTextWithLinks(CheckBox consent, @StringRes int fullString, @StringRes int partialString, String url, String title) {
        Spannable policyPartSpannable = Spannable.Factory.getInstance().newSpannable(getActivity().getResources().getString(fullString));
        int start = policyPartSpannable.toString().indexOf(getActivity().getResources().getString(partialString));
        int end = start + getActivity().getResources().getString(partialString).length();
        setSpannableOnCheckBox(consent, policyPartSpannable, start, end, url, title);
    }

    /**
     * The env_marketing tag is sent as "true" when marketing consent is checked and deleted when
     * it is unchecked, matching the app setting.
     */
    private void saveMarketingPushNotificationSettings() {
        appSettingsHelper.setAreMarketingNotificationsActive(marketingConsent.isChecked());
        if (marketingConsent.isChecked()) {
            OneSignal.sendTag("env_marketing", "true");
        } else {
            OneSignal.deleteTag("env_marketing");
        }
    }

    private void initListeners() {

        rodoConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-toggling restores the checkbox's previous state, and the early return keeps a
                // link tap from saving the profile or sending the API request.
                if (isUrlClicked) {
                    isUrlClicked = false;
                    rodoConsent.setChecked(!rodoConsent.isChecked());
                    return;
                }
                profileHelper.setRodoConsentAccepted(rodoConsent.isChecked());
                profileHelper.saveProfile();
                logConsentChangeInApi(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT, ((CheckBox) view).isChecked()));
            }
        });

        marketingConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUrlClicked) {
                    isUrlClicked = false;
                    marketingConsent.setChecked(!marketingConsent.isChecked());
                    return;
                }
                // Here the API request is sent before the profile is saved, and the push settings
                // are updated last from the same checkbox state.
                logConsentChangeInApi(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT, ((CheckBox) view).isChecked()));
                profileHelper.setMarketingProcessingAccepted(marketingConsent.isChecked());
                profileHelper.saveProfile();
                saveMarketingPushNotificationSettings();
            }
        });

        // This checkbox has no link in its label, so it does not check isUrlClicked.
        directMarketingConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileHelper.setDirectMarketingConsent(directMarketingConsent.isChecked());
                profileHelper.saveProfile();
                logConsentChangeInApi(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_DIRECT_MARKETING_CONSENT, ((CheckBox) view).isChecked()));
            }
        });
    }

    private void logConsentChangeInApi(UserConsent consent) {
        ArrayList<UserConsent> consentList = new ArrayList<>();
        consentList.add(consent);
        ((CommonBaseActivity) getActivity()).getContentManager().execute(new ConsentsRequest(getContext(), consentList), null);
    }

    private void setSpannableOnCheckBox(CheckBox consent, Spannable policyPartSpannable, int start, int end, final String url, final String title) {
        policyPartSpannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getActivity(), InformationsActivity.class);
                intent.putExtra("extraTitle", title);
                intent.putExtra("extraUrlLink", url);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                // The tap that opened the link also clicks the checkbox; its listener undoes that toggle.
                isUrlClicked = true;
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The checkbox label must be SPANNABLE for the span to stay in the text.
        consent.setText(policyPartSpannable, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the span never receives taps and the whole label only toggles
        // the checkbox.
        consent.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
