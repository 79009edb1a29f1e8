/*
 * Fetches the mailbox folder list with a GET that carries the session token in a "Token" header,
 * stores every returned folder through FolderPersistenceModel and returns the parsed container. A
 * 401 hands control to authorizeAndRepeatRequest, and its result is returned without running the
 * saving loop here. Any other HttpClientErrorException goes back to the caller.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.rest.entities.MailboxFolder;
import pl.mivelio.efaktury.rest.models.FolderPersistenceModel;

public class GetFolderListRequest extends AuthBackedSpringRequest<MailboxFolder.FoldersContainer> {

    /**
     * Held for the persistence model, which needs it to write each folder and to send the change
     * notification.
     */
    private final Context cxt;

    public GetFolderListRequest(Context cxt) {
        super(MailboxFolder.FoldersContainer.class, cxt);
        this.cxt = cxt;
    }

    @Override
    public MailboxFolder.FoldersContainer loadDataFromNetwork() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Token", getToken());
        HttpEntity<?> entity = new HttpEntity<Object>(headers);

        final ResponseEntity<MailboxFolder.FoldersContainer> responseEntity;
        try {
            responseEntity = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2"
                    .concat("/messages/folders"), HttpMethod.GET, entity, MailboxFolder.FoldersContainer.class);
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                return authorizeAndRepeatRequest();
            } else {
                throw e;
            }
        }

        // Folders are saved one at a time in the server's order, and notifyChange fires only once
        // after the loop, so listeners get a single notification after every row is written.
        for (MailboxFolder folder : responseEntity.getBody().getFolders()) {
            new FolderPersistenceModel(cxt, folder).save();
        }
        FolderPersistenceModel.notifyChange(cxt);

        return responseEntity.getBody();
    }
}
