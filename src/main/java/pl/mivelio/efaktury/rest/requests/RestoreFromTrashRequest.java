/*
 * Restores a message from the trash bin by sending a PUT with the message id in the path and no
 * body. The body of the response is read as a MessageTrashRequest. Its first error code is
 * returned when errors are present, otherwise null. On a 401, the result of
 * authorizeAndRepeatRequest is returned instead, and other client errors are rethrown.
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
import pl.mivelio.efaktury.rest.entities.MessageTrashRequest;

public class RestoreFromTrashRequest extends AuthBackedSpringRequest<String> {

   private String msgId;
   	
   public RestoreFromTrashRequest(Context context, String msgId) {
	   super(String.class, context);
	   this.msgId = msgId;
   }

   @Override
   public String loadDataFromNetwork() throws Exception {
	  HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);
	  headers.add("Token", getToken());
	  HttpEntity<String> request = new HttpEntity<String>(headers);
      try {
         ResponseEntity<MessageTrashRequest> response = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2".concat("/messages/trashbin/restore/{messageId}"), 
        		                                                          HttpMethod.PUT, request, MessageTrashRequest.class, msgId);
         // The body may be absent, which is why it is null-checked below.
         MessageTrashRequest trashRequest = response.getBody();
         // A null result covers both a missing body and a body with no errors. Otherwise only the
         // first error's code is returned.
         return trashRequest != null && trashRequest.hasErrors() ? trashRequest.getErrors().get(0).getErrorCode() : null;
      } catch (HttpClientErrorException e) {
         if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
            // After re-authorizing on 401, the repeated request's result is returned.
            return authorizeAndRepeatRequest();
         }
         throw e;
      }
   }

}
