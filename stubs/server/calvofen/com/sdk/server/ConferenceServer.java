// Stand-in for the maker's conference server: a MockWebServer speaking the SDK's wire, each answer computed
// from the request. It points calvofen.server.url and calvofen.server.port at itself.
package calvofen.com.sdk.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Credentials;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ConferenceServer extends Dispatcher {
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile boolean refuseSockets;

    private final MockWebServer _server = new MockWebServer();
    private final String _credentials;
    private final List<String> _access_tokens = new CopyOnWriteArrayList<>();
    private final List<String> _conferences = new CopyOnWriteArrayList<>();
    private final Map<String, String> _user_tokens = new HashMap<>();

    public ConferenceServer(String appId, String password) throws IOException {
        _credentials = Credentials.basic(appId, password);
        _server.setDispatcher(this);
        _server.start();
        System.setProperty("calvofen.server.url", "http://" + _server.getHostName());
        System.setProperty("calvofen.server.port", "" + _server.getPort());
    }

    public String issueToken() {
        String token = UUID.randomUUID().toString();
        _access_tokens.add(token);
        return token;
    }

    public void stop() throws IOException {
        _server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        String auth = "" + request.getHeader("Authorization");
        received.add(request.getMethod() + " " + path + " " + request.getBody().readUtf8());
        if (path.equals("/v1/oauth/token")) {
            return auth.equals(_credentials) ? json(Map.of("accessToken", issueToken())) : error(401, "wrong credentials");
        }
        if (path.startsWith("/v1/socket")) {
            String jwt = _user_tokens.get(request.getRequestUrl().queryParameter("token"));
            return refuseSockets || !auth.equals("Bearer " + jwt) ? error(401, "socket refused")
                    : new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            webSocket.close(code, null);
                        }
                    });
        }
        if (!_access_tokens.contains(auth.replace("Bearer ", ""))) {
            return error(401, "unknown access token");
        }
        if (path.equals("/v1/users/login")) {
            String userToken = UUID.randomUUID().toString();
            _user_tokens.put(userToken, UUID.randomUUID().toString());
            return json(Map.of("userToken", userToken, "jwtUserToken", _user_tokens.get(userToken)));
        }
        if (path.equals("/v1/users/upload-token")) {
            return json(Map.of("uploadToken", UUID.randomUUID().toString()));
        }
        String[] parts = path.split("/");
        if (path.endsWith("/join")) {
            _conferences.add(parts[3]);
        }
        return _conferences.contains(parts[3]) ? new MockResponse() : error(404, "conference never joined");
    }

    private static MockResponse json(Map<String, String> body) {
        return new MockResponse().setBody(new ObjectMapper().valueToTree(body).toString());
    }

    private static MockResponse error(int code, String message) {
        return new MockResponse().setResponseCode(code).setBody(message);
    }
}
