/*
 * Gson-mapped option of a field: a label and a value string, each read from the JSON key of the
 * same name.
 */
package com.futuremind.calculator.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FieldValue implements Serializable{

    @SerializedName("label")
    public String label;

    @SerializedName("value")
    public String value;

    public String getValue() { return value; }

    public String getLabel() { return label; }


}
