package pl.cyrelor.addressbook.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyrelor.addressbook.rest.models.ContactPersistenceModel;

/**
 * Fetches one contact by id, saves it locally and notifies observers.
 */
public class GetContactRequest extends AuthBackedSpringRequest<Address> {

    private String id;

    /**
     * By using parameters provided in the constructor it prepares query parameters for a request URL.
     *
     * @param cxt Android context
     * @param id  id of the contact, required by the remote API method
     */
    public GetContactRequest(Context cxt, String id) {
        super(Address.class, cxt);
        this.id = id;
    }

    /**
     * Do the rest call required to refresh contact, store the results in the database
     *
     * @return The contact returned by the API call
     * @throws Exception
     */
    @Override
    public Address loadDataFromNetwork() throws Exception {
        HttpEntity entity;
        String url = "";
        HttpHeaders headers = null;
        Address response = null;
        {
            headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.add("Token", getToken());
        }

        {
            entity = new HttpEntity<>(headers);
            try {
                // String.concat throws NullPointerException for a null id before any network call
                // is made.
                url = "https://www.mailbox.example/mailboxapi/v2".concat("/contacts/").concat(id);
                RestTemplate restTemplate = getRestTemplate();
                response = (Address) restTemplate.exchange(url, HttpMethod.GET, entity, Address.class).getBody();
            }
            catch (HttpClientErrorException rc) {
                // On 401 or 403 the repeated request's result is returned directly, and the save
                // and notification below are skipped.
                if (rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED)
                        || rc.getStatusCode().equals(HttpStatus.FORBIDDEN))
                    return authorizeAndRepeatRequest();
                throw rc;
            }
        }

        // Saving happens only after a GET that succeeded. The local row is then replaced by the
        // server's version.
        ContactPersistenceModel.from(cxt, response).save();
        ContactPersistenceModel.notifyChange(cxt);
        return response;
    }

}
