/*
 * Reply of the login call. Jackson reads the user token and its JWT from the userToken and
 * jwtUserToken keys.
 */
package calvofen.com.sdk.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserTokenResponse {
    @JsonProperty("userToken")
    private String _user_token;
    @JsonProperty("jwtUserToken")
    private String _jwt_user_token;

    public String getUserToken() {
        return _user_token;
    }

    public String getJwtUserToken() {
        return _jwt_user_token;
    }
}
