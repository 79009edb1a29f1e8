/*
 * Asks the mailbox API whether the given id is a trusted sender and returns the parsed answer.
 * Unlike the customer-service calls, this one is a GET and carries the token in a header named
 * token.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.responses.TrustedSenderResponse;

public class GetTrustedSenderRequest extends AuthBackedSpringRequest<TrustedSenderResponse>{

    private final Context cxt;
    /**
     * Sent as the mailboxId query parameter.
     */
    private String cyvarixId;

    public GetTrustedSenderRequest(Context cxt, String cyvarixId) {
        super(TrustedSenderResponse.class, cxt);
        this.cxt = cxt;
        this.cyvarixId = cyvarixId;
    }

    @Override
    public TrustedSenderResponse loadDataFromNetwork() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        // Read on every run, so a retry after updateToken builds new headers that carry the
        // refreshed token.
        requestHeaders.add("token", getToken());
        TrustedSenderResponse res;
        HttpEntity<HttpHeaders> httpEntity = new HttpEntity<>(requestHeaders);
        try {
            res = getRestTemplate().exchange("https://www.service.example/mailboxapi/v2".concat("/user/isTrustedSender?mailboxId={mailboxId}"), HttpMethod.GET, httpEntity, TrustedSenderResponse.class, cyvarixId).getBody();
        } catch (HttpClientErrorException e) {
            // Only a 401 is retried; a 403 propagates to the caller.
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                res = authorizeAndRepeatRequest();
            } else {
                throw e;
            }
        }
        return res;
    }
}
