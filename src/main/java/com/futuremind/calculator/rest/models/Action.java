/*
 * Gson-mapped action from a form response, holding its type and a screen name; Serializable for
 * Java serialization.
 */
package com.futuremind.calculator.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Action implements Serializable{

    @SerializedName("type")
    public String type;
    @SerializedName("screen")
    public String screen;


    public String getType() { return type; }

    public String getScreen() { return screen; }

}
