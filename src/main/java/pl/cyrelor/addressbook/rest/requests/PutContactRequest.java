package pl.cyrelor.addressbook.rest.requests;

import android.content.Context;

import java.util.ArrayList;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;
import pl.cyrelor.addressbook.rest.entities.GroupDetailsForUpdate;
import pl.cyrelor.addressbook.rest.models.ContactPersistenceModel;

/**
 * Updates a contact in two calls, first the contact and then its group membership. It then saves
 * the contact locally.
 */
public class PutContactRequest extends AuthBackedSpringRequest<HttpStatus> {

    private Address address;

    private ArrayList<GroupDetails> removedGroups;

    private boolean repeated;

    /**
     * @param cxt     Android context
     * @param address address to be updated
     */
    public PutContactRequest(Context cxt, Address address) {

        super(HttpStatus.class, cxt);
        this.address = address;
    }

    @Override
    public HttpStatus loadDataFromNetwork() throws Exception {
        HttpStatus addressPutResp;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("Token", getToken());
        ArrayList<GroupDetails> groupsToUpdate = null;
        // The groups are removed before the contact PUT, so that body is sent without them. They
        // go out in the separate group PUT.
        if (address.groupDetails != null) {
            // Copies the list so that clearing the field does not lose the groups.
            groupsToUpdate = new ArrayList<GroupDetails>(address.groupDetails);
            address.groupDetails = null;
        }
        removedGroups = groupsToUpdate;
        repeated = false;
        try {
            // The same id addresses both the contact PUT and the group PUT.
            String id = address.id;
            addressPutResp = updateAddress("/contacts/", headers, address, id);
            // A repeated request has already done the group PUT and the local save.
            if (repeated)
                return addressPutResp;
            // The group call is skipped only when groupDetails was null. An empty list still sends
            // the PUT.
            if (groupsToUpdate != null)
                updateGroups("/contacts/{id}/groups", headers, groupsToUpdate, id);
        } finally {
            address.groupDetails = groupsToUpdate;
        }
        {
            // The groups are put back on the caller's address before the local save, so the stored
            // contact includes them.
            address.groupDetails = groupsToUpdate;
            ContactPersistenceModel.from(cxt, address).save();
            ContactPersistenceModel.notifyChange(cxt);
            // Status from the contact PUT. The group call's status is not returned.
            return addressPutResp;
        }
    }

    /**
     * @param urlSuffix The url which should be attached to the basic rest url
     * @param headers   HTTP headers which should be attached with the request.
     * @param address   Address to be put
     * @param id        ID of the address which will be updated
     * @return HTTP response of the last rest call
     * @throws Exception
     */
    private HttpStatus updateAddress(String urlSuffix, HttpHeaders headers, Address address, String id) throws Exception {
        HttpEntity entity;
        HttpStatus output;
        {
            String url = "";
            {
                entity = new HttpEntity<Object>(address, headers);
                // For example, "/contacts/" with id "42" becomes ".../contacts/42".
                url = "https://www.mailbox.example/mailboxapi/v2".concat(urlSuffix).concat(id);
                try {
                    RestTemplate restTemplate = getRestTemplate();
                    output = (HttpStatus) restTemplate.exchange(url, HttpMethod.PUT, entity, HttpStatus.class).getBody();
                } catch (HttpClientErrorException rc) {
                    // On 401 or 403 the repeated request's result is returned in place of this
                    // PUT's status.
                    if (rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED)
                            || rc.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                        address.groupDetails = removedGroups;
                        HttpStatus repeatedStatus = authorizeAndRepeatRequest();
                        repeated = true;
                        return repeatedStatus;
                    }
                    throw rc;

                }
                return output;
            }
        }
    }

    /**
     * @param urlSuffix The url which should be attached to the basic rest url
     * @param headers   HTTP headers which should be attached with the request.
     * @param groupDetails  Groups which will be attached
     * @return HTTP response of the last rest call
     * @throws Exception
     */
    private HttpStatus updateGroups(
            String urlSuffix,
            HttpHeaders headers,
            ArrayList<GroupDetails> groupDetails,
            String id)
            throws Exception
    {
        HttpStatus output;
        HttpEntity entity;
        String url = "";
        {
            // The body is the list from getGroupUpdateList. The id fills the {id} variable in
            // urlSuffix.
            entity = new HttpEntity<Object>(GroupDetailsForUpdate.getGroupUpdateList(groupDetails), headers);
            try {
                url = "https://www.mailbox.example/mailboxapi/v2".concat(urlSuffix);
                RestTemplate restTemplate = getRestTemplate();
                output = (HttpStatus) restTemplate.exchange(url, HttpMethod.PUT, entity, HttpStatus.class, id).getBody();
            } catch (HttpClientErrorException rc) {
                // On 401 or 403 the repeated request's result is returned in place of the group
                // PUT status.
                if (rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED)
                        || rc.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                    address.groupDetails = removedGroups;
                    return authorizeAndRepeatRequest();
                }
                throw rc;
            }
            return output;
        }
    }
}
