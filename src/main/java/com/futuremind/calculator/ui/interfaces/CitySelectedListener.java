/*
 * Callback for city selection: one method receives the chosen position, the other a list of
 * CityWithCode entries for a postcode.
 */
package com.futuremind.calculator.ui.interfaces;

import com.futuremind.calculator.rest.models.CityWithCode;

import java.util.ArrayList;

public interface CitySelectedListener {
    void choseCity(int position);
    void setCitiesFromPostcode(ArrayList<CityWithCode> cityList);


}
