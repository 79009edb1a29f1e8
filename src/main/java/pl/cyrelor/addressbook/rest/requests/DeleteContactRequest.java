/*
 * Deletes a set of contacts on the server by id while hiding them locally first, so lists drop
 * them before the network work is done. loadDataFromNetwork saves each id with tmpHidden set,
 * notifies observers, then sends one DELETE per id and deletes the local row after each successful
 * call. If any exception escapes, rollback saves each id with tmpHidden cleared and the exception
 * is rethrown. Observers are notified a second time in every case. A 401 or 403 is handed to
 * authorizeAndRepeatRequest.
 */
package pl.cyrelor.addressbook.rest.requests;

import android.content.Context;

import java.util.HashSet;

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

public class DeleteContactRequest extends AuthBackedSpringRequest<HttpStatus> {


    /**
     * Copied in the constructor, so later changes to the caller's set don't change which ids are
     * hidden, deleted or restored. Being a set, a repeated id is processed once.
     */
    private HashSet<String> ids;

    public DeleteContactRequest(Context cxt, HashSet<String> ids) {
        super(HttpStatus.class, cxt);
        this.ids = new HashSet<>(ids);
    }

    @Override
    public HttpStatus loadDataFromNetwork() throws Exception {
        // Hiding runs before any network call, so the first notification already removes the
        // contacts from observed lists.
        prepareContactsForDeletion();
        ContactPersistenceModel.notifyChange(cxt);
        try {
            HttpStatus ret = deleteContactsFromRemote();
            return ret;
        }
        catch (Exception e) {
            // Clears the hidden flag for every id in the set, then rethrows, so the caller still
            // sees the failure.
            rollback();
            throw e;
        }
        finally {
            // Runs on success and failure alike, so observers redraw after either the deletions or
            // the rollback.
            ContactPersistenceModel.notifyChange(cxt);
        }

    }

    /**
     * @return HTTP response of the last rest call
     * @throws Exception
     */
    private HttpStatus deleteContactsFromRemote() throws Exception {
        HttpEntity entity;
        HttpHeaders headers = null;
        String url = "";
        HttpStatus response = null;
        {
            headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // One entity, and so one token, is built once and reused for every DELETE in the loop.
            headers.add("Token", getToken());
            entity = new HttpEntity<>(headers);
        }
        for (String id : ids) {
            try {
                url = "https://www.mailbox.example/mailboxapi/v2".concat("/contacts/").concat(id);
                RestTemplate restTemplate = getRestTemplate();
                // Only the last status is kept; with an empty id set the method returns null.
                response = (HttpStatus) restTemplate.exchange(url, HttpMethod.DELETE, entity, HttpStatus.class).getBody();
                // The local delete runs only after this id's DELETE returned without exception;
                // the Address carries nothing but the id.
                Address address = new Address();
                address.id = id;
                ContactPersistenceModel.from(cxt, address).delete();
            }
            catch (HttpClientErrorException rc) {
                // A 401 or 403 returns the repeated request's result and ends the loop. Any other
                // client error propagates to the rollback in loadDataFromNetwork.
                if (rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED)
                        || rc.getStatusCode().equals(HttpStatus.FORBIDDEN))
                    return authorizeAndRepeatRequest();
                throw rc;
            }
        }
        return response;
    }

    private void prepareContactsForDeletion()
    {
        for (String id : ids) {
            Address address = new Address();
            address.id = id;
            address.tmpHidden = true;
            ContactPersistenceModel.from(cxt, address).save();
        }
    }

    private void rollback()
    {
        for (String id : ids) {
            Address address = new Address();
            address.id = id;
            address.tmpHidden = false;
            ContactPersistenceModel.from(cxt, address).save();
        }
    }
}
