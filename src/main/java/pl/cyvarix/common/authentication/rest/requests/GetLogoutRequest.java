/*
 * Asks the server to end the session identified by the token, and returns the HttpStatus read from
 * the response body. Only a 401 leads to authorizeAndRepeatRequest; a 403 or any other client
 * error propagates.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.content.Context;

import org.apache.http.auth.AuthenticationException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetLogoutRequest extends AuthBackedSpringRequest<HttpStatus> {

    private final Context cxt;

    public GetLogoutRequest(Context cxt) {
        super(HttpStatus.class, cxt);
        this.cxt = cxt;
        // performLogout removes the account right after creating this request, so the token is
        // read now; without an account the request fails when it runs, as before.
        try {
            getToken();
        } catch (AuthenticationException e) {
            // The exception is dropped and the token stays null, so getToken runs again in
            // loadDataFromNetwork and throws there.
            e.getMessage();
        }
    }

    @Override
    public HttpStatus loadDataFromNetwork() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        HttpStatus res;
        HttpEntity<HttpHeaders> httpEntity = new HttpEntity<>(requestHeaders);

        try {
            // getToken returns the token cached by the constructor without reading AccountManager
            // again.
            res = getRestTemplate().exchange("https://www.service.example/scmobile".concat("/auth/logout?sessionToken={sessionToken}&langCode=PL"), HttpMethod.POST, httpEntity, HttpStatus.class, getToken()).getBody();
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                // The retry goes through updateToken, which reads the account and its password, so
                // it expects the account to still exist.
                res = authorizeAndRepeatRequest();
            } else {
                throw e;
            }
        }
        return res;
    }
}
