/*
 * Robolectric tests that run CalvofenSdk against a local ConferenceServer created for each test
 * with app id app. waitFor and await poll while idling the main looper, so main-thread EventBus
 * deliveries happen while the test thread waits. Requests are checked by counting substrings in
 * the server's log of received requests, each logged as method, path and body.
 */
package calvofen.com.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import calvofen.com.sdk.core.preferences.CalvofenPreferences;
import calvofen.com.sdk.core.services.ConferenceService;
import calvofen.com.sdk.events.success.SocketConnectEvent;
import calvofen.com.sdk.events.success.SocketStateChangeEvent;
import calvofen.com.sdk.json.Event;
import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.server.ConferenceServer;
import eu.codlab.simplepromise.Promise;

@RunWith(RobolectricTestRunner.class)
public class CalvofenSdkTest {
    private final Application _app = RuntimeEnvironment.getApplication();
    private final UserInfo _user = new UserInfo("Ada", "ada-1");
    /**
     * Copy-on-write because subscribers add from posting threads while the test thread reads the
     * list.
     */
    private final List<String> _states = new CopyOnWriteArrayList<>();
    private ConferenceServer _server;
    private CalvofenSdk _sdk;

    @Before
    public void setUp() throws IOException {
        _server = new ConferenceServer("app", "secret");
        _sdk = new CalvofenSdk(_app, "app", "secret", _user, true);
    }

