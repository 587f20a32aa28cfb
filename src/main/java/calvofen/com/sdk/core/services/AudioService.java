/*
 * Service with no behavior beyond the base: it holds the SDK and keeps the empty reset.
 */
package calvofen.com.sdk.core.services;

import calvofen.com.sdk.core.AbstractCalvofenService;
import calvofen.com.sdk.core.CalvofenSdkTemplate;

public class AudioService extends AbstractCalvofenService {
    public AudioService(CalvofenSdkTemplate<?> sdk) {
        super(sdk);
    }
}
