/*
 * Request payload entry that pairs a field id with a list of chosen value strings, which Gson
 * writes under the keys id and values.
 */
package com.futuremind.calculator.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class FieldValuesForRequest implements Serializable{

    @SerializedName("id")
    public String id;
    @SerializedName("values")
    public ArrayList<String> values;

    public FieldValuesForRequest(){
        values = new ArrayList<>();
    }


    /**
     * Stores the given list itself, so later changes the caller makes to that list show up here.
     */
    public FieldValuesForRequest(String id, ArrayList<String> values){
        this.id = id;
        this.values = values;
    }

    public String getId() { return id; }

    public ArrayList<String> getValues() { return values; }

}
