/*
 * Sends an edited group to the server as an authenticated JSON PUT, then fetches the stored group
 * back by the same id, saves it locally through GroupPersistenceModel and signals a change. The id
 * is copied into grpId first, because the PUT step clears the group's own id before sending. Both
 * calls turn a 401 or 403 into a call to the base class's authorizeAndRepeatRequest and rethrow
 * any other client error.
 */
package pl.cyrelor.addressbook.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;
import pl.cyrelor.addressbook.rest.models.GroupPersistenceModel;

public class PutGroupRequest extends AuthBackedSpringRequest<HttpStatus> {

    private GroupDetails group;
    /**
     * Group id used in both URLs, kept apart from group.id, which is set to null during the PUT.
     */
    private String grpId;

    public PutGroupRequest(Context context, GroupDetails group) {
        super(HttpStatus. class, context);
        this.group = group;
    }

    @Override
    public HttpStatus loadDataFromNetwork() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("Token", getToken());
        // Only the first run copies the id; a later run on the same instance finds group.id
        // already null, so the saved grpId is kept.
        if (grpId == null)
            grpId = group.id;
        HttpStatus httpStatus = putGroup("/contacts/groups/", headers);
        getGroup("/contacts/groups/", headers);
        GroupPersistenceModel.notifyChange(cxt);
        return httpStatus;
    }

    private HttpStatus putGroup(String groupExt, HttpHeaders headers) throws Exception {
        HttpEntity<GroupDetails> entity = new HttpEntity<>(group, headers);
        // The entity holds a reference to group, so clearing the id here keeps it out of the JSON
        // body; the id travels only as the last path segment.
        group.id = null;
        try {
            ResponseEntity<HttpStatus> response = getRestTemplate().exchange("https://mail.example/mailboxapi/v2" + groupExt + grpId, HttpMethod.PUT, entity, HttpStatus.class);
            return response.getBody();
        } catch (HttpClientErrorException httpException) {
            if (httpException.getStatusCode().equals(HttpStatus.UNAUTHORIZED) || httpException.getStatusCode().equals(HttpStatus.FORBIDDEN))
                return authorizeAndRepeatRequest();
            else
                throw httpException;
        }
    }

    private void getGroup(String groupExt, HttpHeaders headers) throws Exception {
        HttpEntity<String> entity = new HttpEntity<>(headers);
        GroupDetails group = null;
        try {
            ResponseEntity<GroupDetails> response = getRestTemplate().exchange("https://mail.example/mailboxapi/v2" + groupExt + grpId, HttpMethod.GET, entity, GroupDetails.class);
            group = response.getBody();
        } catch (HttpClientErrorException httpException) {
            if (httpException.getStatusCode().equals(HttpStatus.UNAUTHORIZED) || httpException.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                // On a 401 or 403 the fetch ends here, and nothing is saved locally.
                authorizeAndRepeatRequest();
                return;
            } else
                throw httpException;
        }
        GroupPersistenceModel.from(cxt, group).save();
    }
}
