/*
 * Base for RoboSpice requests that call the API with the account's auth token and recover from
 * authorization failures. Subclasses read the token through getToken, which caches it in the
 * instance. On an auth failure they call authorizeAndRepeatRequest, which logs in again with the
 * stored account password through updateToken, saves the new token in AccountManager and reruns
 * the subclass's loadDataFromNetwork. The retry count lives on each instance and is capped by the
 * shared max_retries.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.auth.AuthenticationException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.R;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.rest.responses.AuthResponse;
import pl.cyvarix.common.utils.CommonUtils;

public abstract class AuthBackedSpringRequest<RESULT> extends SpringAndroidSpiceRequest<RESULT> {

    protected Context cxt;

    /**
     * Static and not final, so changing it changes the cap for every request. With a value of 3,
     * one request can refresh its token three times, and the fourth failure throws.
     */
    public static int max_retries = 3;
    /**
     * Never reset, so it counts every retry this instance has made.
     */
    protected int retries = 0;
    /**
     * Cached token, null until getToken or updateToken sets it.
     */
    private String token;

    public AuthBackedSpringRequest(Class<RESULT> cls, Context cxt) {
        super(cls);
        this.cxt = cxt;
    }

    /**
     * Each call raises retries before it refreshes and recurses, so retries goes from 0 to 1, 2
     * and 3, and the next call throws AuthenticationException. Exceptions from updateToken
     * propagate unchanged.
     */
    public RESULT authorizeAndRepeatRequest() throws Exception{

        if(retries < max_retries){
            retries++;
            Log.e("BBB", "authError");
            token = updateToken();
            return loadDataFromNetwork();
        } else {
            throw new AuthenticationException("Could not authorize against server");
        }

    }

    protected String getToken() throws AuthenticationException{
        // Reads AccountManager only when no token is cached. peekAuthToken returns the stored
        // token without contacting the server, or null if there is none.
        if(token == null) {
            if (AccountUtils.getAccount(cxt) != null) {
                token = AccountManager.get(cxt).peekAuthToken(AccountUtils.getAccount(cxt), cxt.getString(R.string.authenticator_account_type));
            } else {
                throw new AuthenticationException("No account available");
            }
        }
        if(token == null){
            throw new AuthenticationException("Account token is not available. User have to log in again");
        }
        return token;
    }

    protected void setToken(String token) {
        this.token = token;
    }

    /**
     * Expects an account to exist. A 401 becomes AuthenticationException, which ends the retry
     * chain; other client errors are rethrown as they are.
     */
    protected String updateToken() throws AuthenticationException, UnsupportedEncodingException {
        Account account = AccountUtils.getAccount(cxt);
        String username = account.name;
        String password = AccountManager.get(cxt).getPassword(account);

        String hwId = CommonUtils.getDeviceId(cxt);
        String hwDesc = CommonUtils.getDeviceName();

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(params, requestHeaders);

        AuthResponse res;
        try {
            res = getRestTemplate().exchange("https://www.service.example/scmobile".concat("/auth/login?userName={username}&password={password}&loginType={loginType}&hwId={hwId}&hwDesc={hwDesc}&langCode=PL"), HttpMethod.POST, httpEntity, AuthResponse.class, username, password, AccountUtils.getLoginType(username), hwId, hwDesc).getBody();
        } catch (final HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                throw new AuthenticationException("Wrong auth data");
            } else {
                throw e;
            }
        }
        // Stored in AccountManager so that getToken in new request instances finds the fresh
        // token; authorizeAndRepeatRequest also keeps it in this instance's field.
        AccountManager.get(cxt).setAuthToken(account,
                cxt.getString(R.string.authenticator_account_type), res.getToken());
        return res.getToken();
    }
}
