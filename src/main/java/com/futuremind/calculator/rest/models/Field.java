/*
 * Gson-mapped description of one form input sent by the server: its id, type string, group number,
 * label, flags, numeric limits, units and selectable values. Each JSON key maps to the public
 * field of the same name, and the getters only return those fields.
 */
package com.futuremind.calculator.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Field implements Serializable{

    @SerializedName("id")
    public String id;

    @SerializedName("type")
    public String type;

    @SerializedName("group")
    public int group;

    @SerializedName("label")
    public String label;

    @SerializedName("required")
    public boolean required;

    @SerializedName("multi")
    public boolean multi;

    /**
     * Gson builds this class through its implicit no-argument constructor. When the JSON has no
     * values entry, the list therefore stays empty instead of null.
     */
    @SerializedName("values")
    public ArrayList<FieldValue> values = new ArrayList<>();

    @SerializedName("placeRequired")
    public boolean placeRequired;

    /**
     * The primitive limits default to 0 when the JSON omits them, so a 0 cannot be told apart from
     * a missing bound.
     */
    @SerializedName("max")
    public int max;

    @SerializedName("min")
    public int min;

    @SerializedName("units")
    public String units;

    @SerializedName("fraction")
    public boolean fraction;


    public String getId() { return id; }

    public String getType() { return type; }

    public int getGroup() { return group; }

    public String getLabel() { return label; }

    public boolean getRequired() { return required; }

    public boolean getMulti() { return multi; }

    public ArrayList<FieldValue> getValues() { return values; }

    public boolean getPlaceRequired() { return placeRequired; }

    public int getMax() { return max; }

    public int getMin() { return min; }

    public String getUnits() { return units; }

    public boolean getFraction() { return fraction; }

}
