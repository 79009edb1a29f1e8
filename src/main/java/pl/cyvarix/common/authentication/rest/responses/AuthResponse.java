package pl.cyvarix.common.authentication.rest.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the login endpoint. The email and password are filled in by the request, not read from
 * the answer.
 */
public class AuthResponse {
    @SerializedName("code") public String code;
    @SerializedName("message") public String message;
    @SerializedName("token") private String token;
    public transient String email;
    public transient String password;

    public String getToken() {
        return token;
    }
}
