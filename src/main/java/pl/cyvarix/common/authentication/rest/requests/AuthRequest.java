/*
 * Logs in with a login and password supplied by the caller, not with a stored account, and returns
 * the server's AuthResponse. Unlike the token-backed requests it never retries. A body code of
 * "-1" fails with the server's message, and HTTP errors propagate from RestTemplate.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.content.Context;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.rest.responses.AuthResponse;
import pl.cyvarix.common.utils.CommonUtils;

public class AuthRequest extends SpringAndroidSpiceRequest<AuthResponse>{

    private final String login;
    private final String password;
    Context cxt;

    public AuthRequest(Context cxt, String login, String password) {
        super(AuthResponse.class);
        this.login = login;
        this.password = password;
        this.cxt = cxt;
    }

    @Override
    public AuthResponse loadDataFromNetwork() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        // These are the same device fields that updateToken sends when it logs in again.
        String hwId = CommonUtils.getDeviceId(cxt);
        String hwDesc = CommonUtils.getDeviceName();
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();

        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(params, requestHeaders);

        // The URI variables fill the placeholders in order: userName, password, a loginType that
        // AccountUtils derives from the login, hwId and hwDesc. RestTemplate encodes each value.
        AuthResponse res = getRestTemplate().exchange("https://www.service.example/scmobile".concat("/auth/login?userName={username}&password={password}&loginType={loginType}&hwId={hwId}&hwDesc={hwDesc}&langCode=PL"), HttpMethod.POST, httpEntity, AuthResponse.class, login, password, AccountUtils.getLoginType(login), hwId, hwDesc).getBody();
        if(res.code.equals("-1")){
            throw new Exception(res.message);
        }
        // Overwrites the response's email and password with the values that were used to log in.
        res.email = login;
        res.password = password;
        return res;
    }
}
