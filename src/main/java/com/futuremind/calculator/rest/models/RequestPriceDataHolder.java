/*
 * Wraps the field values for a price list request. PriceListRequest sends only the list itself, so
 * this holder adds no JSON key around it.
 */
package com.futuremind.calculator.rest.models;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestPriceDataHolder implements Serializable{

    public ArrayList<FieldValuesForRequest> fieldValues = new ArrayList<>();


    public RequestPriceDataHolder(ArrayList<FieldValuesForRequest> fieldValues) {
        this.fieldValues = fieldValues;
    }


    public ArrayList<FieldValuesForRequest> getFieldValues() { return fieldValues; }

}
