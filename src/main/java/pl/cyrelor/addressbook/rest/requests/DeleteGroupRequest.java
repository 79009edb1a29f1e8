/*
 * Deletes a list of groups on the server and in local storage, hiding them locally until the calls
 * finish. loadDataFromNetwork sets tmpHidden on each group, saves it and notifies observers. It
 * then sends one DELETE per group id and removes each group locally once its call succeeds. Any
 * escaping exception runs rollback, which clears the flag and saves again, before rethrowing. A
 * second notification follows either way.
 */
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
import pl.cyrelor.addressbook.rest.entities.GroupDetails;
import pl.cyrelor.addressbook.rest.models.GroupPersistenceModel;

public class DeleteGroupRequest extends AuthBackedSpringRequest<HttpStatus> {

    /**
     * The caller's own list is kept, not copied. Setting tmpHidden in prepareGroupsForDeletion and
     * rollback therefore changes the caller's GroupDetails objects too.
     */
    private ArrayList<GroupDetails> groups;

    /**
     * @param cxt    Android context
     * @param groups groups set
     */
    public DeleteGroupRequest(Context cxt, ArrayList<GroupDetails> groups) {
        super(HttpStatus.class, cxt);
        this.groups = groups;
    }

    @Override
    public HttpStatus loadDataFromNetwork() throws Exception {
        // Groups are hidden and observers notified before any network call, so lists update at
        // once.
        prepareGroupsForDeletion();
        GroupPersistenceModel.notifyChange(cxt);
        try
        {
            return deleteGroupsFromRemote();
        }
        catch(Exception e)
        {
            // Restores visibility of every group in the list, then rethrows so the failure reaches
            // the caller.
            rollback();
            throw e;
        }
        finally
        {
            // Notifies after both the success path and the rollback path.
            GroupPersistenceModel.notifyChange(cxt);
        }

    }

    /**
     * @return HTTP response of the last rest call
     * @throws Exception
     */
    private HttpStatus deleteGroupsFromRemote() throws Exception {
        HttpEntity entity;
        HttpHeaders headers = null;
        String url = "";
        HttpStatus response = null;
        {
            headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.add("Token", getToken());
            entity = new HttpEntity<>(headers);
        }

        for (GroupDetails group : groups) {
            try {
                url = "https://www.mailbox.example/mailboxapi/v2".concat("/contacts/groups/").concat(group.id);
                RestTemplate restTemplate = getRestTemplate();
                // response keeps only the status of the last DELETE; an empty list yields null.
                response = (HttpStatus) restTemplate.exchange(url, HttpMethod.DELETE, entity, HttpStatus.class).getBody();
                // Reached only when this group's DELETE returned without exception.
                GroupPersistenceModel.from(cxt, group).delete();
            }
            catch (HttpClientErrorException rc) {
                // A 401 or 403 returns authorizeAndRepeatRequest's result; other client errors
                // propagate and trigger rollback.
                if (rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED)
                        || rc.getStatusCode().equals(HttpStatus.FORBIDDEN))
                    return authorizeAndRepeatRequest();
                throw rc;
            }
        }
        return response;
    }

    private void prepareGroupsForDeletion()
    {
        for (GroupDetails group : groups) {
            group.tmpHidden = true;
            GroupPersistenceModel.from(cxt, group).save();
        }
    }

    private void rollback()
    {
        for (GroupDetails group : groups) {
            group.tmpHidden = false;
            GroupPersistenceModel.from(cxt, group).save();
        }
    }


}
