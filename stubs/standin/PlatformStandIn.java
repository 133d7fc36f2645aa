/*
 * One HttpServer context routes every request through handle, which reads the whole body, gets an
 * object from reply and writes it as UTF-8 JSON with status 200, or 404 when no route matched. A
 * RuntimeException while replying becomes an error object. Only /authenticate and /phone/scan are
 * served without a token; other routes map the Authorization header to an appId, count the call,
 * then serve. Registrations keep the first user per loginid, while /manageUserBatch checks every
 * entry before storing any and then overwrites. All state lives in the instance, so a new one on
 * the same port starts empty.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A plain stand-in for the collaborative-signing platform (HTTP), for the tests and the example:
 * a sign-in and user service that keeps what it is told and answers from it. It issues a token per
 * authentication and knows only the tokens it issued (others are answered with code 20018, or
 * errCode 0x00020018 in the hex scheme); registers each loginid once; holds the scan results the
 * phone posted under a key (the phone's part: postScanResult, or POST /phone/scan?key=K with the
 * JSON the phone would send); and counts the calls of each appId for flowMonitor. Run:
 * java standin.PlatformStandIn [port] [address] (default 8080 on 127.0.0.1).
 */
public class PlatformStandIn implements Closeable {
    private static final int OK = 20000, NOT_SCANNED = 20001, MISSING = 20002, EXISTS = 20003, TOKEN_EXPIRED = 20018;
    private static final String HEX_OK = "0x01000000", HEX_TOKEN_EXPIRED = "0x00020018";

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONObject> scans = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<String, AtomicInteger>();

    public PlatformStandIn(String address, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        PlatformStandIn standIn = new PlatformStandIn(args.length > 1 ? args[1] : "127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("platform stand-in on port " + standIn.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The phone's part: what it posts after scanning the QR code with this key. */
    public void postScanResult(String key, Map<String, Object> data) {
        scans.put(key, new JSONObject(data));
    }

    /** A registered user, by loginid, as it was posted. */
    public JSONObject user(String loginid) {
        return users.get(loginid);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        Object reply;
        try {
            reply = reply(exchange, path, body);
        } catch (RuntimeException e) {
            reply = error("请求无效", e.getMessage());
        }
        byte[] out = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object reply(HttpExchange exchange, String path, String body) {
        Object reply;
        if ("/authenticate".equals(path)) {
            reply = authenticate(JSON.parseObject(body));
        } else if ("/phone/scan".equals(path)) {
            scans.put(query(exchange), JSON.parseObject(body));
            reply = answer(OK, "已扫码", null);
        } else {
            String appId = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            boolean hexScheme = "/manageUserBatch".equals(path) || "/queryUserInfo".equals(path);
            if (appId == null) {
                reply = hexScheme ? hexAnswer(HEX_TOKEN_EXPIRED, "token无效或已过期") : answer(TOKEN_EXPIRED, "token无效或已过期", null);
            } else {
                count(appId);
                reply = serve(path, appId, exchange, body);
            }
        }
        return reply;
    }

    private Object serve(String path, String appId, HttpExchange exchange, String body) {
        switch (path) {
            case "/getValue": {
                JSONObject scan = scans.get(query(exchange));
                return scan == null ? answer(NOT_SCANNED, "未扫码", null) : answer(OK, "成功", scan);
            }
            case "/registerTaxpayer":
            case "/registerTaxman":
            case "/registerMaintain":
            case "/registerNatural":
            case "/pushUserInfo": {
                JSONObject user = JSON.parseObject(body);
                String loginid = loginid(path, user);
                if (loginid == null) {
                    return answer(MISSING, "缺少参数", null);
                }
                if (users.putIfAbsent(loginid, user) != null) {
                    return answer(EXISTS, "用户已存在", loginid);
                }
                return answer(OK, "注册成功", null);
            }
            case "/manageUserBatch": {
                JSONArray list = JSON.parseArray(body);
                for (int i = 0; i < list.size(); i++) {
                    JSONObject user = list.getJSONObject(i);
                    if (user.getString("password") == null || loginidOfType(user) == null) {
                        return error("参数错误", "第" + (i + 1) + "条用户信息不完整");
                    }
                }
                for (int i = 0; i < list.size(); i++) {
                    users.put(loginidOfType(list.getJSONObject(i)), list.getJSONObject(i));
                }
                JSONObject reply = hexAnswer(HEX_OK, "成功");
                reply.put("result", list.size());
                return reply;
            }
            case "/queryUserInfo": {
                String taxpayerCode = JSON.parseObject(body).getString("taxpayerCode");
                JSONArray found = new JSONArray();
                for (JSONObject user : users.values()) {
                    if (taxpayerCode != null && taxpayerCode.equals(user.getString("taxpayerCode")) && appId.equals(user.getString("appId"))) {
                        found.add(user);
                    }
                }
                JSONObject reply = hexAnswer(HEX_OK, "成功");
                reply.put("userInfos", found);
                return reply;
            }
            case "/flowMonitor": {
                JSONObject request = JSON.parseObject(body);
                JSONObject data = new JSONObject();
                data.put("appId", appId);
                data.put("createTime", request.getString("createTime"));
                data.put("calls", calls.get(appId).get());
                return answer(OK, "成功", data);
            }
            default:
                return null;
        }
    }

    private JSONObject authenticate(JSONObject request) {
        String appId = request == null ? null : request.getString("appId");
        if (appId == null || appId.isEmpty()) {
            return answer(MISSING, "缺少appId", null);
        }
        count(appId);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, appId);
        JSONObject data = new JSONObject();
        data.put("token", token);
        return answer(OK, "认证成功", data);
    }

    /** The loginid of a registration, as the library builds it for that route. */
    private static String loginid(String path, JSONObject user) {
        switch (path) {
            case "/registerTaxpayer":
                return join("_", user, "appId", "mobilePhoneNumber", "taxpayerCode");
            case "/registerTaxman":
                return join("_", user, "appId", "taxCode");
            case "/registerMaintain":
                return join("_", user, "appId", "mobilePhoneNumber");
            case "/registerNatural":
                return join("_", user, "appId", "mobilePhoneNumber", "identifyCard");
            default:
                return join("-", user, "appId", "mobilePhoneNumber");
        }
    }

    private static String loginidOfType(JSONObject user) {
        String[] routes = {null, "/registerTaxpayer", "/registerTaxman", "/registerMaintain", "/registerNatural"};
        String type = user.getString("userType");
        return type != null && type.matches("[1-4]") ? loginid(routes[Integer.parseInt(type)], user) : null;
    }

    private static String join(String separator, JSONObject user, String... fields) {
        StringBuilder out = new StringBuilder();
        for (String field : fields) {
            String value = user.getString(field);
            if (value == null || value.isEmpty()) {
                return null;
            }
            out.append(out.length() == 0 ? "" : separator).append(value);
        }
        return out.toString();
    }

    private void count(String appId) {
        calls.computeIfAbsent(appId, id -> new AtomicInteger()).incrementAndGet();
    }

    private static JSONObject answer(int code, String message, Object data) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("message", message);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    private static JSONObject hexAnswer(String errCode, String msg) {
        JSONObject reply = new JSONObject();
        reply.put("errCode", errCode);
        reply.put("msg", msg);
        return reply;
    }

    private static JSONObject error(String msg, String data) {
        JSONObject reply = new JSONObject();
        reply.put("status", "error");
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    private static String query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return query != null && query.startsWith("key=") ? query.substring(4) : "";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
