/*
 * Body of the fields request: Gson writes the screen name and the list of field values under the
 * keys screen and fieldValues.
 */
package com.futuremind.calculator.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestDataHolder implements Serializable{

    @SerializedName("screen")
    public String screen;

    @SerializedName("fieldValues")
    public ArrayList<FieldValuesForRequest> fieldValues = new ArrayList<>();


    /**
     * Leaves screen null and fieldValues as an empty list.
     */
    public RequestDataHolder(){

    }

    public RequestDataHolder(String screen, ArrayList<FieldValuesForRequest> fieldValues) {
        this.screen = screen;
        this.fieldValues = fieldValues;
    }

    public String getScreen() { return screen; }

    public ArrayList<FieldValuesForRequest> getFieldValues() { return fieldValues; }

}
