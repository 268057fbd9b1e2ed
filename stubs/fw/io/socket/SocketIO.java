// Stand-in for a Socket.IO 0.9-era client, handed on to io.socket:socket.io-client 1.0.0 (Socket.IO
// protocol 4 over Engine.IO 3). The URI's path is the platform's push base: the socket.io endpoint
// is "<path>/2.0/socket.io/" on the same host (the one push/SocketIoService uses), and the URI's
// query goes with the handshake. Every event of the default namespace reaches the callback: those
// named "message" as onMessage, the others as on(event, null, args...). Reconnecting is left to the
// client.
package fw.io.socket;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.parser.Packet;
import io.socket.parser.Parser;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketIO {

    public final IOConnection connection;
    private final Socket socket;

    public SocketIO(URI uri, final SocketIOCallback callback) throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.path = (uri.getRawPath() == null ? "" : uri.getRawPath()) + "/2.0/socket.io/";
        options.query = uri.getRawQuery();
        socket = IO.socket(uri.getScheme() + "://" + uri.getRawAuthority(), options);
        connection = new IOConnection(socket);

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        Emitter.Listener onError = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object error = args.length > 0 ? args[0] : null;
                callback.onError(new SocketIOException(String.valueOf(error),
                        error instanceof Throwable ? (Throwable) error : null));
            }
        };
        socket.on(Socket.EVENT_CONNECT_ERROR, onError);
        socket.on(Socket.EVENT_ERROR, onError);
        // The client's Socket has no catch-all listener, so events are read off its manager's
        // decoded packets.
        socket.io().on(Manager.EVENT_PACKET, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Packet<?> packet = (Packet<?>) args[0];
                if ((packet.type != Parser.EVENT && packet.type != Parser.BINARY_EVENT) || !"/".equals(packet.nsp)
                        || !(packet.data instanceof JSONArray)) {
                    return;
                }
                JSONArray data = (JSONArray) packet.data;
                String event = data.optString(0);
                Object[] values = new Object[Math.max(0, data.length() - 1)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = data.opt(i + 1);
                }
                if ("message".equals(event)) {
                    Object message = values.length > 0 ? values[0] : null;
                    if (message instanceof JSONObject) {
                        callback.onMessage((JSONObject) message, null);
                    } else {
                        callback.onMessage(String.valueOf(message), null);
                    }
                } else {
                    callback.on(event, null, values);
                }
            }
        });
    }

    public void connect() {
        socket.connect();
    }

    public void disconnect() {
        socket.disconnect();
    }
}
