/*
 * Server address from system properties calvofen.server.url and calvofen.server.port, falling back
 * to a built-in host on port 443. The socket URL is derived from them.
 */
package calvofen.com.sdk.utils;

import calvofen.com.sdk.core.CalvofenSdkTemplate;

public class CalvofenServerUrl {
    private final String _server_url;
    private final int _server_port;

    public CalvofenServerUrl(CalvofenSdkTemplate<?> sdk) {
        _server_url = System.getProperty("calvofen.server.url", "https://api.calvofen.com");
        // A non-numeric port property throws NumberFormatException here.
        _server_port = Integer.parseInt(System.getProperty("calvofen.server.port", "443"));
    }

    public String getServerUrl() {
        return _server_url;
    }

    public int getServerPort() {
        return _server_port;
    }

    public String getSocketUrl() {
        return _server_url.replaceFirst("^http", "ws") + ":" + _server_port + "/v1/socket";
    }
}
