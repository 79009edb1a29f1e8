/*
 * Fetches one group by id with an authenticated GET and returns the parsed GroupDetails. Nothing
 * is written to local storage and no observers are notified. A 401 or 403 is handed to
 * authorizeAndRepeatRequest.
 */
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
import pl.cyrelor.addressbook.rest.entities.GroupDetails;

public class GetSingleGroupRequest extends AuthBackedSpringRequest<GroupDetails> {

    /**
     * Appended to the path as is, with no encoding, to form the group URL.
     */
    private String id;

    public GetSingleGroupRequest(Context cxt, String id) {
        super(GroupDetails.class, cxt);
        this.id = id;
    }

    @Override
    public GroupDetails loadDataFromNetwork() throws Exception {
        HttpEntity entity;
        String url = "";
        HttpHeaders headers = null;
        GroupDetails response = null;

        {
            headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.add("Token", getToken());
            // The entity carries only headers; a GET sends no body.
            entity = new HttpEntity<>(headers);
        }

        try {
            url = "https://www.mailbox.example/mailboxapi/v2".concat("/contacts/groups/").concat(id);
            RestTemplate restTemplate = getRestTemplate();
            response = (GroupDetails) restTemplate.exchange(url, HttpMethod.GET, entity, GroupDetails.class).getBody();
        } catch (HttpClientErrorException rc) {
            // On 401 or 403 the repeated request's result is returned. Other client errors are
            // rethrown.
            if (rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED) || rc.getStatusCode().equals(HttpStatus.FORBIDDEN))
                return authorizeAndRepeatRequest();
            throw rc;
        }
        return response;
    }
}
