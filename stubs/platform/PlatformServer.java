/*
 * Every request runs through Api.service. It decodes the path and merges the JSON body with the
 * query parameters. Then, holding the lock of the shared PlatformState, it calls state.tick(),
 * finds the session named by the CVSID cookie and dispatches to the geocoder or the REST handler.
 * Failures come back inside the status/message/data envelope: a Fail keeps HTTP 200 and carries
 * its own status, Forbidden gives HTTP 403, and any other runtime error is printed and answered
 * with FAILED. Answers are PNG bytes for the image captcha and JSON for everything else.
 */
package platform;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stands in for the vehicle platform the app talks to (manifest meta-data calvilia.host, REST
 * under /api: ApiService's /v2.8/... paths and ApiManager's older ones) and for the Baidu
 * geocoder (https://api.map.baidu.com/geocoder/v2/, reached through the calvilia.geocoder
 * setting of BaiduApiManager). One Jetty 9.4 server on 127.0.0.1, port 18808 by default; its
 * state (PlatformState) is seeded from platform-data.json and kept in memory.
 *
 * Sessions go by the cookie CVSID. Login, the captchas, SMS, registration, the account check and
 * the update check need none; any other call without a logged-in session gets HTTP 403. The
 * push endpoint (PushEndpoint) shares the server at /push/2.0/socket.io/.
 *
 * Run on its own: java -cp ... platform.PlatformServer [port [data-file]]. In a test:
 * PlatformServer.start(), then lastSmsCode(mobile) and lastImageCaptcha() read what a person
 * would read off a phone or the picture, and state() gives the state itself.
 */
public class PlatformServer {

    public static final int DEFAULT_PORT = 18808;
    /** The seed data: this system property, else this file under the working directory, else the class path. */
    public static final String DATA_PROPERTY = "calvilia.platform.data";
    public static final String DATA_FILE = "stubs/platform/platform-data.json";

    private static Server server;
    private static ServletContextHandler context;
    private static PlatformState state;
    private static final Map<String, Session> sessions = new HashMap<>();
    private static String lastImageCaptcha;

    /** What the platform remembers of one client between calls. */
    static class Session {
        final String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject user;
        String captcha;
        boolean captchaPassed;
        String smsMobile;
        String smsVerifiedMobile;
        long fuelVerifiedUntil;
        String pushId;
        String pushKey;
    }

    public static void start() throws Exception {
        start(DEFAULT_PORT);
    }

