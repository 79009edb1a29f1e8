/*
 * Fetches the logged-in user's agreement statuses with the cached account token and mirrors the
 * known ones into ProfileHelper. loadDataFromNetwork posts to the customer service. A 401 or 403
 * HTTP status, or a body code of "403", goes to authorizeAndRepeatRequest, which refreshes the
 * token and reruns the whole method. A body code of "-1" fails the request; any other code is
 * saved and then returned.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.responses.AgreementsResponse;
import pl.cyvarix.common.authentication.rest.responses.UserAgreement;

public class AgreementsRequest extends AuthBackedSpringRequest<AgreementsResponse>{

    public AgreementsRequest(Context cxt) {
        super(AgreementsResponse.class, cxt);
    }

    @Override
    public AgreementsResponse loadDataFromNetwork() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // The body is an empty map; the token travels only in the URL query.
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(params, requestHeaders);
        AgreementsResponse res;
        try{
            // getToken fills {token}. It throws AuthenticationException before any network call
            // when there is no account or no stored token.
            res = getRestTemplate().exchange("https://www.service.example/scmobile".concat("/customer/getUserConsignments?token={token}"), HttpMethod.POST, httpEntity, AgreementsResponse.class, getToken()).getBody();
        } catch(final HttpClientErrorException httpClientErrorException) {
            if(!httpClientErrorException.getStatusCode().equals(HttpStatus.UNAUTHORIZED) &&
                    !httpClientErrorException.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                throw httpClientErrorException;
            } else {
                return authorizeAndRepeatRequest();
            }
        }

        if (res.code.equals("403")) {
            return authorizeAndRepeatRequest();
        }

        if (res.code.equals("-1")) {
            throw new Exception("Api responded with error -1");
        } else {
            saveData(res);
        }
        return res;
    }

    /**
     * Writes each recognised agreement status into the shared ProfileHelper and persists once. An
     * empty list skips saveProfile entirely, so the stored consents stay as they were.
     */
    private void saveData(AgreementsResponse res) {
        if(!res.userAgreement.isEmpty()){
            ProfileHelper ph = ProfileHelper.getInstance(cxt);
            // Ids that match none of the four constants are ignored. If an id appears twice, the
            // later entry's status wins because it is set last.
            for(UserAgreement item : res.userAgreement){

                if(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT.equals(item.agreementId)) {
                    ph.setRodoConsentAccepted(item.agreementStatus);
                }else if(ProfileConstants.Agreement.GDPR_BUSINESS_DATA_CONSENT.equals(item.agreementId)){
                    ph.setRodoBusinessConsentAccepted(item.agreementStatus);
                }else if(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT.equals(item.agreementId)){
                    ph.setMarketingProcessingAccepted(item.agreementStatus);
                }else if(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_DIRECT_MARKETING_CONSENT.equals(item.agreementId)){
                    ph.setDirectMarketingConsent(item.agreementStatus);
                }
            }
            ph.saveProfile();
        }
    }
}
