// Stand-in for the socket.io client's callback: connection state, messages and named events.
package fw.io.socket;

import org.json.JSONObject;

public interface SocketIOCallback {

    void onMessage(JSONObject data, Acknowledge ack);

    void onMessage(String data, Acknowledge ack);

    void onError(SocketIOException e);

    void onDisconnect();

    void onConnect();

    void on(String event, Acknowledge ack, Object... args);
}
