/*
 * Holds the constants shared by the courier tasks: the endpoint URLs, and the parameter names the
 * remote form expects. fields maps each form view id to its parameter name. CourierFormSendTask
 * walks fields to build the order body, so adding a view to the form means adding an entry here.
 * The ASYNC_ names are posted by the post-code and date lookup tasks.
 */
package pl.renririo.cyvarix.modules.courier;

import android.util.SparseArray;

import pl.renririo.cyvarix.R;

public class CourierFormMetaData {
    /**
     * Also sent as the Referer header on the final submission.
     */
    public static final String FORM_REFERER = "https://www.pocztex.pl/zamow-kuriera/";

    public static final String FORM_INIT_URL = FORM_REFERER;
    public static final String CAPTCHA_URL = "https://www.pocztex.pl/jowisz/themes/poczta-polska/apps/captha/imgauth_m.php";

    /**
     * Posted the code under ASYNC_FIELD_CODE; the reply is read as at least two '|'-separated
     * parts.
     */
    public static final String POST_CODE_URL_1 = "https://www.pocztex.pl/jowisz/themes/poczta-polska/apps/kod.php";
    /**
     * Posted the same code body; the reply's value attributes become the list of places.
     */
    public static final String POST_CODE_URL_2 = "https://www.pocztex.pl/jowisz/themes/poczta-polska/apps/kod_m.php";

    public static final String ACTION_URL = "https://www.pocztex.pl/jowisz/themes/poczta-polska/apps/wynik_zamowienie.php";
    /**
     * Called with GET and kod_aut in the query string; a body of "true" means the code matched.
     */
    public static final String CAPTCHA_CHECK_URL = "https://www.pocztex.pl/jowisz/themes/poczta-polska/apps/kod_auth.php";
    public static final String DATE_URL = "https://www.pocztex.pl/jowisz/themes/poczta-polska/apps/wynik_godziny_odbioru.php";

    public static final String FIELD_NAME = "nazwisko";
    public static final String FIELD_COMPANY = "klient";
    public static final String FIELD_PHONE = "telefon";
    public static final String FIELD_EMAIL = "email";

    public static final String FIELD_CODE = "kodp";
    public static final String FIELD_STREET = "ulica";
    public static final String FIELD_BUILDING_NO = "nrdomu";
    public static final String FIELD_APARTMENT_NO = "nrmieszkania";
    public static final String FIELD_PLACE = "miejscowosc";
    public static final String FIELD_WOJEWODZTWO = "wojewodztwo";
    public static final String FIELD_POWIAT = "powiat";

    public static final String FIELD_DATE = "P_5_Data_odbioru";
    public static final String FIELD_TIME = "P_6_Godzina_odbioru";
    public static final String FIELD_MASS = "waga8";
    /**
     * Its value is not taken from a view's text: the send task derives it from the spinner
     * position.
     */
    public static final String FIELD_DESTINATION = "P_7_Kraj_przeznaczenia";
    public static final String FIELD_TYPE = "P_10_Termin_doreczenia";

    /**
     * The same name identifies the select element the init task parses for country options.
     */
    public static final String FIELD_COUNTRY = "P_Kraj_doreczenia";
    public static final String FIELD_PLACE_DESTINATION = "P_Miejscowosc_doreczenia";

    public static final String FIELD_DESC = "tresc";
    /**
     * Also sent in the order body, as well as in the query of the separate check.
     */
    public static final String FIELD_CAPTCHA = "kod_aut";
    /**
     * Mapped to a CheckBox, for which the send task always posts the value "checked".
     */
    public static final String FIELD_POLICY = "zgoda_dane";

    public static final String ASYNC_FIELD_CODE = "kod_w";
    public static final String ASYNC_FIELD_DATE = "data_odbioru";

    /**
     * SparseArray iterates by ascending key, so POST parameters follow resource id order, not put
     * order. An id with no view in the fragment's layout is skipped by the send task.
     */
    public static final SparseArray<String> fields = new SparseArray<>();

    static {
        fields.put(R.id.courier_name, FIELD_NAME);
        fields.put(R.id.courier_company, FIELD_COMPANY);
        fields.put(R.id.courier_phone, FIELD_PHONE);
        fields.put(R.id.courier_email, FIELD_EMAIL);

        fields.put(R.id.courier_code, FIELD_CODE);
        fields.put(R.id.courier_street, FIELD_STREET);
        fields.put(R.id.courier_building_no, FIELD_BUILDING_NO);
        fields.put(R.id.courier_apartment_no, FIELD_APARTMENT_NO);
        fields.put(R.id.courier_place, FIELD_PLACE);
        fields.put(R.id.courier_wojewodztwo, FIELD_WOJEWODZTWO);
        fields.put(R.id.courier_powiat, FIELD_POWIAT);

        fields.put(R.id.courier_date, FIELD_DATE);
        fields.put(R.id.courier_time, FIELD_TIME);
        fields.put(R.id.courier_mass, FIELD_MASS);
        fields.put(R.id.courier_destination, FIELD_DESTINATION);
        fields.put(R.id.courier_type, FIELD_TYPE);

        fields.put(R.id.courier_country, FIELD_COUNTRY);
        fields.put(R.id.courier_place_destination, FIELD_PLACE_DESTINATION);

        fields.put(R.id.courier_desc, FIELD_DESC);
        fields.put(R.id.courier_captcha, FIELD_CAPTCHA);
        fields.put(R.id.courier_policy, FIELD_POLICY);

    }
}
