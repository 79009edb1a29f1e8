/*
 * Fetches subscriptions as a JSON array, saves each one with
 * SubscriptionPersistenceModel.save(true), notifies once and returns the array. Paging is fixed at
 * size 10000 from offset 0, ordered by productName in direction 1, so there is only ever one page.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.rest.entities.Subscription;
import pl.mivelio.efaktury.rest.models.SubscriptionPersistenceModel;

public class GetSubscriptionListRequest extends AuthBackedSpringRequest<Subscription[]> {

    private final Context cxt;

    public GetSubscriptionListRequest(Context cxt){
        // The array class is the response type, so the body parses straight into Subscription[].
        super(Subscription[].class, cxt);
        this.cxt = cxt;
    }

    @Override
    public Subscription[] loadDataFromNetwork() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Token", getToken());
        HttpEntity<?> entity = new HttpEntity<Object>(headers);

        final ResponseEntity<Subscription[]> responseEntity;
        try {
            responseEntity = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2"
                    .concat("/products/subscriptions?pageSize={pageSize}&offset={offset}&orderByAttribute={orderByAttribute}&orderByDirection={orderByDirection}")
                    , HttpMethod.GET, entity, Subscription[].class, 10000, 0, "productName", 1);
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)){
                return authorizeAndRepeatRequest();
            } else {
                throw e;
            }
        }

        // The list is a copy used only for the saving loop. The returned value is still the
        // original array from the response.
        List<Subscription> subsriptionList = new ArrayList<Subscription>(Arrays.asList(responseEntity.getBody()));

        // Subscriptions are saved in the server's order, each before the single notification.
        for (Subscription subscription : subsriptionList){
            SubscriptionPersistenceModel.from(cxt, subscription).save(true);
        }
        SubscriptionPersistenceModel.notifyChange(cxt);

        return responseEntity.getBody();
    }
}
