/*
 * Mirrors the server's full group list into the local content provider. loadDataFromNetwork
 * fetches all groups with one GET. It then deletes local group rows whose id is absent from the
 * response, and afterwards inserts each received group. The deletion runs first, so only groups
 * the server still reports remain alongside the inserts. Observers of the group query URI are
 * notified once, after the inserts.
 */
package pl.cyrelor.addressbook.rest.requests;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.cyrelor.addressbook.database.AddressProvider;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;
import pl.cyrelor.addressbook.rest.responses.GetGroupListResponse;

public class GetGroupListRequest extends AuthBackedSpringRequest<GetGroupListResponse> {

    /**
     * Kept for the getContentResolver calls in the two database helpers.
     */
    private Context cxt;

    public GetGroupListRequest(Context cxt) {
        super(GetGroupListResponse.class, cxt);
        this.cxt = cxt;
    }

    @Override
    public GetGroupListResponse loadDataFromNetwork() throws Exception {
        HttpEntity entity;
        String url = "";
        HttpHeaders headers = null;
        GetGroupListResponse response = null;

        {
            headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.add("Token", getToken());
        }

        {
            entity = new HttpEntity<>(headers);
            try {
                url = "https://www.mailbox.example/mailboxapi/v2".concat("/contacts/groups");
                RestTemplate restTemplate = getRestTemplate();
                response = (GetGroupListResponse) restTemplate.exchange(url, HttpMethod.GET, entity, GetGroupListResponse.class).getBody();
            } catch (HttpClientErrorException rc) {
                // On 401 or 403 the repeated request's result is returned. Other client errors are
                // rethrown before any local change.
                if (rc.getStatusCode().equals(HttpStatus.UNAUTHORIZED) || rc.getStatusCode().equals(HttpStatus.FORBIDDEN))
                    return authorizeAndRepeatRequest();
                throw rc;
            }
        }

        // Runs even when the list is empty, unlike the insert step, which then does nothing.
        deleteNonExistentGroups(response);
        insertGroupsToDB(response);
        return response;
    }

    private void deleteNonExistentGroups(GetGroupListResponse response) {
        ArrayList<String> arrId = new ArrayList<String>();
        // With a null response or an empty list, arrId stays empty.
        if (response != null && !response.addressGroupList.isEmpty()) {
            for (GroupDetails groupDetail : response.addressGroupList) {
                arrId.add(groupDetail.id);
            }
        }
        // one placeholder per id, so that every id is bound as a separate argument
        String placeholders = arrId.isEmpty() ? "?" : TextUtils.join(", ", Collections.nCopies(arrId.size(), "?"));
        // An empty list still yields a valid clause of one placeholder bound to an empty string,
        // avoiding "NOT IN ()". For example, ids a, b and c give "?, ?, ?" with three arguments.
        String[] args = arrId.isEmpty() ? new String[] {""} : arrId.toArray(new String[arrId.size()]);
        // The selection and arguments go to the DELETE_GROUP URI; this step sends no change
        // notification.
        cxt.getContentResolver().delete(AddressProvider.URI.DELETE_GROUP, "id NOT IN (" + placeholders + ")", args);
    }

    /**
     * Inserts provided groups to the SQL database
     */
    private void insertGroupsToDB(GetGroupListResponse response) {
        // An empty or null response skips both the inserts and the notification below.
        if (response != null && !response.addressGroupList.isEmpty()) {
            ContentValues values;
            for (GroupDetails groupDetail : response.addressGroupList) {
                values = new ContentValues();
                // Only id, creation date and name are written; other GroupDetails fields are not
                // stored.
                values.put("id", groupDetail.id);
                values.put("date_created", groupDetail.dateCreated);
                values.put("name", groupDetail.name);
                cxt.getContentResolver().insert(AddressProvider.URI.INSERT_GROUPS_URI, values);
            }
            // A single notification after all inserts, rather than one per row.
            cxt.getContentResolver().notifyChange(AddressProvider.URI.QUERY_GROUPS_URI, null);
        }
    }
}
