/*
 * Base class for an SDK entry point that builds the server URL, a WebSocket, an HTTP client and a
 * map of services, then leaves subclasses to register services, supply a tag and implement logout.
 * Login goes HTTP identify first; on success the listener opens the socket with the returned user
 * tokens. Promise-based logins queue their solvers in a shared list guarded by a reentrant lock,
 * and only the first queued caller starts identification. Socket connect or connect-error events,
 * delivered on the main thread through EventBus, settle every queued solver at once, while an
 * identify chain error rejects them. Services are found by instance type rather than by map key.
 */
package calvofen.com.sdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.neovisionaries.ws.client.WebSocketState;
import com.calvofen.android.media.MediaSDK;
import com.calvofen.kernel.R;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Retrofit;

import calvofen.com.sdk.core.abs.AbstractConferenceSdkService;
import calvofen.com.sdk.core.preferences.CalvofenPreferences;
import calvofen.com.sdk.core.services.AudioService;
import calvofen.com.sdk.core.services.ConferenceService;
import calvofen.com.sdk.core.services.LocalStatsService;
import calvofen.com.sdk.core.services.MediaService;
import calvofen.com.sdk.core.services.ScreenShareService;
import calvofen.com.sdk.core.services.UserService;
import calvofen.com.sdk.events.error.SocketConnectErrorEvent;
import calvofen.com.sdk.events.success.SocketConnectEvent;
import calvofen.com.sdk.events.success.SocketStateChangeEvent;
import calvofen.com.sdk.factories.EventsFactory;
import calvofen.com.sdk.json.Event;
import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.models.TokenResponse;
import calvofen.com.sdk.models.UserTokenResponse;
import calvofen.com.sdk.utils.ConferenceListener;
import calvofen.com.sdk.utils.Twig;
import calvofen.com.sdk.utils.CalvofenServerUrl;

/**
 * T is the concrete conference service type that getConferenceService casts to; implementing
 * ConferenceListener lets this class join a conference through onCreationSuccess.
 */
public abstract class CalvofenSdkTemplate<T extends AbstractConferenceSdkService> implements ConferenceListener {
    /**
     * 60000 ms, i.e. one minute, visible to the rest of the package.
     */
    static final long DEFAULT_TIMEOUT_MS = 60000;

    private static final String TAG = "CalvofenSdk";

    private CalvofenWebSocket _calvofen_websocket;
    /**
     * Filled by subclasses in initServices through getServices; lookups match values with
     * isInstance, so the key class is not used for retrieval.
     */
    private HashMap<Class<? extends AbstractCalvofenService>, AbstractCalvofenService> _services;

    private UserInfo _user_info;
    private CalvofenHttp _calvofen_http;
    private Twig _twig;

    private CalvofenServerUrl _calvofen_server_url;

    protected Context _application_context;
    protected EventBus _event_bus;

    /**
     * Solvers of pending login promises, added in logCurrentlySelectedUserWithChain and drained by
     * the socket event handlers or the identify error path, always under _connect_attempt_lock.
     */
    private List<Solver<Boolean>> mWaitForLogInSocket;

    private CalvofenSdkTemplate() {
    }

    /**
     * Credential login: appId and password are passed on, and both token arguments become null.
     */
    protected CalvofenSdkTemplate(@NonNull Application application_context, @NonNull String appId, @NonNull String password, @NonNull UserInfo userInfo, boolean init) {
        this(application_context, appId, password, userInfo, null, null, init);
    }

    /**
     * Token login: appId and password become null; tokenRefresh may be null.
     */
    protected CalvofenSdkTemplate(@NonNull Application application_context, @NonNull String tokenAccess, @Nullable Callable<String> tokenRefresh, @NonNull UserInfo userInfo, boolean init) {
        this(application_context, null, null, userInfo, tokenAccess, tokenRefresh, init);
    }

