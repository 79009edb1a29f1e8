/*
 * Loads the selected customer's profile with the account token and copies it into ProfileHelper
 * before returning it. A 401 or 403, or a body code of "403", refreshes the token through
 * authorizeAndRepeatRequest and reruns the method. A body code of "-1" fails the request, and
 * anything else is saved. The save writes the top-level fields first, then the address fields,
 * then persists the profile once.
 */
package pl.cyvarix.common.authentication.rest.requests;

import android.content.Context;
import android.util.Log;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.responses.ClientProfileResponse;

public class ClientProfileRequest extends AuthBackedSpringRequest<ClientProfileResponse>{
    /**
     * Holds the same Context as the inherited cxt field, which it shadows.
     */
    Context cxt;

    public ClientProfileRequest(Context cxt) {
        super(ClientProfileResponse.class, cxt);
        this.cxt = cxt;
    }

    @Override
    public ClientProfileResponse loadDataFromNetwork() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(params, requestHeaders);
        ClientProfileResponse res;
        try{
            // The token goes in the URL query; the JSON body is an empty map.
            res = getRestTemplate().exchange("https://www.service.example/scmobile".concat("/customer/getSelectedCustomerData?token={token}"), HttpMethod.POST, httpEntity, ClientProfileResponse.class, getToken()).getBody();
        } catch(final HttpClientErrorException e){
            if(!e.getStatusCode().equals(HttpStatus.UNAUTHORIZED) &&
                    !e.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                throw e;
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
     * Passes every top-level field to its setter as received. Address fields are set only when
     * mainAddress is present, so a missing address leaves the stored name and address as they
     * were. saveProfile runs once, after all the setters.
     */
    private void saveData(ClientProfileResponse res) {
        if(res != null){
            ProfileHelper ph = ProfileHelper.getInstance(cxt);
            ph.setAuthLevel(res.authLevel);
            ph.setCyvarixId(res.cyvarixId);
            ph.setPaymentType(res.paymentType);
            ph.setPersonalId(res.personalId);
            ph.setEmail(res.email);
            ph.setPhone(ClientProfileResponse.preparePhone(res.phone));
            if(res.mainAddress != null){
                ph.setFirstName(res.mainAddress.firstName);
                ph.setLastName(res.mainAddress.lastName);
                ph.setStreet(res.mainAddress.street);
                ph.setHouse(res.mainAddress.houseNo);
                ph.setFlat(res.mainAddress.flatNo);
                ph.setCity(res.mainAddress.city);
                // A postal code shorter than six characters is skipped and the stored zip code is
                // kept. For example, "00-950" (6 characters) is saved, but "00950" (5 characters)
                // is not.
                if(res.mainAddress.postalCode != null && res.mainAddress.postalCode.length() >= 6){
                    ph.setZipCode(res.mainAddress.postalCode);
                }
                ph.setCountryCode(res.mainAddress.countryCode);
                ph.setCustomerType(res.mainAddress.customerType);
                ph.setCompanyName(res.mainAddress.companyName);
                ph.setNip(res.mainAddress.nip);
            }
            // Logs the customer type, or null when there is no address.
            Log.d("CUSTOMER_TYPE", "saveData: "+(res.mainAddress != null ? res.mainAddress.customerType : null));
            ph.saveProfile();
        }
    }

}
