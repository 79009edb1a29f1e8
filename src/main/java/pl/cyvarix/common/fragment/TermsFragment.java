/*
 * Shows the user's agreements as checkboxes, fills their state from stored preferences and the
 * profile, and sends changes to the two marketing consents to the backend. onCreateView binds the
 * five checkboxes and sets their starting state. onViewCreated turns part of the three
 * data-processing labels into tappable links. onActivityCreated requests the agreements, puts
 * three links into the general terms label and installs the click listeners. The general terms and
 * rodo listeners force their boxes back to checked and warn with a toast, while the isUrlClicked
 * field, set by the link spans and read or cleared by the listeners, marks a tap that came from a
 * link in a label.
 */
package pl.cyvarix.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import com.onesignal.OneSignal;

import java.util.ArrayList;

import pl.cyvarix.common.ApiConst;
import pl.cyvarix.common.R;
import pl.cyvarix.common.activity.ClientAccountActivity;
import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.activity.InformationsActivity;
import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.entities.UserConsent;
import pl.cyvarix.common.authentication.rest.requests.AgreementsRequest;
import pl.cyvarix.common.authentication.rest.requests.ConsentsRequest;
import pl.cyvarix.common.authentication.rest.requests.SendAgreementsRequest;
import pl.cyvarix.common.utils.AppSettingsHelper;

/**
 * Fragment containing terms agreements which
 * user can control
 */

public class TermsFragment extends Fragment {

    /**
     * Tapping this box sends the marketing consent, logs it and updates the marketing push
     * setting; its label also carries a link.
     */
    private CheckBox marketingConsent;
    private CheckBox directMarketingConsent;
    private CheckBox generalTerms;
    private CheckBox rodoConsent;
    private CheckBox rodoBusinessConsent;
    /**
     * Set to true by any link span; the general terms and marketing listeners treat a set flag as
     * a link tap and reset it, while the rodo listeners only clear it.
     */
    private boolean isUrlClicked = false;
    private AppSettingsHelper appSettingsHelper;
    /**
     * The last warning shown; each new warning cancels it first so warnings don't queue up one
     * after another.
     */
    private Toast consentUncheckToast;

    /**
     * Set in onCreateView from the profile's customer type; decides whether the business rodo box
     * is made visible and gets a listener.
     */
    private boolean isBusinessClient;

    public static TermsFragment newInstance() {
        return new TermsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ClientAccountActivity or this cast throws; the title is only set when
        // that activity has a toolbar.
        if (((ClientAccountActivity) getActivity()).getToolbar() != null) {
            ((ClientAccountActivity) getActivity()).getToolbar().setTitle(R.string.profile_terms_text);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_terms, container, false);
        generalTerms = parentView.findViewById(R.id.general_terms_consent_checkbox);
        rodoConsent = parentView.findViewById(R.id.personal_data_consent_checkbox);
        rodoBusinessConsent = parentView.findViewById(R.id.business_data_consent_checkbox);
        marketingConsent = parentView.findViewById(R.id.personal_marketing_consent_checkbox);
        directMarketingConsent = parentView.findViewById(R.id.direct_marketing_consent);

        // A missing timestamp reads as the default -1, meaning the agreements were never fetched;
        // any stored value above -1, including 0, checks the general terms box.
        SharedPreferences termsPreferences = getActivity().getSharedPreferences(ProfileConstants.Agreement.TERMS_PREFS, Context.MODE_PRIVATE);
        // agreements have been fetch from api
        if (termsPreferences.getLong(ProfileConstants.Agreement.TERMS_CURRENT_API_TIMESTAMP, -1) > -1) {
            // general terms should be checked always
            generalTerms.setChecked(true);
        }

        ProfileHelper profileHelper = ProfileHelper.getInstance(getActivity());

        // The other boxes mirror the values stored in ProfileHelper; nothing is sent here, only
        // the listeners installed later send changes.
        rodoConsent.setChecked(profileHelper.isRodoConsentAccepted());

        // getCustomerType must not return null or equals throws; only BUSINESS shows the business
        // box and loads its stored state, other types leave its visibility as the layout sets it.
        isBusinessClient = profileHelper.getCustomerType().equals(ProfileConstants.AccountType.BUSINESS);
        if (isBusinessClient) {
            rodoBusinessConsent.setVisibility(View.VISIBLE);
            rodoBusinessConsent.setChecked(profileHelper.isRodoBusinessConsentAccepted());
        }

        marketingConsent.setChecked(profileHelper.isMarketingProcessingAccepted());
        directMarketingConsent.setChecked(profileHelper.isDirectMarketingConsentAccepted());
        return parentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the checkbox fields are already bound; each call turns the
        // given link text inside the consent message into a span that opens the matching document.
        setRodoConsentTextWithLink(rodoBusinessConsent, R.string.consent_business_data_processing, R.string.url_rodo_business,
                "https://mobile.app.example/docs/zgoda_gdpr_business_data.html",
                getString(R.string.business_consent_toolbar_title));
        setRodoConsentTextWithLink(rodoConsent, R.string.consent_personal_data_processing, R.string.url_rodo,
                "https://mobile.app.example/docs/zgoda_gdpr_personal_data.html",
                getString(R.string.rodo_consent_toolbar_title));
        setRodoConsentTextWithLink(marketingConsent, R.string.consent_marketing_data_processing, R.string.url_merketing,
                "https://mobile.app.example/docs/zgoda_gdpr_personal_data_marketing.html",
                getString(R.string.marketing_consent_toolbar_title));
    }

