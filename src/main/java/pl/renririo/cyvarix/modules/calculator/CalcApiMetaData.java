/*
 * Holds the field type names that the price-list API returns in each field's "typ" value, and the
 * endpoint that CalcFieldsTask and ServiceCalcFields post to.
 */
package pl.renririo.cyvarix.modules.calculator;

public class CalcApiMetaData {

    public static final String TYPE_CHECKBOX = "checkbox";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_SELECT = "select";
    public static final String TYPE_OPTION = "option";
    public static final String TYPE_FIELDSET = "fieldset";


    public static final String URI_FIELDS = "http://" + com.futuremind.calculator.Globals.HOST + ":15000/mobipost.json.cennik/priceList/getFields";
}
