/*
 * Serializable pair of a postcode string and a spinner position. Both are set once in the
 * constructor and only read back through the two getters.
 */
package com.futuremind.calculator.rest.models;

import java.io.Serializable;

public class PostCodeRetainer implements Serializable{

    private String postcode;
    private int spinnerPosition;

    public PostCodeRetainer(String postcode, int spinnerPosition){
        this.postcode = postcode;
        this.spinnerPosition = spinnerPosition;
    }

    public String getPostcode() { return postcode; }

    public int getSpinnerPosition() { return spinnerPosition; }
}
