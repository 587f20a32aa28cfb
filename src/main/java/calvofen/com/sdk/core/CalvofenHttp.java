/*
 * Builds the HTTP layer from Builder settings: an OkHttp client whose interceptor adds the held
 * Bearer token, and a Retrofit Api over server url and port with Jackson bodies. identifyChain
 * gets a token when none is held, then posts the login and tells the listener. send and
 * identifyChain both run blocking Retrofit calls on a new thread per call through async. body
 * turns non-2xx replies into IOExceptions.
 */
package calvofen.com.sdk.core;

import android.app.Application;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.Callable;

import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.models.TokenResponse;
import calvofen.com.sdk.models.UserTokenResponse;
import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class CalvofenHttp {
    /**
     * Kept after build, so identifyChain reads the builder's current app id, password, refresh
     * callable and listener, not a copy.
     */
    private final Builder _settings;
    private final OkHttpClient _client;
    private final Retrofit _retrofit;
    private final Api _api;
    /**
     * Volatile because identifyChain writes it on a worker thread while the interceptor reads it
     * on OkHttp threads. Null means the next identifyChain must fetch or refresh a token.
     */
    private volatile String _access_token;

    private CalvofenHttp(Builder settings) {
        _settings = settings;
        _access_token = settings._token_access;
        OkHttpClient.Builder client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
                Request request = chain.request();
                // A header already on the request wins, so token()'s Basic credentials are never
                // replaced by Bearer. The token is read per request, so a new value applies
                // without rebuilding the client.
                if (null == request.header("Authorization") && null != _access_token) {
                    request = request.newBuilder().header("Authorization", "Bearer " + _access_token).build();
                }
                return chain.proceed(request);
            }
        });
        if (settings._debug) {
            // Added after the auth interceptor, so logged requests show the Bearer header it set.
            client.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY));
        }
        _client = client.build();
        _retrofit = new Retrofit.Builder()
                .baseUrl(settings._server_url + ":" + settings._server_port + "/")
                .client(_client)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        _api = _retrofit.create(Api.class);
    }

    /**
     * Drops the held token, so the next identifyChain fetches or refreshes one. Requests sent
     * before then carry no Authorization header.
     */
    public void FORCE_TOKEN_RESET() {
        _access_token = null;
    }

    /**
     * The promise is dropped, so the outcome reaches the caller only through the listener.
     */
    public void identify(UserInfo userInfo) {
        identifyChain(userInfo);
    }

    /**
     * Gets an access token when none is held, then logs the user in
     */
    public Promise<Boolean> identifyChain(final UserInfo userInfo) {
        // Work runs off the calling thread, since Android forbids network calls on the main
        // thread.
        return async(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                CalvofenServiceListener listener = _settings._listener;
                try {
                    TokenResponse tokenResponse = null;
                    // App-id mode: Basic credentials on POST v1/oauth/token, and the reply's
                    // accessToken becomes the Bearer for later requests. A held token skips both
                    // branches, so repeat logins reuse it.
                    if (null == _access_token && null != _settings._app_id) {
                        tokenResponse = body(_api.token(Credentials.basic(_settings._app_id, _settings._password)).execute());
                        _access_token = tokenResponse.getAccessToken();
                    } else if (null == _access_token) {
                        _access_token = _settings._token_refresh.call();
                    }
                    // Login runs only once a token is in place, so the interceptor can add it.
                    listener.onIdentifySuccess(body(_api.login(userInfo).execute()), tokenResponse);
                    return true;
                } catch (UnknownHostException e) {
                    listener.onNetworkError(e);
                    throw e;
                } catch (Exception e) {
                    // For an HTTP failure the message comes from body(); a wrong password gives
                    // one starting with 401.
                    listener.onIdentifyError(e.getMessage());
                    throw e;
                }
            }
        });
    }

    /**
     * Runs an already built call on its own thread. The promise resolves with the body or rejects
     * with the IOException from body() or the transport. Callers that drop the promise see no
     * failure.
     */
    public static <R> Promise<R> send(final Call<R> call) {
        return async(new Callable<R>() {
            @Override
            public R call() throws IOException {
                return body(call.execute());
            }
        });
    }

    /**
     * A new plain Thread starts each time the solver runs. Any Exception from work, checked or
     * not, becomes a rejection.
     */
    private static <R> Promise<R> async(final Callable<R> work) {
        return new Promise<>(new PromiseSolver<R>() {
            @Override
            public void onCall(@NonNull final Solver<R> solver) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            solver.resolve(work.call());
                        } catch (Exception e) {
                            solver.reject(e);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * A non-2xx reply becomes an IOException whose message is the status code, a space, then the
     * error body, for example "401 ...". On success the body may be null, as for Call<Void>.
     */
    private static <R> R body(Response<R> response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException(response.code() + " " + response.errorBody().string());
        }
        return response.body();
    }

    public Retrofit getRetrofit() {
        return _retrofit;
    }

    public OkHttpClient getClient() {
        return _client;
    }

    /**
     * Package-private; services reach it through AbstractCalvofenService.getApi.
     */
    Api getApi() {
        return _api;
    }

    public interface Api {
        @POST("v1/oauth/token")
        Call<TokenResponse> token(@Header("Authorization") String basic);

        @POST("v1/users/login")
        Call<UserTokenResponse> login(@Body UserInfo userInfo);

        /**
         * One endpoint serves every conference action. The action fills the last path segment
         * (join, broadcast, reminder), and Jackson serializes the body.
         */
        @POST("v1/conferences/{id}/{action}")
        Call<Void> conference(@Path("id") String conferenceId, @Path("action") String action, @Body Object body);

        @GET("v1/users/upload-token")
        Call<Map<String, String>> uploadToken();
    }

    /**
     * Called on identifyChain's worker thread, not the main thread.
     */
    public interface CalvofenServiceListener {
        void onIdentifySuccess(UserTokenResponse userToken, TokenResponse tokenResponse);

        void onIdentifyError(String error);

        void onNetworkError(UnknownHostException error);
    }

    public static class Builder {
        private String _server_url;
        private int _server_port;
        private String _app_id;
        private String _password;
        private String _token_access;
        private Callable<String> _token_refresh;
        private CalvofenServiceListener _listener;
        private boolean _debug;

        public Builder setApplication(Application application) {
            return this;
        }

        public Builder setCalvofenSDK(CalvofenSdkTemplate<?> sdk) {
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            _server_url = serverUrl;
            return this;
        }

        public Builder setServerPort(int serverPort) {
            _server_port = serverPort;
            return this;
        }

        public Builder setAppId(String appId) {
            _app_id = appId;
            return this;
        }

        public Builder setPassword(String password) {
            _password = password;
            return this;
        }

        public Builder setTokenAccess(String tokenAccess) {
            _token_access = tokenAccess;
            return this;
        }

        public Builder setTokenRefresh(Callable<String> tokenRefresh) {
            _token_refresh = tokenRefresh;
            return this;
        }

        public Builder setCalvofenServiceListener(CalvofenServiceListener listener) {
            _listener = listener;
            return this;
        }

        public Builder setDebug(boolean debug) {
            _debug = debug;
            return this;
        }

        /**
         * Settings are read once here for the client and URL; later builder changes reach only
         * identifyChain.
         */
        public CalvofenHttp build() {
            return new CalvofenHttp(this);
        }
    }
}
