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
import pl.cyrelor.addressbook.rest.responses.PostContactResponse;

/**
 * Creates a contact in two calls, first the contact and then its group membership. Afterwards it
 * saves the contact locally under the server's id.
 */
public class PostContactRequest extends AuthBackedSpringRequest<PostContactResponse> {

    private Address address;
    private Context cxt;

    /**
     * @param cxt     Android context
     * @param address address textual without group details
     */
    public PostContactRequest(Context cxt, Address address) {
        super(PostContactResponse.class, cxt);
        this.cxt = cxt;
        this.address = address;
    }

    @Override
    public PostContactResponse loadDataFromNetwork() throws Exception {
        PostContactResponse postAddressResponse;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("Token", getToken());
        ArrayList<GroupDetails> groupsToUpdate = null;
        // The groups are removed from the address before the POST, so the contact body is sent
        // without them. They go out in the separate group PUT instead.
        if (address.groupDetails != null) {
            // Copies the list so that clearing the field does not lose the groups.
            groupsToUpdate = new ArrayList<GroupDetails>(address.groupDetails);
            address.groupDetails = null;
        }
        try {
            // The id for the group call and for the local row comes from this response.
            postAddressResponse = postAddress("/contacts/", headers, address);
            if (postAddressResponse == null) {
                // Nothing was posted, so the whole request is repeated with the groups in place.
                address.groupDetails = groupsToUpdate;
                return authorizeAndRepeatRequest();
            }
            // The group call is skipped only when the address had no group list. An empty list
            // still sends the PUT.
            if (groupsToUpdate != null)
                updateGroups("/contacts/{id}/groups", headers, groupsToUpdate, postAddressResponse.id);
        } finally {
            address.groupDetails = groupsToUpdate;
        }
        {
            // The server id and the original groups are put back on the caller's address before
            // saving. The local row then reflects both calls.
            address.id = postAddressResponse.id;
            address.groupDetails = groupsToUpdate;
            ContactPersistenceModel.from(cxt, address).save();
            ContactPersistenceModel.notifyChange(cxt);
            return postAddressResponse;
        }
    }

    /**
     * @param urlSuffix The url which should be attached to the basic rest url
     * @param headers   HTTP headers which should be attached with the request.
     * @param address   Address to be posted
     * @return HTTP response of the last rest call
     * @throws Exception
     */
    private PostContactResponse postAddress(String urlSuffix, HttpHeaders headers, Address address) throws Exception {
        String url = "";
        HttpEntity entity;
        {
            entity = new HttpEntity<Object>(address, headers);
            PostContactResponse output;
            url = "https://www.mailbox.example/mailboxapi/v2".concat(urlSuffix);
            try {
                RestTemplate restTemplate = getRestTemplate();
                // On 401 or 403 null is returned in place of the POST response, so the caller
                // repeats the request.
                output = (PostContactResponse) restTemplate.exchange(url, HttpMethod.POST, entity, PostContactResponse.class).getBody();
            }
            catch (HttpClientErrorException rc) {
                if (rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED)
                        || rc.getStatusCode().equals(HttpStatus.FORBIDDEN))
                    return null;
                throw rc;
            }
            return output;
        }

    }

    /**
     * @param urlSuffix     The url which should be attached to the basic rest url
     * @param headers       HTTP headers which should be attached with the request.
     * @param groupDetails  Groups which will be attached
     * @throws Exception
     */
    private void updateGroups(
            String urlSuffix,
            HttpHeaders headers,
            ArrayList<GroupDetails> groupDetails,
            String id)
            throws Exception
    {
        // The body is the list built by getGroupUpdateList. The id fills the {id} variable in
        // urlSuffix, so "/contacts/{id}/groups" with id "42" becomes ".../contacts/42/groups".
        HttpEntity entity = new HttpEntity<Object>(GroupDetailsForUpdate.getGroupUpdateList(groupDetails), headers);
        try {
            String url = "https://www.mailbox.example/mailboxapi/v2".concat(urlSuffix);
            RestTemplate restTemplate = getRestTemplate();
            restTemplate.exchange(url, HttpMethod.PUT, entity, HttpStatus.class, id).getBody();
        }
        catch (HttpClientErrorException rc) {
            // The contact is already posted, so only the group PUT is repeated, with a new token.
            if ((rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED)
                    || rc.getStatusCode().equals(HttpStatus.FORBIDDEN)) && retries++ < max_retries) {
                headers.set("Token", updateToken());
                updateGroups(urlSuffix, headers, groupDetails, id);
            } else
                throw rc;
        }
    }

}
