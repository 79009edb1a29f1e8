/*
 * Sends one rating action for an office through Spring's RestTemplate on RoboSpice's worker
 * thread. loadDataFromNetwork builds the URL from the holder's office id, the action and the
 * device id. It posts the holder as a JSON tree and returns the parsed reply tagged with the
 * office id.
 */
package pl.renririo.cyvarix.modules.offices.rest.comunication;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import java.net.URLEncoder;

import pl.renririo.cyvarix.modules.offices.rest.models.RatingRequestHolder;
import pl.renririo.cyvarix.modules.offices.rest.models.RatingResponseData;

/**
 * Sends one rating action for an office: POST of the rating as JSON, with the action (1 add,
 * 2 change, 3 delete) and the device id in the query. The reply carries the office id back.
 */
public class RatingRequest extends SpringAndroidSpiceRequest<RatingResponseData> {

    public static final String RATING_URL = "https://mobile.parcel-app.example/api/offices/%d/rating?action=%d&device_id=%s";

    private final RatingRequestHolder holder;
    private final int action;
    private final String deviceId;

    public RatingRequest(RatingRequestHolder holder, int action, String deviceId) {
        super(RatingResponseData.class);
        this.holder = holder;
        this.action = action;
        this.deviceId = deviceId;
    }

    @Override
    public RatingResponseData loadDataFromNetwork() throws Exception {
        // The device id is URL-encoded because it goes into the query string. String.valueOf turns
        // a null id into the text "null".
        String url = String.format(RATING_URL, holder.getOfficeId(), action,
                URLEncoder.encode(String.valueOf(deviceId), "UTF-8"));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Only holder fields annotated with @Expose go into the body; all others are left out.
        JsonElement body = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(holder);
        RatingResponseData response = getRestTemplate().exchange(url, HttpMethod.POST,
                new HttpEntity<>(body, headers), RatingResponseData.class).getBody();
        // The office id is copied from the request, so RatingResponseListener can find the row by
        // office_id.
        response.setOfficeId(holder.getOfficeId());
        return response;
    }
}
