/*
 * Gson-mapped consent, an id and a boolean status, carried in AgreementsResponse.userAgreement.
 */
package pl.cyvarix.common.authentication.rest.responses;

import com.google.gson.annotations.SerializedName;

public class UserAgreement {
    @SerializedName("agreementId") public String agreementId;
    @SerializedName("agreementStatus") public boolean agreementStatus;
}
