package com.futuremind.calculator.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of the places endpoint: the names of the cities a postcode serves.
 */
public class PlacesResponse implements Serializable {

    @SerializedName("cities")
    public ArrayList<String> cities = new ArrayList<>();

    public ArrayList<String> getCities() { return cities; }

}
