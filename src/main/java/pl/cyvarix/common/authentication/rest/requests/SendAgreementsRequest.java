/*
 * Builds a one-item consents body and posts it with the session token. It then checks two separate
 * signs of an expired session: an HTTP 401 or 403 error, and a body whose code is "403". Both hand
 * over to authorizeAndRepeatRequest. Only when neither sign shows and the code is not "-1" does
 * saveData copy the sent value into ProfileHelper, so the local profile changes only after the
 * server has accepted it.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;

import java.util.Collections;

import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.responses.AgreementsResponse;
import pl.cyvarix.common.authentication.rest.responses.SendResponse;
import pl.cyvarix.common.authentication.rest.responses.UserAgreement;

/**
 * Sends one agreement of the logged-in customer (the counterpart of AgreementsRequest) and, once
 * the server took it, keeps it in ProfileHelper.
 */
public class SendAgreementsRequest extends AuthBackedSpringRequest<SendResponse> {

    /**
     * The id is matched in saveData against the ProfileConstants.Agreement constants, and the
     * status is sent as agreementStatus.
     */
    private final String agreementId;
    private final boolean status;

    public SendAgreementsRequest(Context cxt, String agreementId, boolean status) {
        super(SendResponse.class, cxt);
        this.agreementId = agreementId;
        this.status = status;
    }

    @Override
    public SendResponse loadDataFromNetwork() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        UserAgreement agreement = new UserAgreement();
        agreement.agreementId = agreementId;
        agreement.agreementStatus = status;
        AgreementsResponse body = new AgreementsResponse();
        // The agreements list type doubles as the upload body with exactly one entry; the
        // singletonList cannot be changed afterwards.
        body.userAgreement = Collections.singletonList(agreement);
        HttpEntity<AgreementsResponse> httpEntity = new HttpEntity<>(body, requestHeaders);
        SendResponse res;
        try {
            // {token} is a URI template variable that RestTemplate fills from getToken(), so the
            // token is encoded into the query string rather than concatenated.
            res = getRestTemplate().exchange("https://www.service.example/scmobile".concat("/customer/setUserConsignments?token={token}"), HttpMethod.POST, httpEntity, SendResponse.class, getToken()).getBody();
        } catch (final HttpClientErrorException e) {
            // Only 401 and 403 lead to a retry; other client errors propagate, and server errors,
            // which Spring raises as HttpServerErrorException, are not caught here.
            if (!e.getStatusCode().equals(HttpStatus.UNAUTHORIZED) &&
                    !e.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                throw e;
            } else {
                return authorizeAndRepeatRequest();
            }
        }

        if ("403".equals(res.code)) {
            return authorizeAndRepeatRequest();
        }
        if ("-1".equals(res.code)) {
            throw new Exception("Api responded with error -1");
        }
        // Reached only after an accepted answer; the retry paths above return without saving in
        // this call.
        saveData();
        return res;
    }

    private void saveData() {
        ProfileHelper ph = ProfileHelper.getInstance(cxt);
        // An agreementId matching none of the four constants changes no flag, but saveProfile
        // still runs.
        if (ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT.equals(agreementId)) {
            ph.setRodoConsentAccepted(status);
        } else if (ProfileConstants.Agreement.GDPR_BUSINESS_DATA_CONSENT.equals(agreementId)) {
            ph.setRodoBusinessConsentAccepted(status);
        } else if (ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT.equals(agreementId)) {
            ph.setMarketingProcessingAccepted(status);
        } else if (ProfileConstants.Agreement.GDPR_PERSONAL_DATA_DIRECT_MARKETING_CONSENT.equals(agreementId)) {
            ph.setDirectMarketingConsent(status);
        }
        ph.saveProfile();
    }
}
