package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stands in for the vehicle platform's data: the state of the stand-in server (PlatformServer),
 * held in memory and seeded from stubs/platform/platform-data.json. Objects keep the field names
 * the app's models read (bean.Vehicle, Terminal, Alert, WifiNearby, Group, Motorcade, TrackPoint),
 * so answers are copies of them. Every method is called with the state's lock held; a failure is
 * a Fail that the servlet turns into the envelope's status and message.
 */
public class PlatformState {

    /** An answer with a non-zero status. */
    public static class Fail extends RuntimeException {
        public final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Status for refused input and missing objects that the app tells apart by message only. */
    public static final int FAILED = 1;

    static final String[] TIME_KEYS = {"create_time", "activate_time", "login_time", "locate_time",
            "last_time", "emergency_time", "timestamp", "stop_begin", "notice_start_time",
            "notice_end_time", "newest_time"};
    /** Firmware codes of the wired models (bean.Terminal.isWired). */
    static final Set<String> WIRED = new HashSet<>(Arrays.asList("E", "F", "H", "I", "J", "K", "L", "M"));
    static final int LOW_POWER = 20;
    static final int EMERGENCY_SPAN = 1800;

    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, JsonObject> groups = new LinkedHashMap<>();
    public final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    public final Map<String, JsonObject> terminals = new LinkedHashMap<>();
    /** tid -> rows [timestamp, latitude, longitude, speed, point_type]. */
    public final Map<String, List<long[]>> tracks = new HashMap<>();
    public final List<JsonObject> warnings = new ArrayList<>();
    public final Map<String, JsonArray> wifiNearby = new HashMap<>();
    public final List<JsonObject> places = new ArrayList<>();
    public JsonObject announcement;
    public JsonObject release;
    public JsonObject vins;
    /** mobile -> {code, type}: the last SMS sent to each number. */
    public final Map<String, String[]> sms = new HashMap<>();
    /** The terminals as seeded: the statistics' delta counts from them. */
    final Map<String, JsonObject> seededTerminals = new HashMap<>();
    final Random random = new Random();
    private int nextId = 1;

