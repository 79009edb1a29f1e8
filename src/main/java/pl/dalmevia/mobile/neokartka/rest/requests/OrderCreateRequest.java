/*
 * Submits an order to the card service and returns the server's answer. loadDataFromNetwork clears
 * the sender's company and fetches an auth token through AccountUtils. It posts the order with
 * query parameters for token, language, project, channel system, app version and application. The
 * post goes through a private RestTemplate whose single converter is an
 * InclusionGsonMessageConverter built from the order response and request classes. A responseCode
 * other than "0" is logged, written to the Crashlytics log and thrown as an exception carrying the
 * server's message.
 */
package pl.dalmevia.mobile.neokartka.rest.requests;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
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
import pl.dalmevia.mobile.neokartka.utils.Utils;
import pl.cyvarix.common.authentication.AccountUtils;

public class OrderCreateRequest extends SpringAndroidSpiceRequest<Order> {

    private static final String TAG = "OrderCreateRequest";
    private Order order;
    private Context context;

    public OrderCreateRequest(Order order, Context context) {
        super(Order.class);
        this.order = order;
        this.context = context;
    }

    @Override
    public Order loadDataFromNetwork() throws Exception {

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.add("Connection", "keep-alive");
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        // Shares the service's request factory, and so its HTTP connection layer, but has its own
        // converter list.
        RestTemplate restTemplate = new RestTemplate(getRestTemplate().getRequestFactory());
        // Uses only the inclusion converter, on a template of its own, so Order is written and
        // read only through it.
        restTemplate.setMessageConverters(getMessageConverters());

        // When a sender is present, its company is cleared before sending. This changes the
        // caller's Order object as well.
        if(order!=null && order.sender!=null) order.sender.company = "";
        HttpEntity<?> requestEntity = new HttpEntity<Object>(order, requestHeaders);
        String urlPart = String.format("scmobile/order/%s?", ApiConst.ACTION.CREATE.getAction());
        // Blocks the current thread until AccountUtils returns a token.
        String authToken = AccountUtils.blockingGetAuthToken(context);
        // A token "abc" gives "token=abc&". A null token leaves the parameter out entirely.
        String authTokenPart = (authToken != null) ? "token=" + authToken + "&" : "";
        String projectIdPart = "projectId=" + order.chosenProjectId + "&";
        String applicationVersionPart = "applicationVersion=" + Utils.getAppVersion(context) + "&";

        // Each part ends with '&', so the query ends with a trailing '&' after the application
        // value. The language is fixed to PL here rather than taken from the device locale.
        Order orderResponse = restTemplate.exchange("https://www.cardservice.example/" + urlPart + authTokenPart + "langCode=PL&" + projectIdPart + "channelSystem=Android&" + applicationVersionPart + "application=PPUC&",
                HttpMethod.POST, requestEntity, Order.class).getBody();

        Log.i(TAG, "" + orderResponse);
        // "0" marks success. Any other code makes the request fail, so the RoboSpice listener
        // receives the exception instead of the Order.
        if (!orderResponse.responseCode.equals("0")) {
            Log.w(TAG, "OrderCreateRequest failed with error: (" + orderResponse.responseCode + ") " + orderResponse.message);
            Crashlytics.log("OrderCreateRequest failed with error: (" + orderResponse.responseCode + ") " + orderResponse.message);
            throw new Exception(orderResponse.message);
        }
        return orderResponse;
    }

    private List<HttpMessageConverter<?>> getMessageConverters(){
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new InclusionGsonMessageConverter(Order.OrderResponse.class, Order.OrderRequest.class));
        return converters;
    }

}
