/*
 * Fills a ClientProfileResponse from the values ProfileHelper holds and posts it as JSON with the
 * session token. The answer is handled as in the agreements upload: HTTP 401 or 403, or a body
 * code of "403", goes to authorizeAndRepeatRequest, code "-1" becomes an exception, and anything
 * else is returned. Nothing is saved locally afterwards, since the data already came from the
 * local profile.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.data.MainAddress;
import pl.cyvarix.common.authentication.rest.responses.ClientProfileResponse;
import pl.cyvarix.common.authentication.rest.responses.SendResponse;

/**
 * Sends the logged-in customer's data as ProfileHelper holds it (the counterpart of
 * ClientProfileRequest: the body has the shape of the profile the server returns).
 */
public class SendClientProfileRequest extends AuthBackedSpringRequest<SendResponse> {

    public SendClientProfileRequest(Context cxt) {
        super(SendResponse.class, cxt);
    }

    @Override
    public SendResponse loadDataFromNetwork() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        // profile() is read when the request runs, not when it is built, so edits saved to
        // ProfileHelper before execution are included.
        HttpEntity<ClientProfileResponse> httpEntity = new HttpEntity<>(profile(), requestHeaders);
        SendResponse res;
        try {
            res = getRestTemplate().exchange("https://www.service.example/scmobile".concat("/customer/updateCustomerData?token={token}"), HttpMethod.POST, httpEntity, SendResponse.class, getToken()).getBody();
        } catch (final HttpClientErrorException e) {
            if (!e.getStatusCode().equals(HttpStatus.UNAUTHORIZED) &&
                    !e.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                throw e;
            } else {
                return authorizeAndRepeatRequest();
            }
        }

        // The server can also report an expired session inside a successful HTTP answer, hence the
        // second check on the body code.
        if ("403".equals(res.code)) {
            return authorizeAndRepeatRequest();
        }
        if ("-1".equals(res.code)) {
            throw new Exception("Api responded with error -1");
        }
        return res;
    }

    private ClientProfileResponse profile() {
        ProfileHelper ph = ProfileHelper.getInstance(cxt);
        // code, authLevel, cyvarixId, paymentType and personalId stay null; only the contact and
        // address fields are filled.
        ClientProfileResponse profile = new ClientProfileResponse();
        profile.email = ph.getEmail();
        profile.phone = ph.getPhone();
        MainAddress address = new MainAddress();
        address.firstName = ph.getFirstName();
        address.lastName = ph.getLastName();
        address.street = ph.getStreet();
        address.houseNo = ph.getHouse();
        address.flatNo = ph.getFlat();
        address.city = ph.getCity();
        address.postalCode = ph.getZipCode();
        address.countryCode = ph.getCountryCode();
        // customerType, companyName and nip are copied as stored, whatever the customer type.
        address.customerType = ph.getCustomerType();
        address.companyName = ph.getCompanyName();
        address.nip = ph.getNip();
        profile.mainAddress = address;
        return profile;
    }
}