    private CalvofenSdkTemplate(@NonNull Application application_context,
                              @Nullable String appId,
                              @Nullable String password,
                              @NonNull UserInfo userInfo,
                              @Nullable String tokenAccess,
                              @Nullable Callable<String> tokenRefresh, boolean init) {
        this();
        mWaitForLogInSocket = new ArrayList<>();

        _application_context = application_context;
        _event_bus = EventBus.getDefault();
        // Gives the promise library a Handler bound to the main looper before any promise in this
        // class is created.
        Promise.setHandler(new Handler(Looper.getMainLooper()));

        //first call of the sdk
        onSdkPreinit();

        // onSdkPreinit has already run by this point, so an override sees null user info, logger,
        // socket, HTTP client and services map.
        _user_info = userInfo;

        Log.d("CalvofenSDK", "CalvofenSdkTemplate: version := 1.1.11");

        _twig = new Twig(Log.VERBOSE, "CalvofenSDK :: " + getTag(), false);

        // Must exist before the socket and HTTP builder, which read the socket URL, server URL and
        // port from it.
        _calvofen_server_url = new CalvofenServerUrl(this);

        _calvofen_websocket = new CalvofenWebSocket(application_context, this, _calvofen_server_url.getSocketUrl());


        // Exactly one credential pair is non-null, depending on which public constructor was
        // called; the init flag is passed on as the debug setting.
        CalvofenHttp.Builder builder = new CalvofenHttp.Builder()
                .setApplication(application_context)
                .setCalvofenSDK(this)
                .setServerUrl(_calvofen_server_url.getServerUrl())
                .setServerPort(_calvofen_server_url.getServerPort())
                .setAppId(appId)
                .setPassword(password)
                .setTokenAccess(tokenAccess)
                .setTokenRefresh(tokenRefresh)
                .setCalvofenServiceListener(new CalvofenHttp.CalvofenServiceListener() {
                    @Override
                    public void onIdentifySuccess(UserTokenResponse userToken, TokenResponse tokenResponse) {
                        // A successful identify is what opens the socket; its outcome returns
                        // later as SocketConnectEvent or SocketConnectErrorEvent.
                        _calvofen_websocket.connect(userToken.getUserToken(), userToken.getJwtUserToken());
                    }

                    @Override
                    public void onIdentifyError(String error) {
                        // A null message is replaced with fixed text before logging.
                        if (null == error)
                            error = "identfify error";

                        Log.e(getTag(), error);
                        // Identify failures do not throw; subscribers learn of them through a
                        // CLOSED state-change event, and network errors below are reported the
                        // same way.
                        _event_bus.post(new SocketStateChangeEvent(WebSocketState.CLOSED.name()));
                    }

                    @Override
                    public void onNetworkError(UnknownHostException error) {
                        _event_bus.post(new SocketStateChangeEvent(WebSocketState.CLOSED.name()));
                    }
                }).setDebug(init);

        _calvofen_http = builder.build();

        // Created empty before registration and initServices, so subclasses add their services to
        // this same map.
        _services = new HashMap<>();


        // EventBus throws if the same subscriber registers twice, so the check avoids that;
        // registration is what delivers the socket events to the onEvent methods below.
        if (!_event_bus.isRegistered(this)) {
            _event_bus.register(this);
        }

        // Preferences are ready before initServices runs as the constructor's last step.
        CalvofenPreferences.init(getApplicationContext());

        initServices();
    }

    public void resetCalvofenHttp() {
        // Delegates to the HTTP client's forced token reset.
        _calvofen_http.FORCE_TOKEN_RESET();
    }

    /**
     * Log a new user
     *
     * @param userInfo the desired user option
     */
    public void logUser(@NonNull UserInfo userInfo) {
        // Fire-and-forget: it replaces the stored user, and the result arrives only through the
        // HTTP listener and the events it posts.
        _user_info = userInfo;
        openSdkSession();
    }

    /**
     * Log a new user
     */
    public Promise<Boolean> logUserWithChain(@NonNull UserInfo userInfo) {
        _user_info = userInfo;
        return logCurrentlySelectedUserWithChain();
    }

