/*
 * Remembers the joined conference id and posts conference actions for it over HTTP. join stores
 * the id only after the server accepts. broadcast and reminder then target that id, and
 * resetService forgets it, so later sends are dropped with a log line.
 */
package calvofen.com.sdk.core.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import calvofen.com.sdk.core.CalvofenHttp;
import calvofen.com.sdk.core.CalvofenSdkTemplate;
import calvofen.com.sdk.core.abs.AbstractConferenceSdkService;
import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.Solver;

public class ConferenceService extends AbstractConferenceSdkService {
    private static final String TAG = "ConferenceService";

    /**
     * Null until a join succeeds, and again after resetService.
     */
    private String _conference_id;

    public ConferenceService(CalvofenSdkTemplate<?> sdk) {
        super(sdk);
    }

    @Override
    public Promise<Boolean> joinUsingConferenceId(final String conferenceId) {
        // The id is stored only in then, so a rejected join leaves the previous id unchanged.
        return CalvofenHttp.send(getApi().conference(conferenceId, "join", Collections.emptyMap()))
                .then(new PromiseExec<Void, Boolean>() {
                    @Override
                    public void onCall(@Nullable Void result, @NonNull Solver<Boolean> solver) {
                        _conference_id = conferenceId;
                        solver.resolve(true);
                    }
                });
    }

    @Override
    public void sendBroadcastMessage(String message) {
        // For example, "hello" sends body {"message":"hello"} to v1/conferences/<id>/broadcast, as
        // the tests check.
        sendToConference("broadcast", Collections.singletonMap("message", message));
    }

    public void sendReminder(List<String> participants) {
        sendToConference("reminder", Collections.singletonMap("participants", participants));
    }

    private void sendToConference(String action, Object body) {
        // Without a joined conference the action is logged and dropped, not queued.
        if (null == _conference_id) {
            Log.e(TAG, action + " not sent: no conference joined");
            return;
        }
        // The promise is dropped, so a failed send goes unreported.
        CalvofenHttp.send(getApi().conference(_conference_id, action, body));
    }

    @Override
    public void resetService() {
        _conference_id = null;
    }
}
