/*
 * RoboSpice request that posts a RequestDataHolder as JSON to the fields endpoint and returns the
 * parsed FormResponse. RoboSpice runs loadDataFromNetwork off the main thread, using the
 * RestTemplate built by the spice service, whose Gson converter writes the body and reads the
 * reply.
 */
package com.futuremind.calculator.rest.requests;

import com.futuremind.calculator.Globals;
import com.futuremind.calculator.rest.models.FormResponse;
import com.futuremind.calculator.rest.models.RequestDataHolder;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class FormRequest extends SpringAndroidSpiceRequest<FormResponse>{

    public RequestDataHolder requestDataHolder;

    public FormRequest(RequestDataHolder requestDataHolder) {
        super(FormResponse.class);
        this.requestDataHolder = requestDataHolder;
    }

    @Override
    public FormResponse loadDataFromNetwork() throws Exception {

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        // The whole holder becomes the body, so the JSON carries both screen and fieldValues.
        HttpEntity httpEntity = new HttpEntity(requestDataHolder, requestHeaders);
        ResponseEntity<FormResponse> response = getRestTemplate().exchange(Globals.Connection.URL.concat(Globals.Connection.FIELDS_ENDPOINT),
                HttpMethod.POST, httpEntity, FormResponse.class);
        // A 4xx or 5xx status makes exchange throw, and RoboSpice reports that as a failed
        // request.
        return response.getBody();
    }

}
