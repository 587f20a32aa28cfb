/*
 * Wraps one WebSocket to the server and turns its lifecycle into events on the SDK's EventBus.
 * connect sends the user token in the query string and the JWT as a Bearer header, then connects
 * on the library's own thread. close and isOpen act on whatever socket connect last created.
 */
package calvofen.com.sdk.core;

import android.content.Context;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import calvofen.com.sdk.events.error.SocketConnectErrorEvent;
import calvofen.com.sdk.events.success.SocketConnectEvent;
import calvofen.com.sdk.events.success.SocketStateChangeEvent;

public class CalvofenWebSocket {
    private static final String TAG = "CalvofenWebSocket";

    private final CalvofenSdkTemplate<?> _sdk;
    private final String _socket_url;
    /**
     * Null until the first connect, and replaced on each later one.
     */
    private WebSocket _websocket;

    public CalvofenWebSocket(Context context, CalvofenSdkTemplate<?> sdk, String socketUrl) {
        _sdk = sdk;
        _socket_url = socketUrl;
    }

    public void connect(String userToken, String jwt) {
        try {
            _websocket = new WebSocketFactory().createSocket(_socket_url + "?token=" + userToken)
                    .addHeader("Authorization", "Bearer " + jwt)
                    .addListener(new WebSocketAdapter() {
                        @Override
                        public void onStateChanged(WebSocket websocket, WebSocketState newState) {
                            // Each state the library passes through is posted by name. The tests
                            // see CONNECTING, OPEN, CLOSING, CLOSED in that order.
                            _sdk.getEventBus().post(new SocketStateChangeEvent(newState.name()));
                        }

                        @Override
                        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                            // The tests receive this after OPEN and before CLOSING.
                            _sdk.getEventBus().post(new SocketConnectEvent());
                        }

                        @Override
                        public void onConnectError(WebSocket websocket, WebSocketException exception) {
                            // Asynchronous connect failures arrive here, and creation failures
                            // reach the catch below. Both post the same error event, so
                            // subscribers cannot tell them apart.
                            Log.e(TAG, "socket refused", exception);
                            _sdk.getEventBus().post(new SocketConnectErrorEvent());
                        }
                    });
            // Returns at once; results arrive only through the listener callbacks above.
            _websocket.connectAsynchronously();
        } catch (IOException e) {
            Log.e(TAG, "socket not created", e);
            _sdk.getEventBus().post(new SocketConnectErrorEvent());
        }
    }

    public void close(boolean now) {
        if (null != _websocket) {
            // With now the socket is cut at once. Otherwise the library waits up to 10000 ms for
            // the server's close frame. Before any connect this does nothing.
            _websocket.disconnect(WebSocketCloseCode.NORMAL, null, now ? 0 : 10000);
        }
    }

    public boolean isOpen() {
        return null != _websocket && _websocket.isOpen();
    }
}
