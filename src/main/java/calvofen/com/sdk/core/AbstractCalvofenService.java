package calvofen.com.sdk.core;

public abstract class AbstractCalvofenService {
    protected final CalvofenSdkTemplate<?> _sdk;

    protected AbstractCalvofenService(CalvofenSdkTemplate<?> sdk) {
        _sdk = sdk;
    }

    protected CalvofenHttp.Api getApi() {
        return _sdk.getRetrofit().create(CalvofenHttp.Api.class);
    }

    public void resetService() {
    }
}
