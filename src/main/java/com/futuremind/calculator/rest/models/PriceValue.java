/*
 * Gson-mapped entry of the price list: one service with its name, gross price and notes, and,
 * optionally, the gross price and details of additional services.
 */
package com.futuremind.calculator.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One priced service of the price list; prices are gross, in zł.
 */
public class PriceValue implements Serializable {

    @SerializedName("priceName")
    public String priceName;

    @SerializedName("grossPrice")
    public double grossPrice;

    @SerializedName("notes")
    public String notes;

    /**
     * A boxed Double, unlike grossPrice, so a reply without this field leaves it null rather than
     * 0; check for null before unboxing.
     */
    @SerializedName("grossPriceOfAdditionalServices")
    public Double grossPriceOfAdditionalServices;

    @SerializedName("detailsOfAdditionalServices")
    public String detailsOfAdditionalServices;

    public String getPriceName() { return priceName; }

    public double getGrossPrice() { return grossPrice; }

    public String getNotes() { return notes; }

    public Double getGrossPriceOfAdditionalServices() { return grossPriceOfAdditionalServices; }

    public String getDetailsOfAdditionalServices() { return detailsOfAdditionalServices; }

}
