/*
 * Gson-mapped reply of the fields endpoint: a status code and a message, plus lists of actions and
 * fields.
 */
package com.futuremind.calculator.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class FormResponse implements Serializable{

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    /**
     * Both lists start empty, so a reply without actions or fields gives callers empty lists to
     * iterate.
     */
    @SerializedName("actions")
    public ArrayList<Action> actions = new ArrayList<>();

    @SerializedName("fields")
    public ArrayList<Field> fields = new ArrayList<>();


    public int getCode() { return code; }

    public String getMessage() { return message; }

    public ArrayList<Action> getActions() { return actions; }

    public ArrayList<Field> getFields() { return fields; }


}
