/*
 * RoboSpice request that posts the chosen field values as JSON to the price list endpoint and
 * returns the parsed PriceListResponse. It follows the same steps as FormRequest, but sends a bare
 * list instead of an object that holds one.
 */
package com.futuremind.calculator.rest.requests;

import com.futuremind.calculator.Globals;
import com.futuremind.calculator.rest.models.PriceListResponse;
import com.futuremind.calculator.rest.models.RequestPriceDataHolder;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class PriceListRequest extends SpringAndroidSpiceRequest<PriceListResponse> {

    public RequestPriceDataHolder requestPriceDataHolder;


    public PriceListRequest(RequestPriceDataHolder requestPriceDataHolder) {
        super(PriceListResponse.class);
        this.requestPriceDataHolder = requestPriceDataHolder;
    }


    @Override
    public PriceListResponse loadDataFromNetwork() throws Exception {

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        // Only the list is sent, so the body is a JSON array of id and values objects, such as
        // [{"id":"a","values":["1"]}], with no screen name.
        HttpEntity httpEntity = new HttpEntity(requestPriceDataHolder.getFieldValues(), requestHeaders);
        ResponseEntity<PriceListResponse> response = getRestTemplate().exchange(Globals.Connection.URL.concat(Globals.Connection.PRICE_LIST_ENDPOINT),
                HttpMethod.POST, httpEntity, PriceListResponse.class);
        return response.getBody();
    }

}
