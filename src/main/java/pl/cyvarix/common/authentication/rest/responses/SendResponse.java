package pl.cyvarix.common.authentication.rest.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the profile and agreement uploads; the requests read only its code ("403": log in
 * again, "-1": refused).
 */
public class SendResponse {
    @SerializedName("code") public String code;
}
