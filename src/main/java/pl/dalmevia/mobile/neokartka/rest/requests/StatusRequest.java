/*
 * Queries the status of one or more orders and can poll until the first order stops being pending.
 * loadDataFromNetwork posts the non-null order numbers in a StatusesListRequest on a private
 * RestTemplate with a single Gson converter. That converter's deserializer accepts "ordersStatus"
 * as missing, as one object or as an array, and fills the statuses array in each case. When
 * retriesPending is set and the first status code is "P0", the inherited repeatRequest waits and
 * calls loadDataFromNetwork again, up to max_retries times.
 */
package pl.dalmevia.mobile.neokartka.rest.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import pl.dalmevia.mobile.neokartka.rest.entities.Status;
import pl.dalmevia.mobile.neokartka.rest.entities.StatusesListRequest;
import pl.dalmevia.mobile.neokartka.rest.entities.StatusesListResponse;

public class StatusRequest extends OrderStatusRequest<Status[]> {

    /**
     * Order numbers to query. Null entries are allowed and skipped when the body is built.
     */
    private String orderNrs[];
    /**
     * Stays false with the one-argument constructor, which returns the first answer without
     * polling.
     */
    private boolean retriesPending;

    public StatusRequest(String orderNrs[]) {
        super(Status[].class);
        this.orderNrs = orderNrs;
    }

    public StatusRequest(String orderNrs[], boolean retriesPending) {
        super(Status[].class);
        this.orderNrs = orderNrs;
        this.retriesPending = retriesPending;
    }

    @Override
    public Status[] loadDataFromNetwork() throws Exception {
        UriComponentsBuilder builder =UriComponentsBuilder.fromHttpUrl("https://www.cardservice.example/");
        builder.path("scmobile/order/status/");

        // The URL has no query parameters; the order numbers travel in the JSON body.
        String urlString = builder.build().toUriString();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        StatusesListRequest request = new StatusesListRequest();

        for(String orderNr:orderNrs){
            // Skips null entries, so an array holding only nulls sends an empty list.
            if(orderNr != null) request.addOrderNo(orderNr);
        }

        HttpEntity<?> requestEntity = new HttpEntity<Object>(request, headers);
        // its own template on the service's connection, so the service's converters stay as they are
        RestTemplate restTemplate = new RestTemplate(getRestTemplate().getRequestFactory());
        // The template holds only the Gson converter built below, which is the one that knows how
        // to read StatusesListResponse.
        restTemplate.setMessageConverters(getMessageConverters());

        StatusesListResponse response = restTemplate.exchange(urlString, HttpMethod.POST, requestEntity, StatusesListResponse.class).getBody();

        // "P0" means the order is still pending
        if(retriesPending && response!=null && response.getStatuses().length > 0 &&
                response.getStatuses()[0].getStatusCode().equals("P0")){
            // Each repeat counts toward the inherited retries. With max_retries at 5, the server
            // is asked at most six times, and the sixth "P0" answer raises
            // OrderNotFinishedException.
            return repeatRequest();
        }else{
            // Only the first status decides whether to repeat, so pending states of later orders
            // are returned as they are.
            return response.getStatuses();
        }

    }

    /**
     * Returns a one-element list holding the configured Gson converter, which replaces the
     * template's converters.
     */
    private List<HttpMessageConverter<?>> getMessageConverters(){
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(getConfiguredGsonConverter());
        return converters;
    }

    private GsonHttpMessageConverter getConfiguredGsonConverter(){
        Gson gson = new GsonBuilder().registerTypeAdapter(StatusesListResponse.class, new JsonDeserializer<StatusesListResponse>() {

            @Override
            public StatusesListResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                JsonObject jsonObject = json.getAsJsonObject();
                Gson gson = new Gson();
                // A plain Gson without the adapter parses the whole object, so this call does not
                // re-enter the deserializer. Its statuses are replaced below.
                StatusesListResponse response = gson.fromJson(json, StatusesListResponse.class);
                JsonElement jsonStatuses = jsonObject.get("ordersStatus");

                // "ordersStatus" may be missing, a single object or an array
                List<Status> statuses;
                if(jsonStatuses==null){
                    statuses = new ArrayList<Status>();
                }else{
                    if(jsonStatuses.isJsonArray()){
                        // The TypeToken keeps the element type, so each array entry is parsed as a
                        // Status.
                        statuses = gson.fromJson(jsonStatuses, new TypeToken<List<Status>>() {}.getType());
                    }else{
                        // A single object becomes a one-element list, so callers see an array in
                        // both shapes.
                        Status status = gson.fromJson(jsonStatuses, Status.class);
                        statuses = new ArrayList<Status>();
                        statuses.add(status);
                    }
                }
                // Sets the statuses array in each case handled above, including an empty one when
                // "ordersStatus" was missing.
                response.setStatuses(statuses.toArray(new Status[0]));
                return response;
            }
        }).create();


        return new GsonHttpMessageConverter(gson);
    }
}
