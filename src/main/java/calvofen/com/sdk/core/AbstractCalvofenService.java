/*
 * Base of every service: it keeps its SDK, reaches the HTTP API through it on each call, and
 * offers an empty reset hook.
 */
package calvofen.com.sdk.core;

public abstract class AbstractCalvofenService {
    protected final CalvofenSdkTemplate<?> _sdk;

    protected AbstractCalvofenService(CalvofenSdkTemplate<?> sdk) {
        _sdk = sdk;
    }

    protected CalvofenHttp.Api getApi() {
        return _sdk.getCalvofenHttp().getApi();
    }

    public void resetService() {
    }
}
