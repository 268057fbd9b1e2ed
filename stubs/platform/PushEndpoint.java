package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stands in for the vehicle platform's push server: socket.io over Engine.IO 3 (the served
 * io.socket:socket.io-server package, polling and WebSocket) at /push/2.0/socket.io/ on the
 * PlatformServer's Jetty, default namespace.
 *
 * A client connects with the query push_id and psd that wspush gave its session (any other
 * handshake gets HTTP 403). It subscribes with the event "api" {url:"/push/subscribe",
 * data:{subscribe:["other","S:tid","L:tid",...]}}, which replaces its topics, and may send the
 * heartbeat "message" {packet_type:"C0"}, answered with S0. A new client starts subscribed to
 * "common", the topic every subscribe frame carries. Packets go out as the event "api/resp"
 * with one object {packet_type, res}, only to clients whose user sees the vehicle:
 * S13 positions of a terminal to "L:tid", S7 terminal states to "S:tid", S3 alerts, S6 vehicle
 * changed (opt 2) or deleted (opt 3), S10 terminals changed and S4 history removal to "other" (or
 * "common"); S999 forced logout to every client of the user. PlatformState calls the static
 * senders as its state changes, with its lock held; the packets leave on a thread of their own.
 */
public class PushEndpoint {

    public static final String PATH = "/push/2.0/socket.io/";

    /** What the endpoint remembers of one connected client. */
    static class Client {
        final JsonObject user;
        final Set<String> topics = ConcurrentHashMap.newKeySet();

        Client(JsonObject user) {
            this.user = user;
            topics.add("common");
        }
    }

