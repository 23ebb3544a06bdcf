// Stand-in for the Autobahn Android WebSocket library (not served by any registry): the pay screens only ask
// whether a connection is open and close it (their live socket is OkHttp's).
package de.tavendo.autobahn;

public class WebSocketConnection {
    private boolean connected;

    /**
     * Always false here, since nothing sets connected; Autobahn's is true while a connect()
     * session is open.
     */
    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
