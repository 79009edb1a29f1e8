/*
 * Sends the user's consent choices as a JSON list to the consents service and returns its
 * UserConsentResponse. The URL is keyed by the device UUID, not the account token. A 401 or 403
 * still runs authorizeAndRepeatRequest, which refreshes the account token and reruns the same
 * post.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.entities.UserConsent;
import pl.cyvarix.common.authentication.rest.responses.UserConsentResponse;
import pl.cyvarix.common.utils.CommonUtils;

public class ConsentsRequest extends AuthBackedSpringRequest<UserConsentResponse> {

    /**
     * Shadows the inherited cxt field and holds the same Context.
     */
    private Context cxt;
    private final ArrayList<UserConsent> consents;

    public ConsentsRequest(Context cxt, List<UserConsent> consents) {
        super(UserConsentResponse.class, cxt);
        this.cxt = cxt;
        // Copies the list so that later changes by the caller do not alter the body. A null list
        // throws NullPointerException here.
        this.consents = new ArrayList<>(consents);
    }

    @Override
    public UserConsentResponse loadDataFromNetwork() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<ArrayList<UserConsent>> httpEntity = new HttpEntity<>(consents, requestHeaders);
        String uuid = CommonUtils.getDeviceUUID(cxt);
        UserConsentResponse cyvarixIdModel;
        try{
            // Only client errors reach the catch, so server errors such as 5xx propagate without a
            // retry.
            cyvarixIdModel = getRestTemplate().exchange("https://mobile.service.example".concat("/api/consents/{token}/"), HttpMethod.POST, httpEntity, UserConsentResponse.class, uuid).getBody();
        } catch(final HttpClientErrorException httpClientErrorException) {
            if(!httpClientErrorException.getStatusCode().equals(HttpStatus.UNAUTHORIZED) &&
                    !httpClientErrorException.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                throw httpClientErrorException;
            } else {
                return authorizeAndRepeatRequest();
            }
        }
        return cyvarixIdModel;
    }
}
