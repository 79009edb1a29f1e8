package com.futuremind.calculator.rest.models;

import java.io.Serializable;

/**
 * A city found for a postcode, with that postcode (digits only, e.g. "00950").
 */
public class CityWithCode implements Serializable {

    private String city;
    private String code;

    public CityWithCode(String city, String code) {
        this.city = city;
        this.code = code;
    }

    public String getCity() { return city; }

    public String getCode() { return code; }

}
