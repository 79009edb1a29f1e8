/*
 * Deletes the id stored for this device at the consents service's logged endpoint and returns the
 * HttpStatus parsed from the body. The device UUID fills the path. A 401 or 403 refreshes the
 * account token through authorizeAndRepeatRequest and sends the DELETE again.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.utils.CommonUtils;

public class RemoveCyvarixIdRequest extends AuthBackedSpringRequest<HttpStatus> {

    public RemoveCyvarixIdRequest(Context cxt) {
        super(HttpStatus.class, cxt);
    }

    @Override
    public HttpStatus loadDataFromNetwork() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        // Only headers are sent; the DELETE has no body.
        HttpEntity<HttpHeaders> httpEntity = new HttpEntity<>(requestHeaders);
        // Reads the inherited cxt, which the constructor sets through super.
        String uuid = CommonUtils.getDeviceUUID(cxt);
        HttpStatus res;
        try{
            res = getRestTemplate().exchange("https://mobile.service.example".concat("/api/consents/{token}/logged/"), HttpMethod.DELETE, httpEntity, HttpStatus.class, uuid).getBody();
        } catch(final HttpClientErrorException e) {
            if(!e.getStatusCode().equals(HttpStatus.UNAUTHORIZED) &&
                    !e.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                throw e;
            } else {
                return authorizeAndRepeatRequest();
            }
        }

        // Null when the response has no body.
        return res;
    }
}