    public PlatformState(Reader data) {
        JsonObject root = JsonParser.parseReader(data).getAsJsonObject();
        long shift = now() - root.get("base_time").getAsLong();
        shiftTimes(root, shift);
        for (JsonElement e : root.getAsJsonArray("groups")) put(groups, e.getAsJsonObject(), "id");
        for (JsonElement e : root.getAsJsonArray("users")) put(users, e.getAsJsonObject(), "username");
        for (JsonElement e : root.getAsJsonArray("vehicles")) put(vehicles, e.getAsJsonObject(), "id");
        for (JsonElement e : root.getAsJsonArray("terminals")) put(terminals, e.getAsJsonObject(), "tid");
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("tracks").entrySet()) {
            List<long[]> rows = new ArrayList<>();
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                JsonArray a = r.getAsJsonArray();
                rows.add(new long[]{a.get(0).getAsLong() + shift, a.get(1).getAsLong(), a.get(2).getAsLong(),
                        a.get(3).getAsLong(), a.get(4).getAsLong()});
            }
            tracks.put(e.getKey(), rows);
        }
        for (JsonElement e : root.getAsJsonArray("warnings")) warnings.add(e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("wifi_nearby").entrySet()) {
            wifiNearby.put(e.getKey(), e.getValue().getAsJsonArray());
        }
        for (JsonElement e : root.getAsJsonArray("places")) places.add(e.getAsJsonObject());
        announcement = root.getAsJsonObject("announcement");
        release = root.getAsJsonObject("release");
        vins = root.getAsJsonObject("vins");
        for (JsonObject t : terminals.values()) seededTerminals.put(str(t, "tid"), t.deepCopy());
    }

    private static void put(Map<String, JsonObject> map, JsonObject o, String key) {
        map.put(o.get(key).getAsString(), o);
    }

    private static void shiftTimes(JsonElement e, long shift) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) shiftTimes(c, shift);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> c : o.entrySet()) {
                if (Arrays.asList(TIME_KEYS).contains(c.getKey()) && c.getValue().isJsonPrimitive()) {
                    long t = c.getValue().getAsLong();
                    // 0 means "never" and stays.
                    if (t > 0) c.setValue(new com.google.gson.JsonPrimitive(t + shift));
                } else if (!"tracks".equals(c.getKey())) {
                    shiftTimes(c.getValue(), shift);
                }
            }
        }
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key, int def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || "".equals(e.getAsString()) ? def : (int) e.getAsDouble();
    }

    static long lng(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    String newId(String prefix) {
        String id;
        do {
            id = prefix + (9000 + nextId++);
        } while (groups.containsKey(id) || vehicles.containsKey(id) || users.containsKey(id));
        return id;
    }

    // ------------------------------------------------------------------ terminals over time

    /**
     * Brings every logged-in terminal up to now: it communicates every param_interval seconds, and
     * at a communication a terminal waiting for emergency mode (device_mode 1) enters it (2) with
     * a warning, and the WiFi switch takes effect (wifi_status follows wifi).
     */
    public void tick() {
        long now = now();
        for (JsonObject t : terminals.values()) {
            int interval = num(t.getAsJsonObject("mode"), "param_interval", 0);
            if (num(t, "login", 0) <= 0 || interval <= 0) continue;
            long last = lng(t, "last_time");
            if (last + interval <= now) {
                communicate(t, last + (now - last) / interval * interval);
            }
        }
    }

    /** One communication of the terminal at time at (tests may call it to skip the wait). */
    public void communicate(JsonObject t, long at) {
        t.addProperty("last_time", at);
        if (num(t, "device_mode", 0) == 1) {
            t.addProperty("device_mode", 2);
            t.addProperty("emergency_time", at + EMERGENCY_SPAN);
            t.addProperty("emergency_reason", 1);
            addWarning(t, 4, "进入紧急模式", at);
        }
        if (isZJ300(t)) t.addProperty("wifi_status", num(t, "wifi", 0));
        pushTerminal(t);
    }

    /** S7 to the push clients, when the terminal is bound to a vehicle. */
    void pushTerminal(JsonObject t) {
        JsonObject v = vehicleOf(str(t, "tid"));
        if (v != null) PushEndpoint.terminal(v, t);
    }

    /**
     * A position the terminal reports at time at (raw WGS-84 units; the BD-09 pair keeps the
     * offset it had): stored, added to its track (1 moving, 2 stopped) and pushed (S13).
     */
    public void locate(JsonObject t, long latitude, long longitude, int speed, long at) {
        JsonObject p = t.getAsJsonObject("position");
        if (p == null) t.add("position", p = new JsonObject());
        p.addProperty("clatitude", latitude + lng(p, "clatitude") - lng(p, "latitude"));
        p.addProperty("clongitude", longitude + lng(p, "clongitude") - lng(p, "longitude"));
        p.addProperty("latitude", latitude);
        p.addProperty("longitude", longitude);
        p.addProperty("speed", speed);
        p.addProperty("locate_time", at);
        p.addProperty("address", "");
        tracks.computeIfAbsent(str(t, "tid"), k -> new ArrayList<>())
                .add(new long[]{at, latitude, longitude, speed, speed > 0 ? 1 : 2});
        JsonObject v = vehicleOf(str(t, "tid"));
        if (v != null) PushEndpoint.position(v, t);
    }

    static boolean isZJ300(JsonObject t) {
        return "ZJ300".equals(str(t, "type"));
    }

    void addWarning(JsonObject t, int type, String content, long at) {
        JsonObject v = vehicleOf(str(t, "tid"));
        if (v == null) return;
        JsonObject p = t.getAsJsonObject("position");
        JsonObject w = new JsonObject();
        w.addProperty("eid", "e" + (9000 + nextId++));
        w.addProperty("car_id", str(v, "id"));
        w.addProperty("tid", str(t, "tid"));
        w.addProperty("timestamp", at);
        w.addProperty("w_type", type);
        w.addProperty("w_content", content);
        for (String k : new String[]{"latitude", "longitude", "clatitude", "clongitude"}) {
            w.addProperty(k, lng(p, k));
        }
        w.addProperty("address", "");
        warnings.add(w);
        PushEndpoint.alert(v, alertJson(w, v));
    }

    /** The vehicle a terminal is bound to, or null. */
    public JsonObject vehicleOf(String tid) {
        for (JsonObject v : vehicles.values()) {
            for (JsonElement e : v.getAsJsonArray("tids")) {
                if (e.getAsString().equals(tid)) return v;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ users and their scope

    /** A user by account or by mobile. */
    public JsonObject user(String account) {
        if (account == null) return null;
        JsonObject u = users.get(account);
        if (u != null) return u;
        for (JsonObject o : users.values()) {
            if (account.equals(str(o, "mobile"))) return o;
        }
        return null;
    }

    /** Whether group gid lies in the user's tree (the user's group or below it). */
    boolean inScope(JsonObject user, String gid) {
        return under(gid, str(user, "gid"));
    }

    /** The group asked for, the user's own group for "" or null. */
    JsonObject group(JsonObject user, String gid) {
        if (gid == null || gid.isEmpty()) gid = str(user, "gid");
        if (!inScope(user, gid)) throw new Fail(FAILED, "车队不存在");
        return groups.get(gid);
    }

    List<JsonObject> scopeVehicles(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : vehicles.values()) {
            if (inScope(user, str(v, "group_id"))) list.add(v);
        }
        return list;
    }

    JsonObject vehicle(JsonObject user, String id) {
        JsonObject v = id == null ? null : vehicles.get(id);
        if (v == null || !inScope(user, str(v, "group_id"))) throw new Fail(FAILED, "车辆不存在");
        return v;
    }

    JsonObject terminal(JsonObject user, String tid) {
        JsonObject t = tid == null ? null : terminals.get(tid);
        JsonObject v = t == null ? null : vehicleOf(tid);
        if (v == null || !inScope(user, str(v, "group_id"))) throw new Fail(FAILED, "终端不存在");
        return t;
    }

    List<JsonObject> terminalsOf(JsonObject v) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : v.getAsJsonArray("tids")) list.add(terminals.get(e.getAsString()));
        return list;
    }

    // ------------------------------------------------------------------ answers

    /** A vehicle as bean.Vehicle reads it: its terminals in full and the newest position. */
    public JsonObject vehicleJson(JsonObject v) {
        JsonObject o = v.deepCopy();
        o.remove("tids");
        JsonArray ts = new JsonArray();
        JsonObject position = null;
        int emergency = 0, emergentable = 0;
        for (JsonObject t : terminalsOf(v)) {
            ts.add(t.deepCopy());
            JsonObject p = t.getAsJsonObject("position");
            if (p != null && (position == null || lng(p, "locate_time") > lng(position, "locate_time"))) {
                position = p;
            }
            if (num(t, "device_mode", 0) == 2) emergency = 1;
            if (num(t, "emergentable", 0) == 1) emergentable = 1;
        }
        o.add("terminals", ts);
        o.add("position", position == null ? new JsonObject() : position.deepCopy());
        o.addProperty("emergency_status", emergency);
        o.addProperty("emergentable", emergentable);
        return o;
    }

    /** A group as bean.Motorcade reads it (cname too, for bean.Group). */
    JsonObject groupJson(JsonObject g, List<JsonObject> cars) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(g, "id"));
        o.addProperty("name", str(g, "name"));
        o.addProperty("cname", str(g, "name"));
        o.addProperty("create_time", lng(g, "create_time"));
        int children = 0;
        for (JsonObject c : groups.values()) {
            if (str(g, "id").equals(str(c, "pid"))) children++;
        }
        int count = 0;
        for (JsonObject v : cars) {
            if (under(str(v, "group_id"), str(g, "id"))) count++;
        }
        o.addProperty("group_quantity", children);
        o.addProperty("car_quantity", count);
        return o;
    }

    /** Whether group gid is root or lies below it. */
    boolean under(String gid, String root) {
        for (JsonObject g = groups.get(gid); g != null; g = groups.get(str(g, "pid"))) {
            if (str(g, "id").equals(root)) return true;
        }
        return false;
    }

    /**
     * One level of the tree: its child groups that hold any of cars, and the cars directly in it.
     */
    JsonObject level(JsonObject g, List<JsonObject> cars) {
        JsonObject data = new JsonObject();
        JsonArray gs = new JsonArray();
        for (JsonObject c : groups.values()) {
            if (str(g, "id").equals(str(c, "pid"))) {
                JsonObject cj = groupJson(c, cars);
                if (cj.get("car_quantity").getAsInt() > 0) gs.add(cj);
            }
        }
        JsonArray cs = new JsonArray();
        for (JsonObject v : cars) {
            if (str(g, "id").equals(str(v, "group_id"))) cs.add(vehicleJson(v));
        }
        data.add("groups", gs);
        data.add("cars", cs);
        return data;
    }

    /** grouplist: the user's own group as corp, then the level asked for with all its groups. */
    public JsonObject groupList(JsonObject user, String gid) {
        JsonObject g = group(user, gid);
        List<JsonObject> cars = scopeVehicles(user);
        JsonObject data = new JsonObject();
        data.add("corp", groupJson(groups.get(str(user, "gid")), cars));
        JsonArray gs = new JsonArray();
        for (JsonObject c : groups.values()) {
            if (str(g, "id").equals(str(c, "pid"))) gs.add(groupJson(c, cars));
        }
        data.add("groups", gs);
        data.add("cars", level(g, cars).get("cars"));
        return data;
    }

    /**
     * The statistics category of a terminal: offline, abnormal_mode (emergency or waiting for it),
     * connect_off (a wired model unplugged), low_power, else normal.
     */
    static String category(JsonObject t) {
        if (num(t, "login", 0) <= 0) return "offline";
        if (num(t, "device_mode", 0) != 0) return "abnormal_mode";
        if (WIRED.contains(str(t, "firmware_version")) && num(t, "charge_status", 0) == 0) return "connect_off";
        if (!WIRED.contains(str(t, "firmware_version")) && num(t, "pbat", 100) <= LOW_POWER) return "low_power";
        return "normal";
    }

    /** analytics: terminals per category now, and the change since the platform started. */
    public JsonObject analytics(JsonObject user) {
        String[] names = {"offline", "connect_off", "low_power", "abnormal_mode", "normal"};
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (String n : names) counts.put(n, new int[2]);
        for (JsonObject v : scopeVehicles(user)) {
            for (JsonElement e : v.getAsJsonArray("tids")) {
                counts.get(category(terminals.get(e.getAsString())))[0]++;
                JsonObject seeded = seededTerminals.get(e.getAsString());
                if (seeded != null) counts.get(category(seeded))[1]++;
            }
        }
        JsonObject data = new JsonObject();
        for (Map.Entry<String, int[]> c : counts.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("current", c.getValue()[0]);
            o.addProperty("delta", c.getValue()[0] - c.getValue()[1]);
            data.add(c.getKey(), o);
        }
        return data;
    }

    /** analytics_filtrate: the level gid, with only the vehicles of type (1..4, 0 the rest). */
    public JsonObject analyticsFiltrate(JsonObject user, int type, String gid) {
        JsonObject g = group(user, gid);
        String wanted = type == 1 ? "offline" : type == 2 ? "low_power" : type == 3 ? "connect_off"
                : type == 4 ? "abnormal_mode" : "normal";
        List<JsonObject> cars = new ArrayList<>();
        for (JsonObject v : scopeVehicles(user)) {
            for (JsonObject t : terminalsOf(v)) {
                if (category(t).equals(wanted)) {
                    cars.add(v);
                    break;
                }
            }
        }
        return level(g, cars);
    }

    /** search: groups by name, vehicles by name, plate, VIN or terminal serial. */
    public JsonObject search(JsonObject user, String keywords) {
        String k = keywords == null ? "" : keywords.trim().toLowerCase(Locale.ROOT);
        JsonObject data = new JsonObject();
        data.addProperty("keywords", keywords == null ? "" : keywords);
        JsonArray gs = new JsonArray();
        JsonArray cs = new JsonArray();
        if (!k.isEmpty()) {
            List<JsonObject> cars = scopeVehicles(user);
            for (JsonObject g : groups.values()) {
                if (inScope(user, str(g, "id")) && contains(str(g, "name"), k)) gs.add(groupJson(g, cars));
            }
            for (JsonObject v : cars) {
                boolean hit = contains(str(v, "name"), k) || contains(str(v, "cnum"), k) || contains(str(v, "vin"), k);
                for (JsonObject t : terminalsOf(v)) hit |= contains(str(t, "sn"), k);
                if (hit) cs.add(vehicleJson(v));
            }
        }
        data.add("groups", gs);
        data.add("cars", cs);
        return data;
    }

    private static boolean contains(String s, String k) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(k);
    }

    /** The track points of the vehicle's terminals from start to end (seconds, both included). */
    public JsonObject track(JsonObject user, String carId, long start, long end) {
        JsonObject v = vehicle(user, carId);
        JsonArray points = new JsonArray();
        for (JsonObject t : terminalsOf(v)) {
            List<long[]> rows = tracks.get(str(t, "tid"));
            if (rows == null) continue;
            for (long[] r : rows) {
                if (r[0] < start || r[0] > end) continue;
                JsonObject p = new JsonObject();
                p.addProperty("tid", str(t, "tid"));
                p.addProperty("timestamp", r[0]);
                p.addProperty("point_type", r[4]);
                p.addProperty("latitude", r[1]);
                p.addProperty("longitude", r[2]);
                p.addProperty("address", "");
                p.addProperty("speed", r[3]);
                p.addProperty("dev_type", str(t, "type"));
                points.add(p);
            }
        }
        JsonObject data = new JsonObject();
        data.add("track", points);
        return data;
    }

    /** warnings: search_type as AlertApp sends it, mapped to the w_type codes of bean.Alert. */
    public JsonArray warnings(JsonObject user, String searchType, JsonArray carIds, long begin, long end) {
        Map<String, Integer> types = new HashMap<>();
        String[] names = {"off_line", "low_power", "pull_out", "in_emergency_mode", "wait_4_emergency",
                "low_voltage", "long_stop", "over_speed", "light_sensed"};
        int[] codes = {1, 2, 3, 4, 5, 8, 9, 10, 11};
        for (int i = 0; i < names.length; i++) types.put(names[i], codes[i]);
        Integer type = types.get(searchType);
        Set<String> cars = new HashSet<>();
        if (carIds != null) {
            for (JsonElement e : carIds) cars.add(e.getAsString());
        }
        JsonArray list = new JsonArray();
        for (JsonObject w : warnings) {
            JsonObject v = vehicles.get(str(w, "car_id"));
            if (v == null || !inScope(user, str(v, "group_id"))) continue;
            if (!cars.isEmpty() && !cars.contains(str(v, "id"))) continue;
            if (type != null && num(w, "w_type", 0) != type) continue;
            long t = lng(w, "timestamp");
            if (t < begin || (end > 0 && t > end)) continue;
            list.add(alertJson(w, v));
        }
        return list;
    }

    /** A warning of vehicle v as bean.Alert reads it. */
    JsonObject alertJson(JsonObject w, JsonObject v) {
        JsonObject o = w.deepCopy();
        o.remove("tid");
        // The name bean.Vehicle.getName shows: name, else plate, else VIN.
        String name = str(v, "name");
        if (name == null) name = str(v, "cnum") != null && !str(v, "cnum").isEmpty() ? str(v, "cnum") : str(v, "vin");
        o.addProperty("name", name);
        JsonObject t0 = terminals.get(str(w, "tid"));
        o.addProperty("dev_type", t0 == null ? "" : str(t0, "type"));
        return o;
    }

    /** communicate_time: the last and the next communication of each terminal asked for. */
    public JsonArray communicateTimes(JsonObject user, String tids) {
        JsonArray list = new JsonArray();
        if (tids == null) return list;
        for (String tid : tids.split(",")) {
            JsonObject t;
            try {
                t = terminal(user, tid.trim());
            } catch (Fail f) {
                continue;
            }
            long last = lng(t, "last_time");
            int interval = num(t.getAsJsonObject("mode"), "param_interval", 0);
            JsonObject o = new JsonObject();
            o.addProperty("tid", str(t, "tid"));
            o.addProperty("last_time", last);
            // In emergency mode the next time is the end of its span, as the app counts it down.
            o.addProperty("next_time", num(t, "device_mode", 0) == 2 ? lng(t, "emergency_time") : last + interval);
            list.add(o);
        }
        return list;
    }

    /** The nearby WiFi readings of a terminal: there are some only while its WiFi scan is on. */
    public JsonArray wifiNearby(JsonObject user, String tid) {
        JsonObject t = terminal(user, tid);
        JsonArray list = wifiNearby.get(tid);
        return num(t, "wifi_status", 0) == 1 && list != null ? list.deepCopy() : new JsonArray();
    }

    // ------------------------------------------------------------------ commands

    /** Emergency mode: 1 asks for it (it starts at the next communication), 0 leaves it. */
    public void changeMode(JsonObject user, String tid, int status) {
        JsonObject t = terminal(user, tid);
        if (status == 1) {
            if (num(t, "login", 0) <= 0) throw new Fail(FAILED, "终端不在线");
            if (num(t, "emergentable", 0) != 1) throw new Fail(FAILED, "终端不支持紧急模式");
            if (num(t, "device_mode", 0) == 0) {
                t.addProperty("device_mode", 1);
                t.addProperty("emergency_time", lng(t, "last_time")
                        + num(t.getAsJsonObject("mode"), "param_interval", 0));
                addWarning(t, 5, "待进入紧急模式", now());
            }
        } else {
            t.addProperty("device_mode", 0);
            t.addProperty("emergency_time", 0);
            t.addProperty("emergency_reason", 0);
            t.addProperty("fuelStatus", 0);
        }
        pushTerminal(t);
    }

    /** switch_setting: {"settings":[{"tid":..,"mode":{"gps"|"wifi"|"light":0/1}}]}. */
    public void switchSetting(JsonObject user, JsonArray settings) {
        if (settings == null) throw new Fail(FAILED, "参数错误");
        for (JsonElement e : settings) {
            JsonObject s = e.getAsJsonObject();
            JsonObject t = terminal(user, str(s, "tid"));
            JsonObject mode = s.getAsJsonObject("mode");
            if (mode == null) continue;
            if (mode.has("gps")) {
                t.getAsJsonObject("mode").addProperty("gps_status", String.valueOf(num(mode, "gps", 0)));
            }
            if (mode.has("wifi")) {
                if (!isZJ300(t)) throw new Fail(FAILED, "终端不支持WiFi");
                t.addProperty("wifi", num(mode, "wifi", 0));
            }
            if (mode.has("light")) {
                t.addProperty("light", num(mode, "light", 0));
            }
            pushTerminal(t);
        }
    }

    /** Fuel: 0 supply after stall, 1 cut after stall, 2 forced cut; stored as the app's 1..3. */
    public void fuel(JsonObject user, String tid, int status) {
        JsonObject t = terminal(user, tid);
        if (!"Z".equals(str(t, "firmware_version"))) throw new Fail(FAILED, "终端不支持断油");
        if (status < 0 || status > 2) throw new Fail(FAILED, "参数错误");
        t.addProperty("fuelStatus", status + 1);
        pushTerminal(t);
    }

    /** Only the keys given change. */
    public void modifyVehicle(JsonObject user, String carId, JsonObject body) {
        JsonObject v = vehicle(user, carId);
        if (body.has("icon")) {
            int icon = num(body, "icon", 0);
            if (icon < 1 || icon > 4) throw new Fail(FAILED, "图标不存在");
            v.addProperty("icon", icon);
        }
        for (String k : new String[]{"remark", "vin", "cnum"}) {
            if (body.has(k) && !body.get(k).isJsonNull()) v.addProperty(k, str(body, k));
        }
        PushEndpoint.vehicle(v, 2);
    }

    public JsonObject createGroup(JsonObject user, String name, String pgid) {
        JsonObject parent = group(user, pgid);
        if (name == null || name.trim().isEmpty()) throw new Fail(FAILED, "车队名称不能为空");
        JsonObject g = new JsonObject();
        g.addProperty("id", newId("g"));
        g.addProperty("name", name.trim());
        g.addProperty("pid", str(parent, "id"));
        g.addProperty("create_time", now());
        groups.put(str(g, "id"), g);
        JsonObject data = new JsonObject();
        data.addProperty("id", str(g, "id"));
        return data;
    }

    /**
     * addterminal: binds the terminal with this activation code to a new vehicle in group_id.
     * A terminal bound to another vehicle is moved only when forced (that vehicle goes when it
     * has no terminal left); otherwise 1510.
     */
    public JsonObject addTerminal(JsonObject user, JsonObject body, boolean forced) {
        JsonObject g = group(user, str(body, "group_id"));
        String code = str(body, "activate_code");
        JsonObject t = null;
        for (JsonObject o : terminals.values()) {
            if (code != null && code.equals(str(o, "activate_code"))) t = o;
        }
        if (t == null) throw new Fail(FAILED, "激活码无效");
        String tid = str(t, "tid");
        JsonObject old = vehicleOf(tid);
        if (old != null) {
            if (!forced) {
                throw new Fail(1510, "该终端已绑定车辆" + (str(old, "cnum") == null ? "" : str(old, "cnum"))
                        + "，是否解绑后添加到新车辆？");
            }
            JsonArray rest = new JsonArray();
            for (JsonElement e : old.getAsJsonArray("tids")) {
                if (!e.getAsString().equals(tid)) rest.add(e);
            }
            old.add("tids", rest);
            if (rest.size() == 0) {
                vehicles.remove(str(old, "id"));
                PushEndpoint.vehicle(old, 3);
            } else {
                PushEndpoint.terminals(old);
            }
        }
        int icon = num(body, "icon", 1);
        JsonObject v = new JsonObject();
        v.addProperty("id", newId("c"));
        v.addProperty("vin", str(body, "vin") == null ? "" : str(body, "vin"));
        v.addProperty("cnum", str(body, "cnum") == null ? "" : str(body, "cnum"));
        v.addProperty("group_id", str(g, "id"));
        v.addProperty("icon", icon < 1 || icon > 4 ? 1 : icon);
        v.addProperty("remark", "");
        v.addProperty("create_time", now());
        JsonArray tids = new JsonArray();
        tids.add(tid);
        v.add("tids", tids);
        vehicles.put(str(v, "id"), v);
        if (lng(t, "activate_time") == 0) t.addProperty("activate_time", now());
        PushEndpoint.terminals(v);
        JsonObject data = new JsonObject();
        data.addProperty("id", str(v, "id"));
        return data;
    }

    /** A new account of type 2 with a group of its own, empty. */
    public JsonObject register(String mobile, String password) {
        if (user(mobile) != null) throw new Fail(FAILED, "账号已存在");
        if (password == null || password.isEmpty()) throw new Fail(FAILED, "密码不能为空");
        JsonObject g = new JsonObject();
        g.addProperty("id", newId("g"));
        g.addProperty("name", mobile);
        g.addProperty("pid", "");
        g.addProperty("create_time", now());
        groups.put(str(g, "id"), g);
        JsonObject u = new JsonObject();
        u.addProperty("username", mobile);
        u.addProperty("password", password);
        u.addProperty("mobile", mobile);
        u.addProperty("user_type", 2);
        u.addProperty("user_id", newId("u"));
        u.add("alias", JsonNull.INSTANCE);
        u.addProperty("gid", str(g, "id"));
        u.addProperty("privilege", "2,3,4,5,6,7,8,9");
        u.addProperty("name_show", 1);
        u.addProperty("speed_limit", 120);
        users.put(mobile, u);
        return u;
    }

    /** The default vehicle: the user's default_car when it is in scope, else the oldest. */
    public JsonObject defaultVehicle(JsonObject user) {
        List<JsonObject> cars = scopeVehicles(user);
        if (cars.isEmpty()) throw new Fail(1508, "该账号下没有车辆");
        for (JsonObject v : cars) {
            if (str(v, "id").equals(str(user, "default_car"))) return v;
        }
        JsonObject first = cars.get(0);
        for (JsonObject v : cars) {
            if (lng(v, "create_time") < lng(first, "create_time")) first = v;
        }
        return first;
    }

    // ------------------------------------------------------------------ SMS

    /** Sends (records) a new 4-digit code to mobile, the way a phone would receive it. */
    public String sendSms(String mobile, String type) {
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        sms.put(mobile, new String[]{code, type});
        return code;
    }

    /** Whether code is the last one sent to mobile for type (null: any); a right code is used up. */
    public boolean useSms(String mobile, String type, String code) {
        String[] s = mobile == null ? null : sms.get(mobile);
        if (s == null || code == null || !s[0].equals(code.trim()) || (type != null && !s[1].equals(type))) return false;
        sms.remove(mobile);
        return true;
    }

    // ------------------------------------------------------------------ geocoder

    /**
     * Baidu geocoder v2 reverse geocoding from the place list: the nearest place, its address,
     * and a semantic description "<place><direction><distance>米"; with pois 1 the places within
     * 1 km too.
     */
    public JsonObject geocode(double lat, double lng, int pois) {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonObject p : places) {
            double d = distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        JsonObject result = new JsonObject();
        JsonObject location = new JsonObject();
        location.addProperty("lng", lng);
        location.addProperty("lat", lat);
        result.add("location", location);
        JsonObject component = new JsonObject();
        component.addProperty("country", "中国");
        component.addProperty("country_code", 0);
        String direction = "";
        if (nearest == null) {
            result.addProperty("formatted_address", "");
            result.addProperty("sematic_description", "");
        } else {
            for (String k : new String[]{"province", "city", "district", "town", "street"}) {
                component.addProperty(k, str(nearest, k));
            }
            component.addProperty("street_number", "");
            direction = direction(nearest.get("lat").getAsDouble(), nearest.get("lng").getAsDouble(), lat, lng);
            long metres = Math.round(best);
            result.addProperty("formatted_address", str(nearest, "address"));
            result.addProperty("sematic_description", str(nearest, "name")
                    + (metres < 20 ? "附近" : direction + metres + "米"));
        }
        component.addProperty("direction", direction);
        component.addProperty("distance", nearest == null ? "" : String.valueOf(Math.round(best)));
        result.add("addressComponent", component);
        result.addProperty("business", nearest == null ? "" : str(nearest, "name"));
        JsonArray list = new JsonArray();
        if (pois == 1) {
            for (JsonObject p : places) {
                double d = distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
                if (d > 1000) continue;
                JsonObject o = new JsonObject();
                o.addProperty("name", str(p, "name"));
                o.addProperty("addr", str(p, "address"));
                o.addProperty("distance", String.valueOf(Math.round(d)));
                o.addProperty("direction", direction(p.get("lat").getAsDouble(), p.get("lng").getAsDouble(), lat, lng));
                JsonObject point = new JsonObject();
                point.addProperty("x", p.get("lng").getAsDouble());
                point.addProperty("y", p.get("lat").getAsDouble());
                o.add("point", point);
                list.add(o);
            }
        }
        result.add("pois", list);
        result.add("roads", new JsonArray());
        result.add("poiRegions", new JsonArray());
        result.addProperty("cityCode", nearest == null ? 0 : 340);
        return result;
    }

    /** Metres on a sphere of the earth's mean radius. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.toRadians(lat1), b = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((b - a) / 2), 2)
                + Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(h));
    }

    /** The direction from the place to the point, in eight parts. */
    static String direction(double fromLat, double fromLng, double lat, double lng) {
        double dy = lat - fromLat;
        double dx = (lng - fromLng) * Math.cos(Math.toRadians(fromLat));
        double angle = (Math.toDegrees(Math.atan2(dx, dy)) + 360 + 22.5) % 360;
        return new String[]{"北", "东北", "东", "东南", "南", "西南", "西", "西北"}[(int) (angle / 45)];
    }
}