    @After
    public void tearDown() throws IOException {
        _sdk.closeSocket();
        _server.stop();
        // a main-thread post that a test leaves behind would stall EventBus
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Subscribe
    public void onEvent(SocketStateChangeEvent event) {
        _states.add(event.getState());
    }

    @Subscribe
    public void onEvent(SocketConnectEvent event) {
        _states.add("CONNECTED");
    }

    /**
     * Polls for up to 10000 ms and fails with "timed out" after that. Each pass idles the main
     * looper so queued handlers and posts run.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the resolved value, or the exception on rejection, so a failed login yields its
     * IOException instead of throwing. Both callbacks feed one list, and the first entry wins.
     */
    static Object await(Promise<?> promise) {
        List<Object> outcome = new CopyOnWriteArrayList<>();
        promise.then((result, solver) -> outcome.add(result));
        promise.error(outcome::add);
        waitFor(() -> !outcome.isEmpty());
        return outcome.get(0);
    }

    /**
     * Counts logged requests containing the text; "/v1/oauth/token" matches each token fetch.
     */
    private long count(String request) {
        return _server.received.stream().filter(r -> r.contains(request)).count();
    }

    /**
     * Yields true, false or the rejection's exception, whichever await receives.
     */
    private Object login() {
        return await(_sdk.logCurrentlySelectedUserWithChain());
    }

    /**
     * Joins conference c1, which later tests address by that id in their paths.
     */
    private void join() {
        assertEquals(true, login());
        assertEquals(true, await(_sdk.onCreationSuccess("c1")));
    }

    @Test
    public void createsInAppIdAndTokenMode() {
        String socketUrl = "ws://" + System.getProperty("calvofen.server.url").substring(7) + ":"
                + System.getProperty("calvofen.server.port") + "/v1/socket";
        assertEquals(socketUrl, _sdk.getCalvofenServerUrl().getSocketUrl());
        // Token mode with the server's issueToken as refresh callable; only construction and the
        // context are checked.
        _sdk = new CalvofenSdk(_app, "token", _server::issueToken, _user, false);
        assertSame(_app, _sdk.getApplicationContext());
    }

    @Test
    public void logsInOverHttpThenOpensSocket() {
        // The user passed here, not the constructor's, goes into the login body. The counts show
        // the second login sends neither a token nor a login request.
        assertEquals(true, await(_sdk.logUserWithChain(new UserInfo("Bob", "bob-2"))));
        assertTrue(_sdk.isSocketOpen());
        assertEquals(1, count("\"externalId\":\"bob-2\""));
        assertEquals(true, login());
        assertEquals(1, count("/v1/oauth/token"));
        assertEquals(1, count("/v1/users/login"));
    }

    @Test
    public void followsAndClosesSocket() {
        _sdk.register(_app, this);
        _sdk.logUser(_user);
        waitFor(() -> _states.contains("CONNECTED"));
        _sdk.closeSocket();
        waitFor(() -> _states.contains("CLOSED"));
        // States are asserted in exact order. CONNECTED comes from SocketConnectEvent between OPEN
        // and CLOSING.
        assertEquals(Arrays.asList("CONNECTING", "OPEN", "CONNECTED", "CLOSING", "CLOSED"), _states);
        assertFalse(_sdk.isSocketOpen());
    }

    @Test
    public void logoutClosesSocketAndDropsToken() {
        join();
        assertEquals(true, await(_sdk.logout()));
        assertFalse(_sdk.isSocketOpen());
        // The token was dropped by logout, so this login fetches a new one, making two token
        // requests.
        assertEquals(true, login());
        assertEquals(2, count("/v1/oauth/token"));
    }

    @Test
    public void resetCalvofenHttpTakesFreshToken() {
        List<String> refreshed = new CopyOnWriteArrayList<>();
        // The first token comes from the server directly, and the callable records each one it
        // later issues.
        _sdk = new CalvofenSdk(_app, _server.issueToken(), () -> {
            refreshed.add(_server.issueToken());
            return refreshed.get(0);
        }, _user, false);
        assertEquals(true, login());
        // Dropping the HTTP token and closing the socket forces a real login. The refresh callable
        // runs exactly once, and no OAuth request is made.
        _sdk.resetCalvofenHttp();
        _sdk.closeSocket();
        assertEquals(true, login());
        assertEquals(1, refreshed.size());
        assertEquals(0, count("/v1/oauth/token"));
    }

    @Test
    public void registersAndUnregistersSubscriber() {
        assertTrue(_sdk.register(_app));
        assertTrue(_sdk.register(_app, this));
        assertTrue(_sdk.getEventBus().isRegistered(this));
        _sdk.unregister(this);
        assertFalse(_sdk.getEventBus().isRegistered(this));
    }

    @Test
    public void wrongPasswordRejectsLoginAndPostsClosed() {
        _sdk = new CalvofenSdk(_app, "app", "wrong", _user, false);
        _sdk.register(_app, this);
        // The 401 from the token call arrives as an IOException whose message starts with the
        // status. The subscriber still sees CLOSED.
        assertTrue(((IOException) login()).getMessage().startsWith("401"));
        waitFor(() -> _states.contains("CLOSED"));
    }

    @Test
    public void refusedSocketResolvesLoginFalse() {
        _server.refuseSockets = true;
        // With sockets refused, the chain resolves false rather than rejecting.
        assertEquals(false, login());
    }

    @Test
    public void twoLoginsAtOnceShareOneIdentify() {
        // The first chain is still running when the second starts. Only one login request reaches
        // the server, and both resolve true.
        Promise<Boolean> first = _sdk.logCurrentlySelectedUserWithChain();
        assertEquals(true, login());
        assertEquals(true, await(first));
        assertEquals(1, count("/v1/users/login"));
    }

    @Test
    public void getsEachService() {
        ConferenceService conferenceService = _sdk.getConferenceService();
        assertNotNull(conferenceService);
        assertNotNull(_sdk.getAudioService());
        assertNotNull(_sdk.getScreenShareService());
        assertNotNull(_sdk.getMediaService());
        assertNotNull(_sdk.getLocalStatsService());
    }

    @Test
    public void joinsCreatedConference() {
        join();
        assertEquals(1, count("POST /v1/conferences/c1/join"));
    }

    @Test
    public void broadcastsMessageAndEventThenDecodes() throws IOException {
        join();
        _sdk.sendConferenceMessage("hello");
        waitFor(() -> count("/c1/broadcast {\"message\":\"hello\"}") == 1);
        _sdk.send(new Event("mute"));
        waitFor(() -> count("/c1/broadcast") == 2);
        // split with limit 3 keeps the JSON body whole even if it contains spaces.
        String body = _server.received.get(_server.received.size() - 1).split(" ", 3)[2];
        // send(Event) carries the event as JSON text in the broadcast's message field, and decode
        // turns it back into an Event.
        assertEquals("mute", _sdk.decode(new ObjectMapper().readTree(body).get("message").asText()).getType());
        assertNull(_sdk.decode("hello"));
    }

    @Test
    public void remindsUsers() {
        join();
        _sdk.sendConferenceReminder(Arrays.asList("u1", "u2"));
        waitFor(() -> count("/c1/reminder {\"participants\":[\"u1\",\"u2\"]}") == 1);
    }

    @Test
    public void fetchesAndKeepsUploadToken() {
        join();
        _sdk.getUploadToken();
        waitFor(() -> null != CalvofenPreferences.getUploadToken());
        assertEquals(1, count("GET /v1/users/upload-token"));
    }

    @Test
    public void resetServicesForgetsConference() {
        join();
        // After the reset, broadcast and reminder are dropped for want of a conference id. The
        // upload token needs none and still goes out, and waiting for it orders the check after
        // the calls above.
        _sdk.resetServices();
        _sdk.sendConferenceMessage("lost");
        _sdk.sendConferenceReminder(Arrays.asList("u1"));
        _sdk.getUploadToken();
        waitFor(() -> 1 == count("/v1/users/upload-token"));
        assertEquals(0, count("/broadcast") + count("/reminder"));
    }
}
