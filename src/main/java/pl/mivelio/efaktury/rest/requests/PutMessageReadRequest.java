/*
 * Marks a message as read by sending a PUT with the message id in the path and no body. It returns
 * the HTTP status of the response rather than any body. On a 401, the result of
 * authorizeAndRepeatRequest is returned instead, and every other client error is rethrown.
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

public class PutMessageReadRequest extends AuthBackedSpringRequest<HttpStatus> {
	

   private String msgId;
   	
   public PutMessageReadRequest(Context context, String msgId) {
	   super(HttpStatus.class, context);
	   this.msgId = msgId;
   }

   @Override
   public HttpStatus loadDataFromNetwork() throws Exception {
	  HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);
	  headers.add("Token", getToken());
	  // Headers only: the token is sent in the Token header and the entity has no body.
	  HttpEntity<String> request = new HttpEntity<String>(headers);
      try {
         ResponseEntity<HttpStatus> response = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2".concat("/messages/markRead/{msgId}"), 
        		                                                          HttpMethod.PUT, request, HttpStatus.class, msgId);
         // The body type is given as HttpStatus, but only the status code of the response is read
         // and returned.
         return response.getStatusCode();
      } catch (HttpClientErrorException e) {
         if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
            return authorizeAndRepeatRequest();
         }
         throw e;
      }
   }

}
