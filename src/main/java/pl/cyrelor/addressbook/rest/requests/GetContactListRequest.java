package pl.cyrelor.addressbook.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import java.util.HashMap;
import java.util.Map;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyrelor.addressbook.rest.models.ContactPersistenceModel;
import pl.cyrelor.addressbook.rest.responses.GetAddressBookResponse;

/**
 * Fetches a filtered or paged contact list and brings the local contact table in line with it.
 */
public class GetContactListRequest extends AuthBackedSpringRequest<GetAddressBookResponse> {

    private String groupName;
    private String query;
    private int offset;
    private int size;


    /**
     * By using parameters provided in the constructor it prepares query parameters for a request URL.
     *
     * @param cxt       Android context
     * @param groupName name of the group to filter the results
     * @param query     substring filter used by the server
     * @param offset    how much elements should be skipped, used for pagination of the request
     * @param size      how much elements should request to return
     */
    public GetContactListRequest(Context cxt, String groupName, String query, int offset, int size) {
        super(GetAddressBookResponse.class, cxt);
        this.groupName = groupName;
        this.query = query;
        this.offset = offset;
        this.size = size;
    }

    /**
     * Do the rest call required to refresh address book list, store the results in the database
     *
     * @return The response of the API call
     * @throws Exception
     */
    @Override
    public GetAddressBookResponse loadDataFromNetwork() throws Exception {
        HttpEntity entity;
        String url = "";
        HttpHeaders headers = null;
        GetAddressBookResponse response = null;
        {
            headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.add("Token", getToken());
        }
        // Every parameter that is present is followed by '&'. For example, groupName "Work" with
        // offset 0 and size 20 gives "/contacts?groupname=Work&size=20&". With no parameters only
        // "/contacts?" remains.
        String params = "/contacts?";
        Map<String, String> uriVariables = new HashMap<String, String>();
        // A null groupName or query is left out of the URL entirely.
        if (groupName != null) {
            params = params.concat("groupname={groupname}&");
            uriVariables.put("groupname", groupName);
        }
        if (query != null) {
            params = params.concat("query={query}&");
            uriVariables.put("query", query);
        }
        // An offset or size of zero or less is omitted, so the server's own default applies.
        if (offset > 0) {
            params = params.concat("offset=" + offset + "&");
        }
        if (size > 0) {
            params = params.concat("size=" + size + "&");
        }
        {
            entity = new HttpEntity<Object>(headers);
            try {
                url = "https://www.mailbox.example/mailboxapi/v2".concat(params);
                RestTemplate restTemplate = getRestTemplate();
                response = (GetAddressBookResponse) restTemplate.exchange(url, HttpMethod.GET, entity, GetAddressBookResponse.class, uriVariables).getBody();
            }
            catch (HttpClientErrorException rc) {
                // On 401 or 403 the repeated request's result is returned directly, and the local
                // sync below is skipped.
                if (rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED)
                        || rc.getStatusCode().equals(HttpStatus.FORBIDDEN))
                    return authorizeAndRepeatRequest();
                throw rc;
            }
        }

        // For an unfiltered list from its first row, contacts missing from the response are
        // removed before the received ones are saved. Observers are notified once, after both
        // steps.
        if (groupName == null && query == null && offset <= 0) {
            deleteNonExistentContacts(response);
        }
        insertContacts(response);
        ContactPersistenceModel.notifyChange(cxt);
        return response;
    }

    /**
     * Inserts provided contacts to the SQL database
     *
     * @param response - response server object containing contacts
     */
    private void insertContacts(GetAddressBookResponse response) {
        for (Address x : response.addressList) {
            ContactPersistenceModel.from(cxt, x).save();
        }
    }

    private void deleteNonExistentContacts(GetAddressBookResponse response) {
        // The whole received list is passed, so the contacts to keep are exactly those in this
        // response.
        ContactPersistenceModel.batchDeleteExcept(cxt, response.addressList);
    }

}