    /**
     * Log again the currently used user
     */
    public Promise<Boolean> logCurrentlySelectedUserWithChain() {
        // With the socket already open no identify is done and the promise resolves true.
        if (!isSocketOpen()) {
            return new Promise<>(new PromiseSolver<Boolean>() {
                @Override
                public void onCall(@NonNull final Solver<Boolean> solver) {
                    Log.d(TAG, "onCall: start login in promise");
                    // The lock makes the add and the size check atomic with respect to the event
                    // handlers that drain the list.
                    lockConnectAttempt();
                    mWaitForLogInSocket.add(solver);

                    // Only the first waiter starts identifyChain; for example, three calls made
                    // before the socket connects trigger one identify, and one SocketConnectEvent
                    // resolves all three solvers.
                    if (mWaitForLogInSocket.size() == 1) {
                        // Released before the chain starts so the event handlers, which take the
                        // same lock, are not blocked by this call.
                        unlockConnectAttempt();

                        // The success callback never settles a waiter; waiters are settled by the
                        // socket events, because identify success only starts the socket connect.
                        openSdkSessionChain().then(new PromiseExec<Boolean, Object>() {
                            @Override
                            public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                                Log.d(TAG, "onCall: first login part done");
                            }
                        }).error(new ErrorPromise() {
                            @Override
                            public void onError(@NonNull Throwable error) {
                                Log.d(TAG, "onError: login error " + error.getMessage());
                                // Every queued waiter is rejected with the same error and the list
                                // is cleared, so the next call counts as a first caller and starts
                                // a new attempt.
                                lockConnectAttempt();
                                for (int i = 0; i < mWaitForLogInSocket.size(); i++) {
                                    Log.d(TAG, "onError: calling reject");
                                    Solver<Boolean> solver = mWaitForLogInSocket.get(i);
                                    // Each reject is isolated so one failing solver cannot stop
                                    // the others from being settled.
                                    try {
                                        solver.reject(error);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                mWaitForLogInSocket.clear();
                                unlockConnectAttempt();
                                Log.d(TAG, "onError: login error managed");
                            }
                        });
                    } else {
                        Log.d(TAG, "onCall: already have a login attempt in progress");
                        unlockConnectAttempt();
                    }

                    Log.d(TAG, "onCall: start login done... can take a time");
                }
            });
        } else {
            return new Promise<>(new PromiseSolver<Boolean>() {
                @Override
                public void onCall(@NonNull Solver<Boolean> solver) {
                    // No queue is involved here, since the socket is already connected.
                    Log.d(TAG, "onCall: socket opened");
                    solver.resolve(true);
                }
            });
        }
    }

    /**
     * A specific implementation that need to logout the user and handle interruption
     *
     * @return a boolean to know whether it was successful or not
     */
    public abstract Promise<Boolean> logout();

    /**
     * Called when the SDK is created
     * the first function to be call
     * to help initial state if needed
     */
    public abstract void onSdkPreinit();

    /**
     * Called at the end of the constructor; implementations fill the map from getServices.
     */
    protected abstract void initServices();

    protected HashMap<Class<? extends AbstractCalvofenService>,
            AbstractCalvofenService> getServices() {
        return _services;
    }

    /**
     * Provides the local instance of the conference service used in this instance
     *
     * @return the local instance of the conference service used in this instance
     */
    @SuppressWarnings("unchecked")
    public T getConferenceService() {
        // Looks up by the abstract conference type and casts to T unchecked; returns null when no
        // such service is registered.
        return (T) getServiceForKlass(AbstractConferenceSdkService.class);
    }

    /**
     * Provides the local instance of the screen share service used in this instance
     *
     * @return the local instance of the screen share service used in this instance
     */
    public ScreenShareService getScreenShareService() {
        return getServiceForKlass(ScreenShareService.class);
    }

    public AudioService getAudioService() {
        return getServiceForKlass(AudioService.class);
    }

    /**
     * Sends a conference reminder to the given users
     *
     * @param participants a string list containing the user ids to remind
     */
    public void sendConferenceReminder(List<String> participants) {
        // When no ConferenceService is registered, the reminder is silently skipped.
        ConferenceService conferenceService = getServiceForKlass(ConferenceService.class);

        if (null != conferenceService) {
            conferenceService.sendReminder(participants);
        }
    }

    /**
     * Provides a service from the given class
     * !!! Warning !!! if several services match the class, the last one found is returned
     *
     * @param aClass the service class
     * @param <T>    inherits of AbstractCalvofenService
     * @return a service inheriting from AbstractCalvofenService
     */
    @SuppressWarnings("unchecked")
    protected <T extends AbstractCalvofenService> T getServiceForKlass(Class<T> aClass) {
        // Every entry is scanned and later matches overwrite earlier ones, so with several matches
        // the winner depends on HashMap iteration order.
        T needed = null;
        for (Class<? extends AbstractCalvofenService> ref : _services.keySet()) {
            AbstractCalvofenService value = _services.get(ref);
            if (aClass.isInstance(value)) {
                needed = (T) value;
            }
        }

        if (null == needed) {
            // A missing service is only logged; callers receive null.
            getTwig().e(aClass.getSimpleName() + " not found in the list of services");
        }

        return needed;
    }

    /**
     * Help to send a generic broadcast message to anyone
     *
     * @param message the message string to send in the sdk
     */
    public void sendConferenceMessage(String message) {
        AbstractConferenceSdkService conferenceSdkService = getServiceForKlass(AbstractConferenceSdkService.class);
        if (null != conferenceSdkService) {
            conferenceSdkService.sendBroadcastMessage(message);
        }
    }

    /**
     * Used to init the upload token
     */
    public void getUploadToken() {
        UserService uService = getServiceForKlass(UserService.class);
        if (null != uService) {
            uService.getUploadToken();
        }
    }

    /**
     * Used to send an event as a conference broadcast message
     *
     * @param command the event to send
     */
    public void send(Event command) {
        // A new mapper is created per call; the event is serialized to JSON and sent as a
        // broadcast, and on serialization failure only a log entry is written.
        ObjectMapper om = new ObjectMapper();
        try {
            sendConferenceMessage(om.writeValueAsString(command));
        } catch (JsonProcessingException e) {
            Log.e(Event.TAG, "failed to send command", e);
        }
    }

    /**
     * Decodes a raw message into an event
     *
     * @param message the raw message to decode
     * @return the decoded event out of the raw message
     */
    public Event decode(String message) {
        // Delegates to EventsFactory; the result type depends on the message content.
        return EventsFactory.decode(message);
    }

    /**
     * @return provides the logging used in this instance
     */
    public Twig getTwig() {
        return _twig;
    }

    public Retrofit getRetrofit() {
        return _calvofen_http.getRetrofit();
    }

    public OkHttpClient getClient() {
        return _calvofen_http.getClient();
    }

    public Context getApplicationContext() {
        return _application_context;
    }

    public CalvofenServerUrl getCalvofenServerUrl() {
        return _calvofen_server_url;
    }

    /**
     * Resets every registered service
     */
    public void resetServices() {
        // Each value's resetService is called, in HashMap iteration order.
        for (Class<? extends AbstractCalvofenService> ref : _services.keySet()) {
            AbstractCalvofenService value = _services.get(ref);
            value.resetService();
        }
    }

    public EventBus getEventBus() {
        return _event_bus;
    }

    protected CalvofenWebSocket getSocket() {
        return _calvofen_websocket;
    }

    protected CalvofenHttp getCalvofenHttp() {
        return _calvofen_http;
    }

    public void closeSocket() {
        // Delegates closing to the WebSocket wrapper.
        _calvofen_websocket.close(true);
    }

    public boolean isSocketOpen() {
        return _calvofen_websocket.isOpen();
    }

    /**
     * Starts identify for the stored user without a result; the listener in the constructor reacts
     * to the outcome.
     */
    public void openSdkSession() {
        _calvofen_http.identify(_user_info);
    }

    /**
     * Promise form of identify, used only by the login queue so that errors can reject the
     * waiters.
     */
    private Promise<Boolean> openSdkSessionChain() {
        return _calvofen_http.identifyChain(_user_info);
    }

    @Override
    public Promise<Boolean> onCreationSuccess(String conference_id) {
        // After a conference is created it is joined by id; without a conference service the
        // promise resolves false instead of failing.
        AbstractConferenceSdkService service = getServiceForKlass(AbstractConferenceSdkService.class);
        if (null != service) {
            return service.joinUsingConferenceId(conference_id);
        } else {
            return new Promise<>(new PromiseSolver<Boolean>() {
                @Override
                public void onCall(@NonNull Solver<Boolean> solver) {
                    solver.resolve(false);
                }
            });
        }
    }

    protected abstract String getTag();

    /**
     * Sets the media context
     *
     * @param context Application context
     * @return false if the native media library could not be loaded
     */
    public boolean register(@NonNull Context context) {
        // Same as the two-argument form with no subscriber.
        return register(context, null);
    }

    /**
     * Sets the media context and registers the optional subscriber on the event bus
     *
     * @param context    Application context
     * @param subscriber optional event bus subscriber
     * @return false if the native media library could not be loaded
     */
    public boolean register(@NonNull Context context, @Nullable Object subscriber) {
        try {
            // MediaSDK.setContext throws UnsatisfiedLinkError when the native media library cannot
            // be loaded, which leads to the false result below.
            MediaSDK.setContext(context);
            // A subscriber that is already registered is skipped; an EventBusException from
            // registering is swallowed and the method still returns true.
            if (null != subscriber && !getEventBus().isRegistered(subscriber)) {
                getEventBus().register(subscriber);
            }
        } catch (EventBusException e) {
        } catch (UnsatisfiedLinkError error) {
            // The toast is shown with the application context, but its text comes from the given
            // context's resources.
            Toast.makeText(getApplicationContext(), context.getString(R.string.register_conf_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Unregisters the subscriber from the event bus
     *
     * @param subscriber the subscriber to unregister
     */
    public void unregister(@NonNull Object subscriber) {
        // Only unregisters a subscriber that is currently registered.
        if (getEventBus().isRegistered(subscriber)) {
            getEventBus().unregister(subscriber);
        }
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread; a successful socket connect resolves every
     * queued login promise with true and clears the queue.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketConnectEvent event) {
        Log.d(TAG, "onEvent: ");
        lockConnectAttempt();
        for (int i = 0; i < mWaitForLogInSocket.size(); i++) {
            Log.d(TAG, "onEvent: calling resolved true");
            Solver<Boolean> solver = mWaitForLogInSocket.get(i);
            try {
                solver.resolve(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mWaitForLogInSocket.clear();
        unlockConnectAttempt();
    }

    /**
     * A socket connect failure resolves waiters with false rather than rejecting them, unlike the
     * identify chain error, which rejects.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketConnectErrorEvent event) {
        lockConnectAttempt();
        for (int i = 0; i < mWaitForLogInSocket.size(); i++) {
            Log.d(TAG, "onEvent: calling resolved false");
            Solver<Boolean> solver = mWaitForLogInSocket.get(i);
            try {
                solver.resolve(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mWaitForLogInSocket.clear();
        unlockConnectAttempt();
    }

    /**
     * Field initializers run before the constructor bodies, so the lock exists before any login
     * call can use it.
     */
    private ReentrantLock _connect_attempt_lock = new ReentrantLock();

    /**
     * Locks the connect attempt so that concurrent login requests
     * wait on the same first login attempt
     */
    private void lockConnectAttempt() {
        try {
            // Blocks until the lock is acquired; any exception is swallowed.
            _connect_attempt_lock.lock();
        } catch (Exception e) {
        }
    }

    /**
     * Unlock the connect attempt lock
     */
    private void unlockConnectAttempt() {
        try {
            // Unlock is attempted only while the lock is held, and any exception from unlocking is
            // swallowed.
            if (_connect_attempt_lock.isLocked()) {
                _connect_attempt_lock.unlock();
            }
        } catch (Exception e) {
        }
    }

    @NonNull
    public MediaService getMediaService() {
        // Resolved through getServiceForKlass, so the match is by instance type and a missing
        // service is logged.
        return getServiceForKlass(MediaService.class);
    }

    @NonNull
    public LocalStatsService getLocalStatsService() {
        // Resolved the same way as the media service, by instance type.
        return getServiceForKlass(LocalStatsService.class);
    }
}
