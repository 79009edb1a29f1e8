/*
 * Constants shared across the app: the REST base URL and endpoint paths, the fragment tags, and
 * the keys used to pass form data and to save activity state. The nested interfaces only group
 * string constants, and their fields are implicitly public static final.
 */
package com.futuremind.calculator;

public class Globals {

    /**
     * Can be overridden through the calculator.host system property; otherwise the fixed default
     * is used.
     */
    public static final String HOST = System.getProperty("calculator.host", "203.0.113.10");

    public interface Connection {
        /**
         * Built once from HOST when the class is initialised. Each request appends an endpoint
         * path to it with concat, so the trailing slash must stay.
         */
        String URL = "http://" + HOST + ":15002/mobipost.json.cennik/";
        String FIELDS_ENDPOINT = "priceList/getFields";
        String PLACES_ENDPOINT ="priceList/getPlaces";
        String PRICE_LIST_ENDPOINT ="priceList/getPriceList";
    }


    public interface FragmentTags{
        String FORM_TAG = "calcFormFragment";
        String OPTIONS_TAG = "optionsFragment";
        String PRICE_LIST_TAG = "priceListFragment";
    }

    public interface FormPassers{
        String SCREEN = "screen";
        String FIELD_VALUES = "fieldValues";

    }


    public interface ActivityPassers{
        String VIEWS_HASH_MAP = "VIEWS_HASH_MAP";
        String CURRENT_FRAGMENT = "CURRENT_FRAGMENT";
        String INTERACTED_FIELDS = "INTERACTED_FIELDS";
    }

    public interface FieldTypes{
        String TYPE_SELECT = "select";
        String TYPE_CHECKBOX = "checkbox";
        String TYPE_NUMBER = "number";
        String TYPE_LABEL = "label";
        String TYPE_SWITCH = "switch";
        String TYPE_POSTCODE = "postcode";
    }
}
