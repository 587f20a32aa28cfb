/*
 * Marker posted on the SDK's bus when the socket cannot be created or connected.
 */
package calvofen.com.sdk.events.error;

public class SocketConnectErrorEvent {
}
