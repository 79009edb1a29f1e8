/*
 * Print settings for a hybrid message, written under the messagePrint* keys; a new instance
 * defaults to black-and-white, duplex, with messagePrintVacancy false. The nested holders repeat
 * the strings found in Message.HybridPrintMode and HybridPrintColor.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HybridMessagePrintOptions implements Serializable {

    @SerializedName("messagePrintColor")
    public String messagePrintColor = PrintColor.BW;
    @SerializedName("messagePrintMode")
    public String messagePrintMode = PrintMode.DUPLEX;
    @SerializedName("messagePrintVacancy")
    public boolean messagePrintVacancy = false;

    public static class PrintMode {
        public static final String DUPLEX = "DUPLEX";
        public static final String SIMPLEX = "SIMPLEX";
    }

    public static class PrintColor {
        public static final String BW = "BW";
        public static final String COLOR = "COLOR";
    }
}
