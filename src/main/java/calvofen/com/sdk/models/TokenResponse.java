/*
 * Reply of the OAuth token call; Jackson fills the field from the accessToken key.
 */
package calvofen.com.sdk.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenResponse {
    @JsonProperty("accessToken")
    private String _access_token;

    public String getAccessToken() {
        return _access_token;
    }
}
