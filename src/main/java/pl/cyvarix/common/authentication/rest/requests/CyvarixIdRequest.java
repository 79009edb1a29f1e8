/*
 * Posts a CyvarixIdModel to the consents service's logged endpoint for this device and returns the
 * id model the server sends back. The path uses the device UUID from CommonUtils. On a 401 or 403
 * the request refreshes the account token through authorizeAndRepeatRequest and runs again.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.entities.CyvarixIdModel;
import pl.cyvarix.common.utils.CommonUtils;

public class CyvarixIdRequest  extends AuthBackedSpringRequest<CyvarixIdModel> {

    /**
     * Sent unchanged as the JSON body on every attempt, including retries.
     */
    private final CyvarixIdModel cyvarixId;

    public CyvarixIdRequest(Context cxt, CyvarixIdModel cyvarixId) {
        super(CyvarixIdModel.class, cxt);
        this.cyvarixId = cyvarixId;
    }

    @Override
    public CyvarixIdModel loadDataFromNetwork() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<CyvarixIdModel> httpEntity = new HttpEntity<>(cyvarixId, requestHeaders);
        // Uses the inherited cxt, which the constructor sets through super.
        String uuid = CommonUtils.getDeviceUUID(cxt);
        CyvarixIdModel cyvarixIdModel;
        try{
            // Same path as RemoveCyvarixIdRequest, which sends DELETE where this request sends
            // POST.
            cyvarixIdModel = getRestTemplate().exchange("https://mobile.service.example".concat("/api/consents/{token}/logged/"), HttpMethod.POST, httpEntity, CyvarixIdModel.class, uuid).getBody();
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
