/*
 * Drives the SDK end to end as an app would, against a local ConferenceServer, and prints what it
 * sees. It logs in, joins, broadcasts, reminds, fetches the upload token, then resets and logs
 * out. The test class's await and waitFor helpers block on promises and on the server's request
 * log.
 */
package calvofen.com.sdk;

import static calvofen.com.sdk.CalvofenSdkTest.await;
import static calvofen.com.sdk.CalvofenSdkTest.waitFor;

import java.io.IOException;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import calvofen.com.sdk.core.preferences.CalvofenPreferences;
import calvofen.com.sdk.events.success.SocketStateChangeEvent;
import calvofen.com.sdk.json.Event;
import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.server.ConferenceServer;

/** The SDK as an app uses it, against the stand-in server: mvn -B test -Dtest=CalvofenSdkExample */
@RunWith(RobolectricTestRunner.class)
public class CalvofenSdkExample {
    @Subscribe
    public void onEvent(SocketStateChangeEvent event) {
        System.out.println("socket state: " + event.getState());
    }

    @Test
    public void run() throws IOException {
        ConferenceServer server = new ConferenceServer("app", "secret");
        CalvofenSdk sdk = new CalvofenSdk(RuntimeEnvironment.getApplication(), "app", "secret", new UserInfo("Ada", "ada-1"), false);
        // Registers this object on the SDK's bus, so onEvent prints each socket state.
        sdk.register(sdk.getApplicationContext(), this);
        System.out.println("login: " + await(sdk.logCurrentlySelectedUserWithChain()));
        System.out.println("join: " + await(sdk.onCreationSuccess("demo")));
        // The message and the Event both go out as broadcasts to conference demo, each on its own
        // thread.
        sdk.sendConferenceMessage("hello");
        sdk.send(new Event("mute"));
        sdk.sendConferenceReminder(Arrays.asList("bob", "eve"));
        sdk.getUploadToken();
        // The sends return before their requests land, so this waits until the token is stored and
        // the server has logged eight requests.
        waitFor(() -> null != CalvofenPreferences.getUploadToken() && server.received.size() == 8);
        System.out.println("upload token: " + CalvofenPreferences.getUploadToken());
        // The reset clears the conference id, so the next message is only logged and never reaches
        // the server.
        sdk.resetServices();
        sdk.sendConferenceMessage("after reset, not sent");
        System.out.println("logout: " + await(sdk.logout()));
        server.stop();
        server.received.forEach(request -> System.out.println("server received: " + request));
    }
}
