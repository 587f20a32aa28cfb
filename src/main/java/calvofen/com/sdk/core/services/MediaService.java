package calvofen.com.sdk.core.services;

import calvofen.com.sdk.core.AbstractCalvofenService;
import calvofen.com.sdk.core.CalvofenSdkTemplate;

/**
 * Service with no behavior beyond the base: it holds the SDK and keeps the empty reset.
 */
public class MediaService extends AbstractCalvofenService {
    public MediaService(CalvofenSdkTemplate<?> sdk) {
        super(sdk);
    }
}