    private void setRodoConsentTextWithLink(CheckBox consent, @StringRes int consentMessage, @StringRes int linkText, String rodoMarketingUrl, String toolbarTitle) {
        Spannable spanText;
        int start;
        int end;
        spanText = Spannable.Factory.getInstance().newSpannable(getActivity().getResources().getString(consentMessage));

        //noinspection ConstantConditions
        start = spanText.toString().indexOf(getActivity().getResources().getString(linkText));
        end = start + getActivity().getResources().getString(linkText).length();

        setSpannableOnCheckBox(consent, spanText, start, end, rodoMarketingUrl, toolbarTitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must exist before any marketing click, since saveMarketingPushNotificationSettings reads
        // it.
        appSettingsHelper = new AppSettingsHelper(getActivity());
        ((CommonBaseActivity) getActivity())
                .getContentManager()
                .execute(new AgreementsRequest(getActivity()), "agreement_cache_key",
                        -1L, null);

        Spannable spanText;
        int start;
        int end;
        // One spannable receives three link spans, one per phrase; each setSpannableOnCheckBox
        // call sets the text again, so after the third the label holds all three links.
        spanText = Spannable.Factory.getInstance().newSpannable(getActivity().getResources().getString(R.string.agreement_general_terms));

        //noinspection ConstantConditions
        start = spanText.toString().indexOf(getActivity().getResources().getString(R.string.url_regulations));
        end = start + getActivity().getResources().getString(R.string.url_regulations).length();
        setSpannableOnCheckBox(generalTerms, spanText, start, end, ApiConst.URL_REGULATIONS, getString(R.string.info_regulations));

        start = spanText.toString().indexOf(getActivity().getResources().getString(R.string.url_prices));
        end = start + getActivity().getResources().getString(R.string.url_prices).length();
        setSpannableOnCheckBox(generalTerms, spanText, start, end, ApiConst.URL_TARIFF, getString(R.string.info_tariff));

        start = spanText.toString().indexOf(getActivity().getResources().getString(R.string.url_info));
        end = start + getActivity().getResources().getString(R.string.url_info).length();
        setSpannableOnCheckBox(generalTerms, spanText, start, end, ApiConst.CONSUMER_INFO_URL_1, getString(R.string.info_consumer));

        // Forces the box back to checked on every tap; a tap that came from a link only clears the
        // flag, any other tap shows the uncheck warning.
        generalTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CheckBox)view).setChecked(true);
                if (!isUrlClicked) {
                    if (consentUncheckToast != null) {
                        consentUncheckToast.cancel();
                    }
                    consentUncheckToast = Toast.makeText(getActivity(), getActivity().getString(R.string.consent_uncheck_warning), Toast.LENGTH_LONG);
                    consentUncheckToast.show();
                } else {
                    isUrlClicked = false;
                }
            }
        });

        // Unlike the general terms listener, this one clears the link flag and warns on every tap,
        // link taps included.
        rodoConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isUrlClicked = false;
                ((CheckBox)view).setChecked(true);
                if (consentUncheckToast != null) {
                    consentUncheckToast.cancel();
                }
                consentUncheckToast = Toast.makeText(getActivity(), getActivity().getString(R.string.consent_uncheck_warning), Toast.LENGTH_LONG);
                consentUncheckToast.show();
            }
        });

        if (isBusinessClient) {
            // Attached only for business clients; behaves like the rodo listener.
            rodoBusinessConsent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isUrlClicked = false;
                    ((CheckBox) view).setChecked(true);
                    if (consentUncheckToast != null) {
                        consentUncheckToast.cancel();
                    }
                    consentUncheckToast = Toast.makeText(getActivity(), getActivity().getString(R.string.consent_uncheck_warning), Toast.LENGTH_LONG);
                    consentUncheckToast.show();
                    }
            });
        }

        marketingConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox toggles itself before its click listener runs, so after a link tap
                // the state is flipped back and nothing is sent.
                if (isUrlClicked) {
                    isUrlClicked = false;
                    ((CheckBox) view).setChecked(!((CheckBox) view).isChecked());
                    return;
                }
                ((CommonBaseActivity) getActivity())
                        .getContentManager()
                        .execute(new SendAgreementsRequest(getActivity(), ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT, ((CheckBox)view).isChecked()), null);
                // Besides the agreement request above, the same new state is logged through
                // ConsentsRequest and then applied to the marketing push tag.
                UserConsent consent = new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT, ((CheckBox) view).isChecked());
                logConsentChangeInApi(consent);
                saveMarketingPushNotificationSettings();
            }
        });

        // Its label has no link, so the flag is not checked; every tap sends and logs the toggled
        // state without touching the push settings.
        directMarketingConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CommonBaseActivity) getActivity())
                        .getContentManager()
                        .execute(new SendAgreementsRequest(getActivity(), ProfileConstants.Agreement.GDPR_PERSONAL_DATA_DIRECT_MARKETING_CONSENT, ((CheckBox) view).isChecked()), null);
                UserConsent consent = new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_DIRECT_MARKETING_CONSENT, ((CheckBox) view).isChecked());
                logConsentChangeInApi(consent);
            }
        });
    }

    /**
     * Wraps the single consent in a one-element list, the form ConsentsRequest takes, and hands it
     * to the activity's content manager.
     */
    private void logConsentChangeInApi(UserConsent consent) {
        ArrayList<UserConsent> list = new ArrayList<>();
        list.add(consent);
        ((CommonBaseActivity) getActivity())
                .getContentManager()
                .execute(new ConsentsRequest(getContext(), list), null);
    }

    /**
     * Stores the marketing box state, then sets the env_marketing tag to "true" when checked or
     * deletes the tag when unchecked.
     */
    private void saveMarketingPushNotificationSettings() {
        appSettingsHelper.setAreMarketingNotificationsActive(marketingConsent.isChecked());
        if (marketingConsent.isChecked()) {
            OneSignal.sendTag("env_marketing", "true");
        } else {
            OneSignal.deleteTag("env_marketing");
        }
    }

    /**
     * Adds a link span over start to end (end exclusive) and sets the text; LinkMovementMethod is
     * needed for the span to receive taps. A tap opens InformationsActivity with the title and URL
     * as extras and the URL as data, then sets isUrlClicked.
     */
    private void setSpannableOnCheckBox(CheckBox checkBox, Spannable spanText, int start, int end, final String url, final String info) {
        spanText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent informationsIntent = new Intent(getActivity(), InformationsActivity.class);
                informationsIntent.putExtra("extraTitle", info);
                informationsIntent.putExtra("extraUrlLink", url);
                informationsIntent.setData(Uri.parse(url));
                startActivity(informationsIntent);
                // This flag lets the checkbox listeners tell the tap that opened the link apart
                // from a real toggle.
                isUrlClicked = true;
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        checkBox.setText(spanText, TextView.BufferType.SPANNABLE);
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