    /** Starts the server with freshly seeded state; a running one is stopped first. */
    public static synchronized void start(int port) throws Exception {
        // Restarting builds a fresh state from the seed data and clears the sessions. Every
        // account, vehicle change and session made since the last start is lost, which a deployed
        // platform would not do.
        stop();
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try (Reader data = openData()) {
            state = new PlatformState(data);
        }
        sessions.clear();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Bound to the loopback address only, so devices elsewhere on the network cannot reach
        // this server.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        ServletHolder api = new ServletHolder(new Api());
        context.addServlet(api, "/api/*");
        context.addServlet(api, "/geocoder/*");
        PushEndpoint.install(context);
        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            // e.g. the port is taken: release the threads started so far.
            stop();
            throw e;
        }
    }

    public static synchronized void stop() throws Exception {
        if (server != null) {
            PushEndpoint.close();
            server.stop();
            server = null;
            context = null;
        }
    }

    private static Reader openData() throws IOException {
        String path = System.getProperty(DATA_PROPERTY);
        File file = new File(path != null ? path : DATA_FILE);
        if (path != null || file.isFile()) {
            return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
        }
        InputStream in = PlatformServer.class.getResourceAsStream("platform-data.json");
        if (in == null) throw new IOException("no " + DATA_FILE + " (set -D" + DATA_PROPERTY + ")");
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /** The state, for tests; hold its lock while reading or changing it. */
    public static PlatformState state() {
        return state;
    }

    /** The servlet context, for the push endpoint to add its servlet to. */
    public static ServletContextHandler context() {
        return context;
    }

    /** The last SMS code sent to mobile and not used yet, or null. */
    public static String lastSmsCode(String mobile) {
        synchronized (state) {
            String[] s = state.sms.get(mobile);
            return s == null ? null : s[0];
        }
    }

    /** The code drawn in the last image captcha. */
    public static String lastImageCaptcha() {
        synchronized (state) {
            return lastImageCaptcha;
        }
    }

    /** Ends every session, as if the login cookies had expired. */
    public static void expireSessions() {
        synchronized (state) {
            sessions.clear();
        }
    }

    /**
     * Ends every session of the account and tells its push clients (S999, with msg), as the
     * platform does when the account is signed in elsewhere or disabled.
     */
    public static void forceLogout(String account, String msg) {
        synchronized (state) {
            JsonObject user = state.user(account);
            if (user == null) return;
            sessions.values().removeIf(s -> s.user == user);
            PushEndpoint.logout(user, msg);
        }
    }

    /** The user of the session that got this wspush id and key, or null. */
    public static JsonObject userForPush(String id, String key) {
        synchronized (state) {
            for (Session s : sessions.values()) {
                if (s.user != null && id != null && id.equals(s.pushId) && id.length() > 0 && key != null
                        && key.equals(s.pushKey)) return s.user;
            }
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1) System.setProperty(DATA_PROPERTY, args[1]);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("platform stand-in on http://127.0.0.1:" + port + " (REST /api, geocoder /geocoder/v2/)");
        server.join();
    }

    // ======================================================================== the servlet

    /** Answers every call of the app, dispatching on method and path. */
    static class Api extends HttpServlet {
        private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
        private final Random random = new Random();

        /** An HTTP 403: the call needs a logged-in session. */
        static class Forbidden extends RuntimeException {
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The raw URI keeps %2F apart from the query; the app's ids hold no other escapes.
            String uri = URLDecoder.decode(req.getRequestURI().replace("+", "%2B"), "UTF-8");
            JsonObject body = body(req);
            Object answer;
            int httpStatus = 200;
            synchronized (state) {
                state.tick();
                Session session = session(req);
                try {
                    if (uri.startsWith("/geocoder/")) {
                        answer = geocoder(uri.substring("/geocoder".length()), body);
                    } else if (uri.startsWith("/api/")) {
                        answer = api(req, resp, req.getMethod(), uri.substring("/api".length()), body, session);
                    } else {
                        answer = null;
                    }
                    if (answer == null) {
                        httpStatus = 404;
                        answer = envelope(404, "Not Found", new JsonObject());
                    }
                } catch (Forbidden f) {
                    httpStatus = 403;
                    answer = envelope(403, "未登录或登录已过期", new JsonObject());
                } catch (PlatformState.Fail f) {
                    answer = envelope(f.status, f.getMessage(), new JsonObject());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = envelope(PlatformState.FAILED, "参数错误", new JsonObject());
                }
            }
            resp.setStatus(httpStatus);
            if (answer instanceof byte[]) {
                resp.setContentType("image/png");
                resp.getOutputStream().write((byte[]) answer);
            } else {
                resp.setContentType("application/json;charset=UTF-8");
                resp.getOutputStream().write(gson.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8));
            }
        }

        /** The JSON body, with the query parameters added under their names. */
        private static JsonObject body(HttpServletRequest req) throws IOException {
            String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject body = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
                if (!body.has(p.getKey())) body.addProperty(p.getKey(), p.getValue()[0]);
            }
            return body;
        }

        private static Session session(HttpServletRequest req) {
            if (req.getCookies() != null) {
                for (Cookie c : req.getCookies()) {
                    if ("CVSID".equals(c.getName()) && sessions.containsKey(c.getValue())) return sessions.get(c.getValue());
                }
            }
            return null;
        }

        /** The caller's session, made and handed out as a cookie when it has none. */
        private static Session open(Session session, HttpServletResponse resp) {
            if (session != null) return session;
            Session s = new Session();
            sessions.put(s.id, s);
            Cookie cookie = new Cookie("CVSID", s.id);
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            resp.addCookie(cookie);
            return s;
        }

        /**
         * The logged-in user: 403 without one, 999 when the account is disabled, 998 while the
         * announcement says the platform is under maintenance (maintenance true, inside its
         * notice window; its content is the message).
         */
        private static JsonObject user(Session session, boolean duringMaintenance) {
            if (session == null || session.user == null) throw new Forbidden();
            if (session.user.has("disabled") && session.user.get("disabled").getAsBoolean()) {
                throw new PlatformState.Fail(999, "账号已被禁用");
            }
            JsonObject a = state.announcement;
            long now = PlatformState.now();
            if (!duringMaintenance && a != null && a.has("maintenance") && a.get("maintenance").getAsBoolean()
                    && now > PlatformState.lng(a, "notice_start_time") && now < PlatformState.lng(a, "notice_end_time")) {
                throw new PlatformState.Fail(998, PlatformState.str(a, "content"));
            }
            return session.user;
        }

        static JsonObject envelope(int status, String message, JsonElement data) {
            JsonObject o = new JsonObject();
            o.addProperty("status", status);
            o.addProperty("message", message == null ? "" : message);
            o.add("data", data);
            return o;
        }

        static JsonObject ok(JsonElement data) {
            return envelope(0, "", data);
        }

        static JsonObject ok() {
            return ok(new JsonObject());
        }

        private static String str(JsonObject o, String k) {
            return PlatformState.str(o, k);
        }

        private static int num(JsonObject o, String k, int def) {
            return PlatformState.num(o, k, def);
        }

        /** The id in /v2.8/vehicles, /v2.8/vehicles/<id>, /v2.8/vehicles%2F<id> and /v2.8/vehiclesid. */
        private static String vehicleId(String rest) {
            return rest.startsWith("/") ? rest.substring(1) : rest;
        }

        private Object api(HttpServletRequest req, HttpServletResponse resp, String method, String path,
                           JsonObject body, Session session) {
            String[] p = path.split("/");
            // --- no session needed
            switch (method + " " + path) {
                case "POST /v2.8/authentication":
                case "POST /login":
                    return login(body, session, resp);
                case "GET /v2.8/captcha/image":
                case "GET /captcha":
                    return imageCaptcha(open(session, resp));
                case "POST /v2.8/captcha/image/validation":
                case "POST /checkcaptcha": {
                    Session s = open(session, resp);
                    String code = s.captcha;
                    s.captcha = null;
                    if (code == null || !code.equalsIgnoreCase(String.valueOf(str(body, "captcha")).trim())) {
                        throw new PlatformState.Fail(203, "图形验证码错误");
                    }
                    s.captchaPassed = true;
                    return ok();
                }
                case "POST /v2.8/captcha/sms":
                case "POST /smscaptcha":
                    return sendSms(open(session, resp), str(body, "mobile"), str(body, "type"));
                case "POST /checksmscaptcha":
                case "POST /v2.8/captcha/sms/validation": {
                    Session s = open(session, resp);
                    if (!state.useSms(s.smsMobile, null, str(body, "sms_captcha"))) {
                        throw new PlatformState.Fail(202, "短信验证码错误");
                    }
                    s.smsVerifiedMobile = s.smsMobile;
                    return ok();
                }
                case "POST /register": {
                    Session s = open(session, resp);
                    String mobile = str(body, "mobile");
                    if (mobile == null || !mobile.equals(s.smsVerifiedMobile)) {
                        throw new PlatformState.Fail(202, "短信验证码未验证");
                    }
                    s.user = state.register(mobile, str(body, "password"));
                    s.smsVerifiedMobile = null;
                    return ok(loginData(s.user));
                }
                case "POST /checkuserexists": {
                    String account = str(body, "username") != null ? str(body, "username") : str(body, "mobile");
                    if (state.user(account) == null) throw new PlatformState.Fail(PlatformState.FAILED, "账号不存在");
                    return ok();
                }
                case "GET /apk/release":
                    return release(req, body);
            }

            // --- a logged-in session from here on
            switch (method + " " + path) {
                case "DELETE /v2.8/authentication":
                case "GET /logout":
                    user(session, true);
                    sessions.remove(session.id);
                    return ok();
                case "GET /v2.8/announcement/release": {
                    user(session, true);
                    JsonObject data = state.announcement == null ? new JsonObject() : state.announcement.deepCopy();
                    data.remove("maintenance");
                    return ok(data);
                }
            }
            JsonObject user = user(session, false);
            switch (method + " " + path) {
                case "GET /v2.8/users/current":
                case "GET /userinfo": {
                    JsonObject data = new JsonObject();
                    data.addProperty("username", str(user, "username"));
                    data.addProperty("mobile", str(user, "mobile"));
                    data.addProperty("user_id", str(user, "user_id"));
                    data.addProperty("user_type", num(user, "user_type", 2));
                    // The screens read alias with getAsString, so they get "" for none.
                    if (str(user, "alias") == null) data.addProperty("alias", "");
                    else data.add("alias", user.get("alias"));
                    return ok(data);
                }
                case "POST /userinfo":
                    user.addProperty("alias", str(body, "alias") != null ? str(body, "alias") : str(body, "name"));
                    return ok();
                case "POST /updatepassword": {
                    if (!String.valueOf(str(user, "password")).equals(str(body, "old_password"))) {
                        throw new PlatformState.Fail(PlatformState.FAILED, "原密码错误");
                    }
                    String pw = str(body, "new_password");
                    if (pw == null || pw.isEmpty()) throw new PlatformState.Fail(PlatformState.FAILED, "新密码不能为空");
                    user.addProperty("password", pw);
                    return ok();
                }
                case "GET /carinfo": {
                    String id = str(body, "car_id");
                    return ok(state.vehicleJson(id == null || id.isEmpty()
                            ? state.defaultVehicle(user) : state.vehicle(user, id)));
                }
                case "POST /carinfo":
                    state.modifyVehicle(user, str(body, "car_id"), body);
                    return ok();
                case "POST /track":
                    return ok(state.track(user, str(body, "car_id"), longOf(body, "start_time", 0),
                            longOf(body, "end_time", PlatformState.now())));
                case "POST /v2.8/switch_setting":
                    state.switchSetting(user, body.getAsJsonArray("settings"));
                    return ok();
                case "POST /v2.8/warnings": {
                    JsonElement cars = body.get("car_id");
                    JsonArray ids = new JsonArray();
                    if (cars != null && cars.isJsonArray()) ids = cars.getAsJsonArray();
                    else if (cars != null && !cars.isJsonNull()) ids.add(cars.getAsString());
                    return ok(state.warnings(user, str(body, "search_type"), ids, longOf(body, "begintime", 0),
                            longOf(body, "endtime", 0)));
                }
                case "GET /v2.8/analytics":
                    return ok(state.analytics(user));
                case "POST /v2.8/analytics_filtrate":
                    return ok(state.analyticsFiltrate(user, num(body, "type", 0), str(body, "gid")));
                case "POST /v2.8/grouplist":
                case "POST /grouplist":
                    return ok(state.groupList(user, str(body, "gid")));
                case "POST /v2.8/search/vehicles_with_details":
                case "POST /search":
                    return ok(state.search(user, str(body, "keywords")));
                case "GET /v2.8/terminals/communicate_time":
                    return ok(state.communicateTimes(user, str(body, "tids")));
                case "POST /changemode":
                    state.changeMode(user, str(body, "tid"), num(body, "status", 0));
                    return ok();
                case "POST /v2.8/captcha/sms/validation/fuel_cut":
                    if (!state.useSms(str(user, "mobile"), "smspermission", str(body, "sms_captcha"))) {
                        throw new PlatformState.Fail(202, "短信验证码错误");
                    }
                    session.fuelVerifiedUntil = PlatformState.now() + 3600;
                    return ok();
                case "POST /v2.8/wspush":
                case "POST /wspush": {
                    if (session.pushId == null) {
                        session.pushId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                        session.pushKey = UUID.randomUUID().toString().replace("-", "");
                    }
                    JsonObject wspush = new JsonObject();
                    wspush.addProperty("id", session.pushId);
                    wspush.addProperty("key", session.pushKey);
                    JsonObject data = new JsonObject();
                    data.add("wspush", wspush);
                    return ok(data);
                }
                case "POST /uservins": {
                    long date = longOf(body, "date", 0);
                    long newest = PlatformState.lng(state.vins, "newest_time");
                    JsonObject data = new JsonObject();
                    // Any change since date gives the whole list, which the app stores in place of its own.
                    data.add("vins", newest > date ? state.vins.getAsJsonArray("list").deepCopy() : new JsonArray());
                    data.addProperty("newest_time", Math.max(newest, date));
                    return ok(data);
                }
                case "POST /group":
                    return ok(state.createGroup(user, str(body, "name"), str(body, "pgid")));
                case "POST /addterminal":
                    // The app sends forced 0 for the confirmed retry and 1 for the first try
                    // (VehicleAddApp), so 0 is the forced one.
                    return ok(state.addTerminal(user, body, body.has("forced") && num(body, "forced", 1) == 0));
            }
            // --- paths with ids
            if (method.equals("GET") && path.startsWith("/v2.8/vehicles")) {
                String rest = path.substring("/v2.8/vehicles".length());
                if (rest.endsWith("/track")) {
                    return ok(state.track(user, vehicleId(rest.substring(0, rest.length() - "/track".length())),
                            longOf(body, "start_time", 0), longOf(body, "end_time", PlatformState.now())));
                }
                String id = vehicleId(rest);
                return ok(state.vehicleJson(id.isEmpty() ? state.defaultVehicle(user) : state.vehicle(user, id)));
            }
            if (method.equals("PUT") && path.startsWith("/v2.8/vehicles/")) {
                state.modifyVehicle(user, vehicleId(path.substring("/v2.8/vehicles".length())), body);
                return ok();
            }
            if (method.equals("PUT") && p.length == 5 && path.startsWith("/v2.8/terminals/") && p[4].equals("mode")) {
                state.changeMode(user, p[3], num(body, "status", 0));
                return ok();
            }
            if (method.equals("PUT") && p.length == 6 && path.startsWith("/v2.8/terminals/") && path.endsWith("/setting/fuel")) {
                if (session.fuelVerifiedUntil < PlatformState.now()) {
                    throw new PlatformState.Fail(202, "请先完成短信验证");
                }
                state.fuel(user, p[3], num(body, "fuel_status", -1));
                return ok();
            }
            if (method.equals("GET") && p.length == 4 && path.startsWith("/v2.8/wifi_nearby/")) {
                return ok(state.wifiNearby(user, p[3]));
            }
            return null;
        }

        private static long longOf(JsonObject o, String k, long def) {
            String s = str(o, k);
            return s == null || s.isEmpty() ? def : (long) Double.parseDouble(s);
        }

        /**
         * auth_method 0: the stored password; 1: the last SMS code sent to the user's mobile for
         * "smspasswd". 204 when wrong, 999 for a disabled account.
         */
        private Object login(JsonObject body, Session session, HttpServletResponse resp) {
            JsonObject user = state.user(str(body, "username"));
            String password = str(body, "password");
            boolean right = user != null && (num(body, "auth_method", 0) == 1
                    ? state.useSms(str(user, "mobile"), "smspasswd", password)
                    : password != null && password.equals(str(user, "password")));
            if (!right) throw new PlatformState.Fail(204, "账号或密码错误");
            if (user.has("disabled") && user.get("disabled").getAsBoolean()) {
                throw new PlatformState.Fail(999, "账号已被禁用");
            }
            Session s = open(session, resp);
            s.user = user;
            return ok(loginData(user));
        }

        private static JsonObject loginData(JsonObject user) {
            JsonObject data = new JsonObject();
            data.addProperty("user_id", str(user, "user_id"));
            data.addProperty("username", str(user, "username"));
            data.addProperty("user_type", num(user, "user_type", 2));
            data.add("alias", user.get("alias"));
            data.addProperty("privilege", str(user, "privilege") == null ? "" : str(user, "privilege"));
            data.addProperty("name_show", num(user, "name_show", 1));
            data.addProperty("speed_limit", num(user, "speed_limit", 0));
            return data;
        }

        /**
         * SMS codes. "smspermission" (the fuel cut) goes to the logged-in user's own mobile and
         * needs nothing more. Every other type ("smspasswd" login, "register") needs an image
         * captcha passed in this session since the last such SMS (206 otherwise): one pass, one
         * SMS. Login codes go to registered numbers only, registration codes to new ones only.
         */
        private Object sendSms(Session s, String mobile, String type) {
            if (mobile == null || mobile.isEmpty()) throw new PlatformState.Fail(PlatformState.FAILED, "手机号不能为空");
            if ("smspermission".equals(type)) {
                JsonObject user = user(s, false);
                if (!mobile.equals(str(user, "mobile"))) {
                    throw new PlatformState.Fail(PlatformState.FAILED, "手机号与账号不符");
                }
            } else {
                if (!s.captchaPassed) throw new PlatformState.Fail(206, "请先输入图形验证码");
                if ("register".equals(type) && state.user(mobile) != null) {
                    throw new PlatformState.Fail(PlatformState.FAILED, "该手机号已注册");
                }
                if (!"register".equals(type) && state.user(mobile) == null) {
                    throw new PlatformState.Fail(PlatformState.FAILED, "该手机号未注册");
                }
                s.captchaPassed = false;
            }
            // Printed as the gateway's log, for a person running the app against it by hand.
            System.out.println("[sms] " + mobile + " " + type + " " + state.sendSms(mobile, type));
            // No SMS is delivered anywhere. The code reaches a person only through the log line
            // above, and a test only through lastSmsCode.
            s.smsMobile = mobile;
            return ok();
        }

        /** The update check answers at the root: version, name and href (protocol-relative, as UpdateApp takes it). */
        private static Object release(HttpServletRequest req, JsonObject query) {
            JsonObject o = envelope(0, "", new JsonObject());
            JsonObject r = state.release;
            String type = str(query, "type");
            if (r != null && (type == null || type.equals(str(r, "type")))) {
                String href = str(r, "href");
                if (href.startsWith("/") && !href.startsWith("//")) href = "//" + req.getServerName() + ":" + req.getServerPort() + href;
                for (JsonObject target : new JsonObject[]{o, o.getAsJsonObject("data")}) {
                    target.addProperty("version", num(r, "version", 0));
                    target.addProperty("name", str(r, "name"));
                    target.addProperty("href", href);
                }
            }
            return o;
        }

        /** A new 4-digit code for the session, drawn as seven-segment digits (no fonts needed). */
        private byte[] imageCaptcha(Session s) {
            String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            s.captcha = code;
            s.captchaPassed = false;
            // Unlike a real captcha, the drawn code is also kept in plain text for
            // lastImageCaptcha and printed. A test can therefore pass the check without reading
            // the picture.
            lastImageCaptcha = code;
            System.out.println("[captcha] " + code);
            int[] masks = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F}; // bits a..g
            BufferedImage image = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0xF2F4F7));
            g.fillRect(0, 0, 120, 44);
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(150 + random.nextInt(80), 150 + random.nextInt(80), 150 + random.nextInt(80)));
                g.drawLine(random.nextInt(120), random.nextInt(44), random.nextInt(120), random.nextInt(44));
            }
            g.setStroke(new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int i = 0; i < 4; i++) {
                int x = 10 + i * 27 + random.nextInt(4), y = 7 + random.nextInt(5), w = 16, h = 13;
                g.setColor(new Color(random.nextInt(90), random.nextInt(90), 60 + random.nextInt(120)));
                int m = masks[code.charAt(i) - '0'];
                int[][] seg = {{x, y, x + w, y}, {x + w, y, x + w, y + h}, {x + w, y + h, x + w, y + 2 * h},
                        {x, y + 2 * h, x + w, y + 2 * h}, {x, y + h, x, y + 2 * h}, {x, y, x, y + h},
                        {x, y + h, x + w, y + h}};
                for (int b = 0; b < 7; b++) {
                    if ((m >> b & 1) == 1) g.drawLine(seg[b][0], seg[b][1], seg[b][2], seg[b][3]);
                }
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }

        /** GET /geocoder/v2/?ak=..&location=lat,lng&output=json&pois=N, Baidu's reverse geocoding. */
        private static Object geocoder(String path, JsonObject query) {
            // Unlike Baidu's service, which refuses requests without a valid ak, this stub never
            // looks at ak or output. It always answers JSON built from the seeded state by
            // geocode.
            if (!path.equals("/v2/") && !path.equals("/v2")) return null;
            JsonObject o = new JsonObject();
            String[] ll = String.valueOf(str(query, "location")).split(",");
            double lat, lng;
            try {
                lat = Double.parseDouble(ll[0].trim());
                lng = Double.parseDouble(ll[1].trim());
            } catch (RuntimeException e) {
                o.addProperty("status", 2);
                o.addProperty("message", "Parameter Invalid");
                return o;
            }
            o.addProperty("status", 0);
            o.add("result", state.geocode(lat, lng, num(query, "pois", 0)));
            return o;
        }
    }
}
