/*
 * Gson-mapped reply of the price list request. The service list starts empty, so it stays non-null
 * when the JSON has no "priceValues" key.
 */
package com.futuremind.calculator.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of the price list endpoint; codes as in FormResponse.
 */
public class PriceListResponse implements Serializable {

    /**
     * code has no getter; callers read the field directly.
     */
    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    @SerializedName("priceValues")
    public ArrayList<PriceValue> priceValues = new ArrayList<>();

    public String getMessage() { return message; }

    public ArrayList<PriceValue> getPriceValues() { return priceValues; }

}
