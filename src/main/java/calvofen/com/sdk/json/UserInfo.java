/*
 * Immutable user identity sent as the login body. Jackson writes it from the getters as name and
 * externalId, which the tests match.
 */
package calvofen.com.sdk.json;

public class UserInfo {
    private final String _name;
    private final String _external_id;

    public UserInfo(String name, String externalId) {
        _name = name;
        _external_id = externalId;
    }

    public String getName() {
        return _name;
    }

    public String getExternalId() {
        return _external_id;
    }
}
