/*
 * Moves a message to the trash by sending a DELETE for it, with the token and a JSON content type
 * but no body. The reply parses as a MessageTrashRequest. When it lists errors, the code of the
 * first one is returned; otherwise the result is an empty string, which is what callers see on
 * success. Nothing is written to the local store here.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.rest.entities.ErrorResponse;
import pl.mivelio.efaktury.rest.entities.MessageTrashRequest;

public class MoveToTrashRequest extends AuthBackedSpringRequest<String> {

    /**
     * Filled in as the {messageId} path variable.
     */
    private String msgId;

    public MoveToTrashRequest(Context context, String messageId) {
        super(String.class, context);
        this.msgId = messageId;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("Token", getToken());
        final HttpEntity<?> entity = new HttpEntity<Object>(headers);

        final ResponseEntity<MessageTrashRequest> responseEntity;
        try {
            responseEntity = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2"
                    .concat("/messages/{messageId}"), HttpMethod.DELETE, entity, MessageTrashRequest.class, msgId);
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                // After a 401 the request is authorized again and repeated, and the repeated
                // request's result is returned.
                return authorizeAndRepeatRequest();
            } else {
                throw e;
            }
        }

        // A null body counts as success, the same as a body without errors.
        MessageTrashRequest body = responseEntity.getBody();
        if (body != null && body.hasErrors()) {
            // Only the first error's code is returned, and the cast expects each entry of
            // getErrors to be an ErrorResponse.Error.
            return ((ErrorResponse.Error) body.getErrors().get(0)).getErrorCode();
        }
        return "";
    }

}
