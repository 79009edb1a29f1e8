/*
 * Creates a group on the server and stores the server's copy locally. loadDataFromNetwork POSTs
 * the group as JSON and copies the returned id onto the group. It then GETs that group by its new
 * id and saves the fetched GroupDetails, not the posted object, before notifying observers. The
 * POST response is what the method returns.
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
import pl.cyrelor.addressbook.rest.models.GroupPersistenceModel;
import pl.cyrelor.addressbook.rest.responses.PostGroupResponse;

public class PostGroupRequest extends AuthBackedSpringRequest<PostGroupResponse> {

    /**
     * The caller's object. Its id is overwritten with the server-assigned id after the POST.
     */
    private GroupDetails group;

    /**
     * @param cxt   Android context
     * @param group Group to be posted
     */
    public PostGroupRequest(Context cxt, GroupDetails group) {
        super(PostGroupResponse.class, cxt);
        this.group = group;
    }

    @Override
    public PostGroupResponse loadDataFromNetwork() throws Exception {
        HttpEntity entity, entityForImage;
        String url = "";
        HttpHeaders headers = null;
        PostGroupResponse response = null;
        {
            headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.add("Token", getToken());
        }
        {
            entity = new HttpEntity<Object>(group, headers);
            // Same headers, no body, for the follow-up GET.
            entityForImage = new HttpEntity<Object>(headers);
            try {
                url = "https://www.mailbox.example/mailboxapi/v2".concat("/contacts/groups");
                RestTemplate restTemplate = getRestTemplate();
                response = (PostGroupResponse) restTemplate.exchange(url, HttpMethod.POST, entity, PostGroupResponse.class).getBody();
                // Writing the id onto the caller's object lets the caller read the new id without
                // inspecting the response.
                group.id = response.id;
                url = "https://www.mailbox.example/mailboxapi/v2".concat("/contacts/groups/").concat(group.id);
                // This local variable shadows the field. The saved row therefore holds whatever
                // the server returns for the new id.
                GroupDetails group = (GroupDetails) restTemplate.exchange(url, HttpMethod.GET, entityForImage, GroupDetails.class).getBody();
                GroupPersistenceModel.from(cxt, group).save();
                // Observers are notified only after the fetched group is saved.
                GroupPersistenceModel.notifyChange(cxt);
            } catch (HttpClientErrorException rc) {
                // Covers both the POST and the GET. On 401 or 403 from the POST the whole request
                // is repeated through authorizeAndRepeatRequest.
                if (response == null && (rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED) || rc.getStatusCode().equals(HttpStatus.FORBIDDEN)))
                    return authorizeAndRepeatRequest();
                // Any other client error is rethrown, including a 401 or 403 from the GET after
                // the group was already created.
                throw rc;
            }
        }
        // Returns the POST response; the fetched group is only saved locally.
        return response;
    }

}
