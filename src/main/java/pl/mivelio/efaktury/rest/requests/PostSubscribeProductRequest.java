/*
 * Subscribes to a product by posting a SubscriptionAddress as the JSON body. The product id goes
 * in the path, and the client id and subscription name go in the query. The raw response body is
 * returned as a string. On a 401, the result of authorizeAndRepeatRequest is returned instead, and
 * every other client error is rethrown.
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
import pl.mivelio.efaktury.rest.entities.SubscriptionAddress;

public class PostSubscribeProductRequest extends AuthBackedSpringRequest<String> {
   private String productId;
   private String clientID;
   private String subscriptionName;
   private SubscriptionAddress address;
   	
   public PostSubscribeProductRequest(Context context, String productId, String clientID, String subscriptionName, SubscriptionAddress address) {
	   super(String.class, context);
	   this.productId = productId;
	   this.clientID = clientID;
	   this.subscriptionName = subscriptionName;
	   this.address = address;
   }

   @Override
   public String loadDataFromNetwork() throws Exception {
	  HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);
	  headers.add("Token", getToken());
      // The address object is the request body, and the token travels in the Token header.
      HttpEntity<SubscriptionAddress> request = new HttpEntity<SubscriptionAddress>(address, headers);
      try {
         // Arguments fill the URI template in order: productId, then clientId, then
         // subscriptionName.
         ResponseEntity<String> response = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2".concat("/products/{productId}/subscribe?clientId={clientId}&subscriptionname={subscriptionName}"), HttpMethod.POST, request, String.class, productId, clientID, subscriptionName);
         return response.getBody();
      } catch (HttpClientErrorException e) {
         if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
            String token = authorizeAndRepeatRequest();
            return token;
         }
         // Client errors other than 401 propagate unchanged to the caller.
         throw e;
      }
   }

}
