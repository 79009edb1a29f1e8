/*
 * Gson-mapped customer profile, also used as the upload body, plus a helper that reduces phone
 * numbers to digits.
 */
package pl.cyvarix.common.authentication.rest.responses;

import com.google.gson.annotations.SerializedName;

import pl.cyvarix.common.authentication.data.MainAddress;

public class ClientProfileResponse {
    @SerializedName("code") public String code;
    @SerializedName("authLevel") public String authLevel;
    @SerializedName("cyvarixId") public String cyvarixId;
    @SerializedName("paymentType") public String paymentType;
    @SerializedName("personalId") public String personalId;
    @SerializedName("email") public String email;
    @SerializedName("phone") public String phone;
    @SerializedName("mainAddress") public MainAddress mainAddress;

    /**
     * The profile form takes a nine-digit number: separators and the Polish country prefix are
     * dropped.
     */
    public static String preparePhone(String phone) {
        if (phone == null) {
            return "";
        }
        // Example: "+48 600-100-200" keeps the digits "48600100200", eleven long with the prefix,
        // so "600100200" is returned; "0048600100200" has thirteen digits and stays as it is.
        String digits = phone.replaceAll("\\D", "");
        if (digits.length() == 11 && digits.startsWith("48")) {
            digits = digits.substring(2);
        }
        return digits;
    }
}
