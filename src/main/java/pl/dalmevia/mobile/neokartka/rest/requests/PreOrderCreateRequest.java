/*
 * Creates a preorder on the card service and returns the server's Order. Like OrderCreateRequest,
 * it clears the sender's company and obtains an auth token through AccountUtils. It posts the
 * preorder with a JSON content type on a private RestTemplate whose only converter is an
 * InclusionGsonMessageConverter built from the preorder response and request classes. Unlike that
 * request, a responseCode other than "0" is only logged as a warning, so callers receive the Order
 * and must check responseCode themselves.
 */
package pl.dalmevia.mobile.neokartka.rest.requests;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import pl.dalmevia.mobile.neokartka.rest.ApiConst;
import pl.dalmevia.mobile.neokartka.rest.entities.Order;
import pl.dalmevia.mobile.neokartka.rest.messageConverters.InclusionGsonMessageConverter;
import pl.cyvarix.common.authentication.AccountUtils;

public class PreOrderCreateRequest extends SpringAndroidSpiceRequest<Order> {

    private static final String TAG = "PreOrderCreateRequest";
    private Order preOrder;
    private Context cxt;

    public PreOrderCreateRequest(Context cxt, Order preOrder) {
        super(Order.class);
        this.preOrder = preOrder;
        this.cxt = cxt;
    }

    @Override
    public Order loadDataFromNetwork() throws Exception {

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.add("Connection", "keep-alive");
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        // Reuses the service's request factory with a separate converter list, so the service's
        // template keeps its own converters.
        RestTemplate restTemplate = new RestTemplate(getRestTemplate().getRequestFactory());
        // Uses only the converter built from the preorder classes, on a template of its own.
        restTemplate.setMessageConverters(getMessageConverters());

        // Clearing the company changes the caller's preOrder object as well.
        if(preOrder!=null && preOrder.sender!=null) preOrder.sender.company = "";
        HttpEntity<?> requestEntity = new HttpEntity<Object>(preOrder, requestHeaders);
        String urlPart = String.format("scmobile/order/preorder/%s?", ApiConst.ACTION.CREATE.getAction());
        Log.i(TAG, urlPart);
        // Blocks until AccountUtils answers. Without a token, the token parameter is left out of
        // the URL.
        String authToken = AccountUtils.blockingGetAuthToken(cxt);
        String authTokenPart = (authToken != null) ? "token=" + authToken + "&" : "";

        // The query carries only the token and a fixed langCode=PL. With a null token, the URL
        // ends in "?langCode=PL".
        Order orderResponse = restTemplate.exchange("https://www.cardservice.example/" + urlPart + authTokenPart + "langCode=PL",
                HttpMethod.POST, requestEntity, Order.class).getBody();

        Log.i(TAG, "" + orderResponse);
        if (!orderResponse.responseCode.equals("0")) {
            Log.w(TAG, "PreOrderCreateRequest failed with error code: " + orderResponse.responseCode);
        }
        return orderResponse;
    }

    private List<HttpMessageConverter<?>> getMessageConverters(){
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new InclusionGsonMessageConverter(Order.PreOrderResponse.class, Order.PreOrderRequest.class));
        return converters;
    }

}
