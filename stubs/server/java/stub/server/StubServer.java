// Stand-in for the app's HTTP API server (ride-service.example:8888/v1/), its long-connection hub (driver-hub.example:8889) and Mob's SMS service, for tests and local runs.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final int HTTP_PORT = 8888;
    public static final int HUB_PORT = 8889;

    private static StubServer instance;

    private static final Map<Integer, String> MESSAGES = Map.of(
            100, "参数错误",
            101, "账号不存在",
            102, "密码错误",
            103, "验证码错误",
            104, "登录已过期，请重新登录",
            105, "该手机号已注册",
            201, "订单不存在",
            202, "订单已被接走",
            203, "无权操作该订单",
            204, "订单状态不允许该操作");

    /** Every JSON name of the app's Order, in the order they are written. */
    private static final String[] ORDER_NAMES = {"id", "start", "start_address", "start_lat", "start_lng",
            "pass", "pass_address", "pass_lat", "pass_lng", "target", "target_address", "target_lat",
            "target_lng", "future_distance", "future_price", "requester_id", "requester_lat",
            "requester_lng", "client_mobile", "ride_time", "city_code", "cab_type", "price",
            "expire_time", "state", "accepter_id", "create_time"};
    private static final Set<String> ORDER_TEXTS = Set.of("id", "start", "start_address", "pass",
            "pass_address", "target", "target_address", "client_mobile");

    /** A failed request: answered with result_code 0 and this err_num. */
    private static final class ApiError extends RuntimeException {
        final int num;

        ApiError(int num) {
            super(num + " " + MESSAGES.get(num));
            this.num = num;
        }
    }

    private static final class Account {
        long id;
        String account;
        String password;
        int coin;
        boolean onDuty;
        JsonObject user;
        JsonObject driverInfo; // null for a passenger

        String mobile() {
            return user.get("mobile").getAsString();
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer http;
    private ExecutorService httpThreads;
    private Hub hub;

    // state, reloaded by startFresh
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> payments = new HashMap<>();
    private final List<JsonObject> announcements = new ArrayList<>();
    private JsonObject about;
    private JsonObject userProtocol;
    private final Map<Long, JsonObject> locations = new TreeMap<>(); // uid -> {uid, lat, lng, cab_type}
    private final Map<String, String> lastCodes = new HashMap<>();   // phone -> last code sent
    private final Map<String, String> liveCodes = new HashMap<>();   // phone -> code not yet used
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<String> acks = new ArrayList<>();
    private final List<String> requestUris = new ArrayList<>();       // as each request line gave them
    private int registrations;
    int connections;                                                  // counted by the hub as it accepts
    private int nextOrderNo;

    private StubServer() {
    }

    public static synchronized StubServer startFresh() {
        if (instance == null) {
            instance = new StubServer();
        }
        try {
            instance.listen();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance.reset();
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        startFresh();
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        System.out.println("Stub server: HTTPS https://" + host + ":" + HTTP_PORT + "/v1/ (SMS at /sms/send), hub "
                + host + ":" + HUB_PORT);
        Thread.currentThread().join();
    }

    private synchronized void listen() throws IOException {
        if (http != null) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        hub = new Hub(this, loopback, HUB_PORT);
        http = HttpsServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http.createContext("/", this::handle);
        httpThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpThreads);
        http.start();
    }

    /**
     * TLS with stub-tls.p12, a self-signed certificate for ride-service.example (password
     * stubpass); the tests' JVM trusts the same file (javax.net.ssl.trustStore in pom.xml).
     */
    private static SSLContext tls() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-tls.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "stubpass".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "stubpass".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            httpThreads.shutdown();
            hub.close();
            http = null;
            hub = null;
        }
    }

    private synchronized void reset() {
        hub.dropAll();
        accounts.clear();
        tokens.clear();
        orders.clear();
        payments.clear();
        announcements.clear();
        locations.clear();
        lastCodes.clear();
        liveCodes.clear();
        reports.clear();
        acks.clear();
        requestUris.clear();
        registrations = 0;
        connections = 0;
        nextOrderNo = 1001;

        JsonObject seed;
        InputStream in = StubServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json is not on the class path");
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.user = o.getAsJsonObject("user");
            a.id = a.user.get("id").getAsLong();
            a.account = o.get("account").getAsString();
            a.password = o.get("password").getAsString();
            a.coin = o.get("coin").getAsInt();
            a.onDuty = o.has("on_duty") && o.get("on_duty").getAsBoolean();
            a.driverInfo = o.get("driver_info").isJsonObject() ? o.getAsJsonObject("driver_info") : null;
            accounts.put(a.id, a);
        }
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            JsonObject o = fullOrder(e.getAsJsonObject());
            orders.put(o.get("id").getAsString(), o);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("payments").entrySet()) {
            payments.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("announcements")) {
            announcements.add(e.getAsJsonObject());
        }
        about = seed.getAsJsonObject("about");
        userProtocol = seed.getAsJsonObject("user_protocol");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                requestUris.add(ex.getRequestURI().toString());
            }
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> p = params(ex);
            if (path.equals("/sms/send")) {
                String phone = p.get("phone");
                if (phone == null || phone.isEmpty()) {
                    reply(ex, 400, "{\"status\":\"phone missing\"}");
                } else {
                    sendSms(phone);
                    reply(ex, 200, "{\"status\":\"sent\"}");
                }
                return;
            }
            if (!path.startsWith("/v1/")) {
                reply(ex, 404, "{\"status\":\"not found\"}");
                return;
            }
            JsonObject answer = new JsonObject();
            try {
                JsonElement payload = api(path.substring(4), p);
                if (payload == null) {
                    reply(ex, 404, "{\"status\":\"not found\"}");
                    return;
                }
                answer.addProperty("result_code", 1);
                answer.addProperty("err_num", 0);
                answer.add("err_msg", JsonNull.INSTANCE);
                answer.add("others", payload);
            } catch (ApiError e) {
                answer.addProperty("result_code", 0);
                answer.addProperty("err_num", e.num);
                answer.addProperty("err_msg", MESSAGES.get(e.num));
                answer.add("others", JsonNull.INSTANCE);
            }
            reply(ex, 200, gson.toJson(answer));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "{\"status\":\"server error\"}");
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The query string's pairs, and for a POST also the form body's. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), m);
        }
        return m;
    }

    private static void parseForm(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** The payload for one /v1/ path (JsonNull for a null payload), or null for an unknown path. */
    private synchronized JsonElement api(String path, Map<String, String> p) {
        switch (path) {
            case "user/login": return login(p);
            case "user/vlogin": return vlogin(p);
            case "user/register": return register(p);
            case "user/reset_pw": return resetPassword(p);
            case "user/logout":
                tokens.remove(tokenOf(p));
                return JsonNull.INSTANCE;
            case "user/profile": return profile(p);
            case "user/coin": return new JsonPrimitive(caller(p).coin);

            case "announce/ann": return announcement(intParam(p, "type", null));
            case "announce/about": return text(about);
            case "announce/up": return text(userProtocol);

            case "app/report_exception": return reportException(p);

            case "driver/on_working": {
                Account me = caller(p);
                me.onDuty = p.containsKey("is_working");
                return new JsonPrimitive(me.onDuty);
            }
            case "driver/is_working": return new JsonPrimitive(caller(p).onDuty);
            case "driver/rating": return rating(p);
            case "driver/nearby": return nearby(p);
            case "driver/loc": {
                JsonArray arr = new JsonArray();
                JsonObject loc = locations.get(longParam(p, "uid"));
                if (loc != null) {
                    arr.add(locOut(loc));
                }
                return arr;
            }
            case "driver/clear_loc":
                locations.remove(caller(p).id);
                return JsonNull.INSTANCE;
            case "driver/get_pay": return getPay(p);

            case "order/request": return createOrder(caller(p), need(p, "json_data")).deepCopy();
            case "order/accept": return accept(p);
            case "order/picked_up": return advance(p, 2, 3);
            case "order/finished": return advance(p, 3, 4);
            case "order/cancel": {
                Account me = caller(p);
                JsonObject o = orderOf(need(p, "oid"));
                if (o.get("requester_id").getAsLong() != me.id) {
                    throw new ApiError(203);
                }
                return cancel(o).deepCopy();
            }
            case "order/d_force_cancel": return giveBack(p);
            case "order/get": return ordersPage(p);
            case "order/unfinished": return unfinished(p);
            case "order/acceptable": return acceptable(p);
            case "order/payment": return payment(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- parameters

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new ApiError(100);
        }
        return v;
    }

    private static double doubleParam(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(need(p, key));
        } catch (NumberFormatException e) {
            throw new ApiError(100);
        }
    }

    private static long longParam(Map<String, String> p, String key) {
        try {
            return Long.parseLong(need(p, key).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(100);
        }
    }

    /** The int value, or def when the key is absent (def null: required). */
    private static int intParam(Map<String, String> p, String key, Integer def) {
        if (def != null && (p.get(key) == null || p.get(key).isEmpty())) {
            return def;
        }
        return (int) longParam(p, key);
    }

    private String tokenOf(Map<String, String> p) {
        String token = p.get("token");
        if (token == null || !tokens.containsKey(token)) {
            throw new ApiError(104);
        }
        return token;
    }

    private Account caller(Map<String, String> p) {
        return accounts.get(tokens.get(tokenOf(p)));
    }

    private JsonObject orderOf(String oid) {
        JsonObject o = orders.get(oid);
        if (o == null) {
            throw new ApiError(201);
        }
        return o;
    }

    // ---------------------------------------------------------------- users

    private JsonObject signIn(Account a) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) {
            token.append(String.format("%02x", x));
        }
        tokens.put(token.toString(), a.id);
        JsonObject o = new JsonObject();
        o.addProperty("token", token.toString());
        o.add("user", a.user.deepCopy());
        o.add("driver_info", a.driverInfo == null ? JsonNull.INSTANCE : a.driverInfo.deepCopy());
        return o;
    }

    private Account byMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (a.mobile().equals(mobile)) {
                return a;
            }
        }
        return null;
    }

    /** Spends the phone's code when it matches; otherwise 103. */
    private void useCode(String mobile, String vcode) {
        if (!vcode.equals(liveCodes.get(mobile))) {
            throw new ApiError(103);
        }
        liveCodes.remove(mobile);
    }

    private JsonElement login(Map<String, String> p) {
        String id = p.containsKey("account") ? need(p, "account") : need(p, "mobile");
        String password = need(p, "password");
        for (Account a : accounts.values()) {
            if (a.account.equals(id) || a.mobile().equals(id)) {
                if (!a.password.equals(password)) {
                    throw new ApiError(102);
                }
                return signIn(a);
            }
        }
        throw new ApiError(101);
    }

    private JsonElement vlogin(Map<String, String> p) {
        String mobile = need(p, "mobile");
        String vcode = need(p, "vcode");
        Account a = byMobile(mobile);
        if (a == null) {
            throw new ApiError(101);
        }
        useCode(mobile, vcode);
        return signIn(a);
    }

    private JsonElement register(Map<String, String> p) {
        String mobile = need(p, "mobile");
        String vcode = need(p, "vcode");
        String password = need(p, "password");
        if (byMobile(mobile) != null) {
            throw new ApiError(105);
        }
        useCode(mobile, vcode);
        Account a = new Account();
        a.id = accounts.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        a.account = mobile;
        a.password = password;
        a.user = new JsonObject();
        a.user.addProperty("id", a.id);
        a.user.addProperty("avatar", "");
        a.user.addProperty("birthday", 0);
        a.user.addProperty("nick_name", mobile);
        a.user.addProperty("mobile", mobile);
        a.user.addProperty("email", "");
        a.user.addProperty("intro", "");
        accounts.put(a.id, a);
        return signIn(a);
    }

    private JsonElement resetPassword(Map<String, String> p) {
        String mobile = need(p, "mobile");
        String vcode = need(p, "vcode");
        String password = need(p, "password");
        Account a = byMobile(mobile);
        if (a == null) {
            throw new ApiError(101);
        }
        useCode(mobile, vcode);
        a.password = password;
        return JsonNull.INSTANCE;
    }

    private JsonElement profile(Map<String, String> p) {
        if (p.containsKey("uids")) {
            JsonArray arr = new JsonArray();
            for (String s : p.get("uids").split(",")) {
                if (s.trim().isEmpty()) {
                    continue;
                }
                Account a;
                try {
                    a = accounts.get(Long.parseLong(s.trim()));
                } catch (NumberFormatException e) {
                    throw new ApiError(100);
                }
                if (a != null) {
                    arr.add(a.user.deepCopy());
                }
            }
            return arr;
        }
        Account a = accounts.get(longParam(p, "uid"));
        if (a == null) {
            throw new ApiError(101);
        }
        return a.user.deepCopy();
    }

    // ---------------------------------------------------------------- announcements, reports

    private JsonElement announcement(int type) {
        JsonObject newest = null;
        for (JsonObject a : announcements) {
            if (a.get("type").getAsInt() == type
                    && (newest == null || a.get("id").getAsLong() > newest.get("id").getAsLong())) {
                newest = a;
            }
        }
        return newest == null ? JsonNull.INSTANCE : text(newest);
    }

    private static JsonObject text(JsonObject from) {
        JsonObject o = new JsonObject();
        o.add("id", from.get("id"));
        o.add("text", from.get("text"));
        return o;
    }

    private JsonElement reportException(Map<String, String> p) {
        String json = need(p, "json");
        List<JsonObject> got = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                if (!o.get("md5").isJsonPrimitive()) {
                    throw new IllegalArgumentException("md5");
                }
                got.add(o);
            }
        } catch (RuntimeException e) {
            throw new ApiError(100);
        }
        reports.addAll(got);
        return JsonNull.INSTANCE;
    }

    // ---------------------------------------------------------------- drivers

    private JsonElement rating(Map<String, String> p) {
        Account a = accounts.get(longParam(p, "uid"));
        if (a == null || a.driverInfo == null) {
            throw new ApiError(101);
        }
        return a.driverInfo.get("rating");
    }

    private static JsonObject locOut(JsonObject loc) {
        JsonObject o = new JsonObject();
        o.add("uid", loc.get("uid"));
        o.add("lat", loc.get("lat"));
        o.add("lng", loc.get("lng"));
        return o;
    }

    private JsonElement nearby(Map<String, String> p) {
        double lat = doubleParam(p, "lat");
        double lng = doubleParam(p, "lng");
        int radius = intParam(p, "radius", 5000);
        Integer cabType = p.containsKey("cab_type") && !p.get("cab_type").isEmpty() ? intParam(p, "cab_type", null) : null;
        JsonArray arr = new JsonArray();
        for (JsonObject loc : locations.values()) {
            if ((cabType == null || loc.get("cab_type").getAsInt() == cabType)
                    && metres(lat, lng, loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble()) <= radius) {
                arr.add(locOut(loc));
            }
        }
        return arr;
    }

    private JsonElement getPay(Map<String, String> p) {
        Account me = caller(p);
        String oid = need(p, "oid");
        if (orderOf(oid).get("accepter_id").getAsLong() != me.id) {
            throw new ApiError(203);
        }
        JsonObject pay = payments.get(oid);
        if (pay == null) {
            return JsonNull.INSTANCE;
        }
        if (pay.get("is_finished").getAsInt() == 0) {
            pay.addProperty("is_finished", 1);
            me.coin += pay.get("coin").getAsInt();
        }
        return pay.deepCopy();
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- orders

    /** An order with every JSON name of Order; a missing or out-of-range pass point becomes 0, 0. */
    private static JsonObject fullOrder(JsonObject in) {
        JsonObject o = new JsonObject();
        for (String name : ORDER_NAMES) {
            JsonElement v = in.get(name);
            if (v == null || v.isJsonNull()) {
                v = ORDER_TEXTS.contains(name) ? JsonNull.INSTANCE : new JsonPrimitive(name.equals("ride_time") ? -1 : 0);
            }
            o.add(name, v.deepCopy());
        }
        // The app's Order marks "no pass point" with Double.MAX_VALUE.
        if (Math.abs(o.get("pass_lat").getAsDouble()) > 90 || Math.abs(o.get("pass_lng").getAsDouble()) > 180) {
            o.addProperty("pass_lat", 0);
            o.addProperty("pass_lng", 0);
        }
        return o;
    }

    private JsonObject createOrder(Account requester, String json) {
        JsonObject o;
        try {
            o = fullOrder(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException e) {
            throw new ApiError(100);
        }
        String id;
        do {
            id = "o" + nextOrderNo++;
        } while (orders.containsKey(id));
        o.addProperty("id", id);
        o.addProperty("requester_id", requester.id);
        if (o.get("client_mobile").isJsonNull()) {
            o.addProperty("client_mobile", requester.mobile());
        }
        o.addProperty("state", 0);
        o.addProperty("accepter_id", 0);
        o.addProperty("create_time", System.currentTimeMillis() / 1000);
        orders.put(id, o);
        pushToWaitingDrivers(5, o);
        return o;
    }

    private JsonElement accept(Map<String, String> p) {
        Account me = caller(p);
        JsonObject o = orderOf(need(p, "oid"));
        if (o.get("state").getAsInt() != 0) {
            throw new ApiError(202);
        }
        o.addProperty("state", 2);
        o.addProperty("accepter_id", me.id);
        return o.deepCopy();
    }

    /** The accepting driver moves the order from one state to the next. */
    private JsonElement advance(Map<String, String> p, int from, int to) {
        Account me = caller(p);
        JsonObject o = orderOf(need(p, "oid"));
        if (o.get("accepter_id").getAsLong() != me.id) {
            throw new ApiError(203);
        }
        if (o.get("state").getAsInt() != from) {
            throw new ApiError(204);
        }
        o.addProperty("state", to);
        return o.deepCopy();
    }

    /** The passenger cancels (waiting, accepted or picked up); the accepting driver is told. */
    private JsonObject cancel(JsonObject o) {
        int state = o.get("state").getAsInt();
        if (state == 1 || state == 4) {
            throw new ApiError(204);
        }
        o.addProperty("state", 1);
        long accepter = o.get("accepter_id").getAsLong();
        if (accepter != 0) {
            push(8, o, List.of(accepter));
        }
        return o;
    }

    private JsonElement giveBack(Map<String, String> p) {
        Account me = caller(p);
        JsonObject o = orderOf(need(p, "oid"));
        if (o.get("accepter_id").getAsLong() != me.id) {
            throw new ApiError(203);
        }
        int state = o.get("state").getAsInt();
        if (state != 2 && state != 3) {
            throw new ApiError(204);
        }
        o.addProperty("state", 0);
        o.addProperty("accepter_id", 0);
        return o.deepCopy();
    }

    /** Copies of the matching orders, newest first. */
    private JsonArray newestFirst(Predicate<JsonObject> filter, int index, int count) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : orders.values()) {
            if (filter.test(o)) {
                list.add(o);
            }
        }
        list.sort(Comparator.comparingLong((JsonObject o) -> o.get("create_time").getAsLong()).reversed());
        JsonArray arr = new JsonArray();
        for (int i = index; i < list.size() && i < (long) index + count; i++) {
            arr.add(list.get(i).deepCopy());
        }
        return arr;
    }

    private JsonElement ordersPage(Map<String, String> p) {
        long me = caller(p).id;
        int index = intParam(p, "index", 0);
        int count = intParam(p, "count", 10);
        if (index < 0 || count < 0) {
            throw new ApiError(100);
        }
        String side = p.containsKey("is_driver") ? "accepter_id" : "requester_id";
        return newestFirst(o -> o.get(side).getAsLong() == me, index, count);
    }

    private JsonElement unfinished(Map<String, String> p) {
        long me = caller(p).id;
        boolean driver = p.containsKey("is_driver");
        return newestFirst(o -> {
            int state = o.get("state").getAsInt();
            if (driver) {
                return o.get("accepter_id").getAsLong() == me && (state == 2 || state == 3);
            }
            return o.get("requester_id").getAsLong() == me && (state == 0 || state == 2 || state == 3);
        }, 0, Integer.MAX_VALUE);
    }

    private JsonElement acceptable(Map<String, String> p) {
        double lat = doubleParam(p, "lat");
        double lng = doubleParam(p, "lng");
        int distance = intParam(p, "distance", 5000);
        return newestFirst(o -> o.get("state").getAsInt() == 0
                && metres(lat, lng, o.get("start_lat").getAsDouble(), o.get("start_lng").getAsDouble()) <= distance,
                0, Integer.MAX_VALUE);
    }

    private JsonElement payment(Map<String, String> p) {
        Account me = caller(p);
        String oid = need(p, "oid");
        JsonObject o = orderOf(oid);
        String side = p.containsKey("is_driver") ? "accepter_id" : "requester_id";
        if (o.get(side).getAsLong() != me.id) {
            throw new ApiError(203);
        }
        JsonObject pay = payments.get(oid);
        return pay == null ? JsonNull.INSTANCE : pay.deepCopy();
    }

    // ---------------------------------------------------------------- pushes and the hub

    private void push(int type, JsonObject order, List<Long> uids) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        msg.add("data", order.deepCopy());
        String line = gson.toJson(msg);
        for (long uid : uids) {
            hub.sendToUser(uid, line);
        }
    }

    /** Pushes to the on-duty, connected drivers whose cab type is the order's. */
    private void pushToWaitingDrivers(int type, JsonObject order) {
        List<Long> uids = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.onDuty && a.driverInfo != null && hub.connected(a.id)
                    && a.driverInfo.get("type").getAsInt() == order.get("cab_type").getAsInt()) {
                uids.add(a.id);
            }
        }
        push(type, order, uids);
    }

    /** One line from a hub client (called on that client's thread). */
    synchronized void onHubLine(Hub.Client c, String line) {
        line = line.trim();
        if (line.isEmpty() || hub == null || !hub.isOpen(c)) {
            return;
        }
        Long uid = tokens.get(line);
        if (uid != null) {
            c.uid = uid;
            registrations++;
            hub.send(c, line);
            return;
        }
        JsonObject msg = null;
        try {
            JsonElement e = JsonParser.parseString(line);
            if (e.isJsonObject()) {
                msg = e.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // not JSON
        }
        if (msg == null) {
            hub.send(c, "{\"type\":7}");
            return;
        }
        try {
            int type = msg.get("type").getAsInt();
            if (type == 4) {
                Long owner = tokens.get(msg.get("token").getAsString());
                if (owner == null) {
                    hub.send(c, "{\"type\":7}");
                    return;
                }
                JsonObject loc = new JsonObject();
                loc.addProperty("uid", owner);
                loc.addProperty("lat", msg.get("lat").getAsDouble());
                loc.addProperty("lng", msg.get("lng").getAsDouble());
                loc.addProperty("cab_type", msg.get("cab_type").getAsInt());
                locations.put(owner, loc);
                hub.send(c, "{\"type\":2}");
            } else if (type == 2) {
                acks.add(msg.get("id").getAsString());
            }
        } catch (RuntimeException e) {
            // a field missing or of the wrong kind: the line is ignored
        }
        // type 1 (heartbeat) and anything else: no answer
    }

    /**
     * Unlike a real SMS service, no message leaves the process. The four-digit code (1000 to 9999)
     * is only printed and stored, in lastCodes for tests to read and in liveCodes until useCode
     * spends it.
     */
    private void sendSms(String phone) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        synchronized (this) {
            lastCodes.put(phone, code);
            liveCodes.put(phone, code);
        }
        System.out.println("SMS to " + phone + ": " + code);
    }

    // ---------------------------------------------------------------- the passenger's side

    /** Same as order/request by that passenger; returns the new order's id. */
    public synchronized String passengerRequest(long passengerUid, String orderJson) {
        Account a = accounts.get(passengerUid);
        if (a == null) {
            throw new ApiError(101);
        }
        return createOrder(a, orderJson).get("id").getAsString();
    }

    /** Sets the price and pushes type 8 to the accepting driver, or to the drivers a waiting order was offered to. */
    public synchronized void passengerChangePrice(String oid, float price) {
        JsonObject o = orderOf(oid);
        o.addProperty("price", price);
        long accepter = o.get("accepter_id").getAsLong();
        if (accepter != 0) {
            push(8, o, List.of(accepter));
        } else if (o.get("state").getAsInt() == 0) {
            pushToWaitingDrivers(8, o);
        }
    }

    public synchronized void passengerCancel(String oid) {
        cancel(orderOf(oid));
    }

    /** Records an unfinished payment and pushes type 10 to the accepting driver. */
    public synchronized void passengerPay(String oid, int method, int coin) {
        JsonObject o = orderOf(oid);
        JsonObject pay = new JsonObject();
        pay.addProperty("method", method);
        pay.addProperty("coin", coin);
        pay.addProperty("is_finished", 0);
        payments.put(oid, pay);
        long accepter = o.get("accepter_id").getAsLong();
        if (accepter != 0) {
            push(10, o, List.of(accepter));
        }
    }

    // ---------------------------------------------------------------- read-only views for tests

    public synchronized String lastSmsCode(String phone) {
        return lastCodes.get(phone);
    }

    public synchronized JsonObject order(String oid) {
        JsonObject o = orders.get(oid);
        return o == null ? null : o.deepCopy();
    }

    public synchronized boolean tokenLive(String token) {
        return tokens.containsKey(token);
    }

    public synchronized boolean onDuty(long uid) {
        Account a = accounts.get(uid);
        return a != null && a.onDuty;
    }

    /** {uid, lat, lng, cab_type} as the hub last got it, or null. */
    public synchronized JsonObject location(long uid) {
        JsonObject loc = locations.get(uid);
        return loc == null ? null : loc.deepCopy();
    }

    public synchronized int coin(long uid) {
        Account a = accounts.get(uid);
        return a == null ? 0 : a.coin;
    }

    /** The md5 values of the crash reports received. */
    public synchronized List<String> exceptionReports() {
        List<String> md5s = new ArrayList<>();
        for (JsonObject r : reports) {
            md5s.add(r.get("md5").getAsString());
        }
        return md5s;
    }

    /** The ids of the pushes the hub's clients acknowledged (type 2 lines). */
    public synchronized List<String> hubAcks() {
        return new ArrayList<>(acks);
    }

    /** Every request's URI, query string included, as the server (and any log on the way) saw it. */
    public synchronized List<String> requestUris() {
        return new ArrayList<>(requestUris);
    }

    public synchronized int hubRegistrations() {
        return registrations;
    }

    public synchronized int hubConnections() {
        return connections;
    }

    public synchronized boolean hubConnected(long uid) {
        return hub.connected(uid);
    }

    public synchronized void dropHubConnections() {
        hub.dropAll();
    }
}
