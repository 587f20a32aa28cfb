/*
 * Concrete SDK that fills the template with its six services and defines logout. Both constructors
 * only forward to CalvofenSdkTemplate: the first signs in with an app id and password, the second
 * with an access token plus an optional callable that returns a new one. logout tears down the
 * socket, then per-service state, then the HTTP client, all inside one promise.
 */
package calvofen.com.sdk;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Callable;

import calvofen.com.sdk.core.CalvofenSdkTemplate;
import calvofen.com.sdk.core.services.AudioService;
import calvofen.com.sdk.core.services.ConferenceService;
import calvofen.com.sdk.core.services.LocalStatsService;
import calvofen.com.sdk.core.services.MediaService;
import calvofen.com.sdk.core.services.ScreenShareService;
import calvofen.com.sdk.core.services.UserService;
import calvofen.com.sdk.json.UserInfo;
import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

public class CalvofenSdk extends CalvofenSdkTemplate<ConferenceService> {
    public CalvofenSdk(@NonNull Application application_context, @NonNull String appId, @NonNull String password, @NonNull UserInfo userInfo, boolean init) {
        super(application_context, appId, password, userInfo, init);
    }

    public CalvofenSdk(@NonNull Application application_context, @NonNull String tokenAccess, @Nullable Callable<String> tokenRefresh, @NonNull UserInfo userInfo, boolean init) {
        super(application_context, tokenAccess, tokenRefresh, userInfo, init);
    }

    @Override
    protected void initServices() {
        // Each service is keyed by its own class and handed this SDK, through which it later
        // reaches the HTTP API.
        getServices().put(ConferenceService.class, new ConferenceService(this));
        getServices().put(UserService.class, new UserService(this));
        getServices().put(AudioService.class, new AudioService(this));
        getServices().put(MediaService.class, new MediaService(this));
        getServices().put(ScreenShareService.class, new ScreenShareService(this));
        getServices().put(LocalStatsService.class, new LocalStatsService(this));
    }

    @Override
    protected String getTag() {
        return "CalvofenSdk";
    }

    /**
     * Left empty: this SDK needs no step here.
     */
    @Override
    public void onSdkPreinit() {
    }

    @Override
    public Promise<Boolean> logout() {
        // The steps run synchronously inside the solver and always resolve true. The tests show
        // that a login after logout fetches a new OAuth token.
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull Solver<Boolean> solver) {
                // ConferenceService's reset clears its conference id, so broadcasts after logout
                // are only logged.
                closeSocket();
                resetServices();
                resetCalvofenHttp();
                solver.resolve(true);
            }
        });
    }
}
