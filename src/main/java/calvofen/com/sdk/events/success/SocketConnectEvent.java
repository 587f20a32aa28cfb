/*
 * Marker posted on the SDK's bus once the socket has connected.
 */
package calvofen.com.sdk.events.success;

public class SocketConnectEvent {
}
