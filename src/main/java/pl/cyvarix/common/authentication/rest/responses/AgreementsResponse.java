/*
 * Gson-mapped consents list with a status code; SendAgreementsRequest also uses it as its request
 * body.
 */
package pl.cyvarix.common.authentication.rest.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AgreementsResponse {
    @SerializedName("code") public String code;
    @SerializedName("userAgreement") public List<UserAgreement> userAgreement = new ArrayList<>();
}