    private static EngineIoServer engine;
    private static final Map<SocketIoSocket, Client> clients = new ConcurrentHashMap<>();
    /** The user of the handshake being handled on this thread. */
    private static final ThreadLocal<JsonObject> handshakeUser = new ThreadLocal<>();
    private static final ExecutorService out = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "push-endpoint");
        t.setDaemon(true);
        return t;
    });

    /** Adds the endpoint to the context of a server not started yet. */
    static void install(ServletContextHandler context) throws ServletException {
        clients.clear();
        engine = new EngineIoServer();
        SocketIoServer io = new SocketIoServer(engine);
        io.namespace("/").on("connection", args -> connected((SocketIoSocket) args[0]));
        ServletHolder polling = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                JsonObject user = null;
                if (req.getParameter("sid") == null) {
                    user = PlatformServer.userForPush(req.getParameter("push_id"), req.getParameter("psd"));
                    if (user == null) {
                        resp.sendError(403);
                        return;
                    }
                }
                handshakeUser.set(user);
                try {
                    engine.handleRequest(req, resp);
                } finally {
                    handshakeUser.remove();
                }
            }
        });
        polling.setAsyncSupported(true);
        context.addServlet(polling, PATH + "*");
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, ws) ->
                ws.addMapping(PATH + "*", (req, resp) -> {
                    if (req.getHttpServletRequest().getParameter("sid") != null) return new WebSocket(null);
                    JsonObject user = PlatformServer.userForPush(req.getHttpServletRequest().getParameter("push_id"),
                            req.getHttpServletRequest().getParameter("psd"));
                    return user == null ? null : new WebSocket(user);
                }));
        WebSocketUpgradeFilter.configure(context);
    }

    /** Whether a connected client subscribed to topic. */
    public static boolean subscribed(String topic) {
        for (Client c : clients.values()) {
            if (c.topics.contains(topic)) return true;
        }
        return false;
    }

    /** Closes every client, as the server stops. */
    static void close() {
        for (SocketIoSocket s : new ArrayList<>(clients.keySet())) s.disconnect(true);
        clients.clear();
    }

    private static void connected(SocketIoSocket socket) {
        JsonObject user = handshakeUser.get();
        if (user == null) {
            socket.disconnect(true);
            return;
        }
        Client client = new Client(user);
        clients.put(socket, client);
        socket.on("disconnect", args -> clients.remove(socket));
        socket.on("message", args -> {
            if (args.length > 0 && String.valueOf(args[0]).contains("\"C0\"")) {
                socket.send("api/resp", packetJson("S0", new JsonObject()));
            }
        });
        socket.on("api", args -> {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject api = (JSONObject) args[0];
            if (!"/push/subscribe".equals(api.optString("url"))) return;
            org.json.JSONArray topics = api.optJSONObject("data") == null ? null
                    : api.optJSONObject("data").optJSONArray("subscribe");
            client.topics.clear();
            for (int i = 0; topics != null && i < topics.length(); i++) client.topics.add(topics.optString(i));
            JsonObject res = new JsonObject();
            res.addProperty("time_used", 0);
            socket.send("api/resp", packetJson("S1", res));
        });
    }

    private static JSONObject packetJson(String type, JsonElement res) {
        JsonObject packet = new JsonObject();
        packet.addProperty("packet_type", type);
        packet.add("res", res);
        try {
            return new JSONObject(packet.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the packet to the clients that subscribed to one of topics and whose user sees group
     * gid (any user when gid is null), or to every client of user when it is not null.
     */
    static void send(String type, JsonElement res, String gid, JsonObject user, String... topics) {
        PlatformState state = PlatformServer.state();
        List<SocketIoSocket> to = new ArrayList<>();
        for (Map.Entry<SocketIoSocket, Client> c : clients.entrySet()) {
            boolean wanted = user != null ? c.getValue().user == user : false;
            for (String t : topics) wanted |= c.getValue().topics.contains(t);
            if (wanted && (gid == null || state.inScope(c.getValue().user, gid))) to.add(c.getKey());
        }
        if (to.isEmpty()) return;
        JSONObject packet = packetJson(type, res);
        out.execute(() -> {
            for (SocketIoSocket s : to) s.send("api/resp", packet);
        });
    }

    // ------------------------------------------------------------------ what the state calls

    /** S13: the terminal's newest position. */
    public static void position(JsonObject vehicle, JsonObject terminal) {
        JsonObject p = terminal.getAsJsonObject("position");
        JsonObject l = new JsonObject();
        l.addProperty("tid", PlatformState.str(terminal, "tid"));
        l.addProperty("t_type", PlatformState.str(terminal, "type"));
        l.addProperty("car_id", PlatformState.str(vehicle, "id"));
        l.addProperty("type", 0);
        l.addProperty("category", 1);
        for (String k : new String[]{"latitude", "longitude", "clatitude", "clongitude", "altitude", "degree",
                "speed", "locate_error", "locate_type"}) {
            l.addProperty(k, PlatformState.lng(p, k));
        }
        l.addProperty("timestamp", PlatformState.lng(p, "locate_time"));
        l.addProperty("address", PlatformState.str(p, "address") == null ? "" : PlatformState.str(p, "address"));
        JsonArray location = new JsonArray();
        location.add(l);
        JsonObject res = new JsonObject();
        res.add("location", location);
        send("S13", res, PlatformState.str(vehicle, "group_id"), null, "L:" + PlatformState.str(terminal, "tid"));
    }

    /** S7: the terminal's state. */
    public static void terminal(JsonObject vehicle, JsonObject t) {
        JsonObject res = new JsonObject();
        res.addProperty("tid", PlatformState.str(t, "tid"));
        res.addProperty("car_id", PlatformState.str(vehicle, "id"));
        for (String k : new String[]{"gsm", "gps", "pbat", "status", "charge_status", "device_mode", "emergency_time",
                "emergency_reason", "light", "light_status", "wifi", "wifi_status"}) {
            res.addProperty(k, PlatformState.lng(t, k));
        }
        res.addProperty("gps_status", PlatformState.str(t.getAsJsonObject("mode"), "gps_status"));
        send("S7", res, PlatformState.str(vehicle, "group_id"), null, "S:" + PlatformState.str(t, "tid"));
    }

    /** S3: a new alert, as the warnings list shows it. */
    public static void alert(JsonObject vehicle, JsonObject alert) {
        send("S3", alert, PlatformState.str(vehicle, "group_id"), null, "other", "common");
    }

    /** S6: the vehicle changed (opt 2) or was deleted (opt 3); a deletion also sends S4. */
    public static void vehicle(JsonObject vehicle, int opt) {
        JsonObject res = new JsonObject();
        res.addProperty("id", PlatformState.str(vehicle, "id"));
        res.addProperty("opt", opt);
        res.addProperty("pid", PlatformState.str(vehicle, "group_id"));
        send("S6", res, PlatformState.str(vehicle, "group_id"), null, "other", "common");
        if (opt == 3) {
            JsonObject recall = new JsonObject();
            recall.addProperty("opt", 0);
            recall.addProperty("vehicle_id", PlatformState.str(vehicle, "id"));
            JsonArray list = new JsonArray();
            list.add(recall);
            send("S4", list, PlatformState.str(vehicle, "group_id"), null, "other", "common");
        }
    }

    /** S10: the vehicle's terminals changed. */
    public static void terminals(JsonObject vehicle) {
        JsonObject res = new JsonObject();
        res.addProperty("car_id", PlatformState.str(vehicle, "id"));
        res.addProperty("pid", PlatformState.str(vehicle, "group_id"));
        send("S10", res, PlatformState.str(vehicle, "group_id"), null, "other", "common");
    }

    /** S999: the user is logged out, with msg. */
    public static void logout(JsonObject user, String msg) {
        JsonObject res = new JsonObject();
        res.addProperty("msg", msg);
        send("S999", res, null, user);
    }

    /** A WebSocket of the endpoint: Engine.IO's Jetty handler, with the handshake's user known. */
    static class WebSocket implements WebSocketListener {
        private final JettyWebSocketHandler handler = new JettyWebSocketHandler(engine);
        private final JsonObject user;

        WebSocket(JsonObject user) {
            this.user = user;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            handshakeUser.set(user);
            try {
                handler.onWebSocketConnect(session);
            } finally {
                handshakeUser.remove();
            }
        }

        @Override
        public void onWebSocketText(String message) {
            handler.onWebSocketText(message);
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            handler.onWebSocketBinary(payload, offset, len);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            handler.onWebSocketClose(statusCode, reason);
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            handler.onWebSocketError(cause);
        }
    }
}
