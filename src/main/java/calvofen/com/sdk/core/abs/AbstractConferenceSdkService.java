/*
 * Adds the two conference calls the SDK relies on, broadcasting a message and joining by id, on
 * top of the base service.
 */
package calvofen.com.sdk.core.abs;

import calvofen.com.sdk.core.AbstractCalvofenService;
import calvofen.com.sdk.core.CalvofenSdkTemplate;
import eu.codlab.simplepromise.Promise;

public abstract class AbstractConferenceSdkService extends AbstractCalvofenService {
    protected AbstractConferenceSdkService(CalvofenSdkTemplate<?> sdk) {
        super(sdk);
    }

    public abstract void sendBroadcastMessage(String message);

    public abstract Promise<Boolean> joinUsingConferenceId(String conferenceId);
}
