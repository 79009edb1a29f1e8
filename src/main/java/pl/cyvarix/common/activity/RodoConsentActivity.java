package pl.cyvarix.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.cyvarix.common.R;
import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.requests.SendAgreementsRequest;
import pl.cyvarix.common.authentication.rest.responses.SendResponse;

/**
 * Asked after login when the personal-data consent (and, for business customers, the business-data
 * consent) is missing. Accepting sends the consents and returns RESULT_OK; leaving returns
 * RESULT_CANCELED, which makes LoginActivity log out.
 */
public class RodoConsentActivity extends CommonBaseActivity {

    private CheckBox personalConsent;
    private CheckBox businessConsent;
    private Button acceptBtn;
    private ProgressBar progress;
    private boolean isBusinessClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rodo_consent);
        personalConsent = (CheckBox) findViewById(R.id.rodo_personal_consent);
        businessConsent = (CheckBox) findViewById(R.id.rodo_business_consent);
        acceptBtn = (Button) findViewById(R.id.rodo_accept_btn);
        progress = (ProgressBar) findViewById(R.id.rodo_progress);

        isBusinessClient = ProfileConstants.AccountType.BUSINESS.equals(ProfileHelper.getInstance(this).getCustomerType());
        businessConsent.setVisibility(isBusinessClient ? View.VISIBLE : View.GONE);

        setTextWithLink(personalConsent, R.string.consent_personal_data_processing, R.string.url_rodo,
                "https://mobile.app.example/docs/zgoda_gdpr_personal_data.html", getString(R.string.rodo_consent_toolbar_title));
        setTextWithLink(businessConsent, R.string.consent_business_data_processing, R.string.url_rodo_business,
                "https://mobile.app.example/docs/zgoda_gdpr_business_data.html", getString(R.string.business_consent_toolbar_title));

        acceptBtn.setOnClickListener(v -> accept());
    }

    private void accept() {
        if (!personalConsent.isChecked() || (isBusinessClient && !businessConsent.isChecked())) {
            Toast.makeText(this, R.string.rodo_consent_required, Toast.LENGTH_LONG).show();
            return;
        }
        acceptBtn.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        send(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT, () -> {
            if (isBusinessClient) {
                send(ProfileConstants.Agreement.GDPR_BUSINESS_DATA_CONSENT, this::finishAccepted);
            } else {
                finishAccepted();
            }
        });
    }

    private void send(String agreementId, Runnable next) {
        contentManager.execute(new SendAgreementsRequest(this, agreementId, true), new RequestListener<SendResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                acceptBtn.setEnabled(true);
                progress.setVisibility(View.GONE);
                Toast.makeText(RodoConsentActivity.this, R.string.rodo_consent_not_sent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRequestSuccess(SendResponse sendResponse) {
                next.run();
            }
        });
    }

    private void finishAccepted() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void setTextWithLink(CheckBox checkBox, int textRes, int linkRes, final String url, final String title) {
        Spannable text = Spannable.Factory.getInstance().newSpannable(getString(textRes));
        int start = text.toString().indexOf(getString(linkRes));
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RodoConsentActivity.this, InformationsActivity.class);
                intent.putExtra(InformationsActivity.EXTRA_TITLE, title);
                intent.putExtra(InformationsActivity.EXTRA_URL_LINK, url);
                startActivity(intent);
            }
        }, start, start + getString(linkRes).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        checkBox.setText(text, TextView.BufferType.SPANNABLE);
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
