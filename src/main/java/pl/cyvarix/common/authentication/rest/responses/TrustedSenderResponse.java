/*
 * Gson-mapped answer carrying one flag, which stays false when the JSON omits it.
 */
package pl.cyvarix.common.authentication.rest.responses;

import com.google.gson.annotations.SerializedName;

public class TrustedSenderResponse {
    @SerializedName("isTrustedSender") public boolean isTrustedSender;
}
