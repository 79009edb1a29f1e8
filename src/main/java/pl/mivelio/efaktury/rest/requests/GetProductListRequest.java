/*
 * Downloads the whole product list in one call, stores each product through
 * ProductsPersistenceModel, sends one change notification and returns the container. The query
 * values are fixed: promoted false, page size 10000, offset 0, sorted by name in direction 1.
 * There is no paging, so items past the first 10000 are not fetched.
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
import pl.mivelio.efaktury.rest.entities.Product;
import pl.mivelio.efaktury.rest.models.ProductsPersistenceModel;

public class GetProductListRequest extends AuthBackedSpringRequest<Product.ProductsContainer> {

    private final Context cxt;

    public GetProductListRequest(Context cxt) {
        super(Product.ProductsContainer.class, cxt);
        this.cxt = cxt;
    }

    @Override
    public Product.ProductsContainer loadDataFromNetwork() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Token", getToken());
        HttpEntity<?> entity = new HttpEntity<Object>(headers);

        final ResponseEntity<Product.ProductsContainer> responseEntity;
        try {
            responseEntity = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2"
                    .concat("/products?promoted={promoted}&pageSize={pageSize}&offset={offset}&orderByAttribute={orderByAttribute}&orderByDirection={orderByDirection}")
                    , HttpMethod.GET, entity, Product.ProductsContainer.class, false, 10000, 0, "name", 1);
        } catch (HttpClientErrorException e) {
            // A 401 returns the repeated request's result without running the saving loop below.
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                return authorizeAndRepeatRequest();
            } else {
                throw e;
            }
        }

        // Products are read from the container's subscriptions field, and each is saved before the
        // single notification.
        for (Product product : responseEntity.getBody().subscriptions) {
            ProductsPersistenceModel.from(cxt, product).save();
        }
        ProductsPersistenceModel.notifyChange(cxt);

        return responseEntity.getBody();
    }
}
