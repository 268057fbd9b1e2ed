// Stand-in for the socket.io client's connection: takes raw Socket.IO 0.9 frames
// ("type:id:endpoint:data") and sends them through the socket.io-client 1.0.0 socket. Only event
// frames (type 5, data {"name":...,"args":[...]}) are sent; heartbeats and other frames are left to
// the newer client, which keeps the connection alive by itself.
package fw.io.socket;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IOConnection {

    private final Socket socket;

    IOConnection(Socket socket) {
        this.socket = socket;
    }

    public void sendHeartMsg(String frame) {
        String[] parts = frame.split(":", 4);
        if (parts.length < 4 || !"5".equals(parts[0])) {
            return;
        }
        try {
            JSONObject event = new JSONObject(parts[3]);
            JSONArray args = event.optJSONArray("args");
            Object[] values = new Object[args == null ? 0 : args.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.get(i);
            }
            socket.emit(event.getString("name"), values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
