/*
 * Stand-in for the app's backend HTTP API (the endpoints of com.velrolia.yangnong.api.HttpApi).
 * It works on the data file shipped next to it (backend-data.json: users, projects per tenant,
 * module option items) and keeps sessions, devices and uploaded files in memory.
 *
 *   java -cp <classes>:<gson.jar> backend.BackendServer <port> [data.json]
 *
 * In a test: BackendServer server = BackendServer.start(port); ... server.stop();
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {

    /** The port the app's shipped settings (res/values/config.xml) point at. */
    public static final int DEFAULT_PORT = 18090;

    public static class User {
        public String id;
        public String loginName;
        public String name;
        public String mobile;
        public String password;
        public String tenantId;
        public int userType;
        public boolean defPasswordFlag;
        public boolean activated;
        /** Base64 picture of the user's face, for face certification. */
        public String face;
    }

    public static class Project {
        public String tenantId;
        public String name;
    }

    public static class OptionItem {
        public String id;
        public String itemValue;
    }

    public static class Data {
        public long tokenRefreshSeconds;
        public long tokenExpireSeconds;
        /** Least similarity (0..1) at which a face certification passes. */
        public double faceThreshold;
        public List<User> users = new ArrayList<>();
        public List<Project> projects = new ArrayList<>();
        public List<OptionItem> moduleOptionItems = new ArrayList<>();
    }

    /** One request as received, for tests to look at. */
    public static class Received {
        public final String method;
        public final String uri;
        public final String authorization;

        Received(String method, String uri, String authorization) {
            this.method = method;
            this.uri = uri;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + uri;
        }
    }

    private static class Session {
        User user;
        long refreshTime;
        long expireTime;
        boolean destroyed;
    }

    private static class StoredFile {
        String name;
        String contentType;
        Path path;
    }

    /** The loaded data file; tests may change it while the server runs. */
    public final Data data;
    /** Every request received, oldest first. */
    public final List<Received> requests = Collections.synchronizedList(new ArrayList<>());

    private final Gson gson = new Gson();
    private final Map<String, Session> sessions = new HashMap<>();
    /** device token -> user id */
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    /** path part -> HTTP status to answer with (0: close the connection without an answer) */
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    /** path part -> error answer given (HTTP 200) in place of the endpoint's */
    private final Map<String, Answer> errors = new LinkedHashMap<>();
    private final Path fileDir;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(Data data) throws IOException {
        this.data = data;
        this.fileDir = Files.createTempDirectory("backend-files");
        this.fileDir.toFile().deleteOnExit();
    }

    public static Data loadData(Reader reader) {
        return new Gson().fromJson(reader, Data.class);
    }

    /** The data file shipped with the stand-in. */
    public static Data loadShippedData() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("backend-data.json")) {
            return loadData(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** Starts a server on the shipped data; port 0 takes a free port (see getPort). */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(loadShippedData());
        backend.listen(port);
        return backend;
    }

    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app uses for this server, by host name. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Requests whose path contains pathPart get the HTTP status given and no body (status 0:
     * the connection is closed without an answer, which the app sees as a network failure).
     */
    public synchronized void fail(String pathPart, int status) {
        failures.put(pathPart, status);
    }

    /** Requests whose path contains pathPart get an error answer with the code and message given. */
    public synchronized void answerError(String pathPart, String code, String msg) {
        errors.put(pathPart, error(code, msg));
    }

    public synchronized void clearFailures() {
        failures.clear();
        errors.clear();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Data data;
        if (args.length > 1) {
            try (Reader reader = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
                data = loadData(reader);
            }
        } else {
            data = loadShippedData();
        }
        BackendServer backend = new BackendServer(data);
        backend.listen(port);
        System.out.println("Backend stand-in on " + backend.getBaseUrl());
    }

    // ---- HTTP ----

    private static class Answer {
        final String code;
        final String msg;
        final Object data;

        Answer(String code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    private static Answer ok(Object data) {
        return new Answer("0", "success", data);
    }

    private static Answer error(String code, String msg) {
        return new Answer(code, msg, null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(new Received(method, exchange.getRequestURI().toString(), authorization));
            byte[] body = readAll(exchange.getRequestBody());

            Integer failure = failureFor(path);
            if (failure != null) {
                if (failure != 0) {
                    exchange.sendResponseHeaders(failure, -1);
                }
                return;
            }
            if (method.equals("GET") && path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            Answer answer;
            synchronized (this) {
                answer = errorFor(path);
                if (answer == null) {
                    answer = route(exchange, method, path, query(query), authorization, body);
                }
            }
            byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(answer.code.equals("404") ? 404 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized Answer errorFor(String path) {
        for (Map.Entry<String, Answer> entry : errors.entrySet()) {
            if (path.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private synchronized Integer failureFor(String path) {
        for (Map.Entry<String, Integer> entry : failures.entrySet()) {
            if (path.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private Answer route(HttpExchange exchange, String method, String path, Map<String, String> query,
                         String authorization, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (method.equals("POST") && contentType != null && contentType.startsWith("multipart/form-data")) {
            return upload(exchange, authorization, contentType, body);
        }
        switch (method + " " + path) {
            case "GET /authorization/public/list/users/tenant":
                return tenantIds(query.get("keyWord"));
            case "POST /open/auth/authorize":
                return authorize(json(body));
            case "GET /open/auth/profile":
                return profile(authorization);
            case "GET /config/public/select/projects-info":
                return projects(query.get("tenantIds"));
            case "GET /config/monitoring/list/module-option-items":
                return ok(data.moduleOptionItems);
            case "POST /authorization/user/devices":
                return registerDevice(authorization, json(body));
            case "POST /open/auth/refresh":
                return refresh(authorization);
            case "POST /open/auth/destroy":
                return destroy(authorization);
            case "POST /authorization/import/user-faces/certification":
                return faceCertification(authorization, json(body));
            default:
                break;
        }
        String devicePrefix = "/authorization/open/user/devices/";
        if (method.equals("DELETE") && path.startsWith(devicePrefix)) {
            return unregisterDevice(authorization, path.substring(devicePrefix.length()));
        }
        return error("404", "接口不存在: " + method + " " + path);
    }

    // ---- endpoints ----

    private Answer tenantIds(String mobile) {
        List<String> ids = new ArrayList<>();
        for (User user : data.users) {
            if (user.mobile != null && user.mobile.equals(mobile) && !ids.contains(user.tenantId)) {
                ids.add(user.tenantId);
            }
        }
        return ok(ids);
    }

    private Answer authorize(JsonObject body) {
        String loginName = string(body, "loginName");
        String password = string(body, "password");
        String tenantId = string(body, "tenantId");
        User found = null;
        for (User user : data.users) {
            boolean nameMatches = loginName != null
                    && (loginName.equals(user.loginName) || loginName.equals(user.mobile));
            if (nameMatches && user.tenantId.equals(tenantId)) {
                found = user;
                break;
            }
        }
        if (found == null) {
            return error("20001", "用户不存在");
        }
        if (!found.password.equals(password)) {
            return error("20002", "用户名或密码错误");
        }
        if (!found.activated) {
            return error("20023", "账号未激活, 请先激活");
        }
        return ok(newToken(found));
    }

    private Map<String, Object> newToken(User user) {
        long now = System.currentTimeMillis();
        Session session = new Session();
        session.user = user;
        session.refreshTime = now + data.tokenRefreshSeconds * 1000;
        session.expireTime = now + data.tokenExpireSeconds * 1000;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("token", token);
        bean.put("refreshTime", session.refreshTime);
        bean.put("expireTime", session.expireTime);
        return bean;
    }

    /** The session of a "Bearer token" header, or the error to answer. */
    private Object session(String authorization) {
        String prefix = "Bearer ";
        Session session = null;
        if (authorization != null && authorization.startsWith(prefix)) {
            session = sessions.get(authorization.substring(prefix.length()));
        }
        if (session == null) {
            return error("20004", "token无效, 请重新登录");
        }
        if (session.destroyed) {
            return error("20006", "token已注销, 请重新登录");
        }
        if (session.expireTime < System.currentTimeMillis()) {
            return error("20005", "token已过期, 请重新登录");
        }
        return session;
    }

    private Answer profile(String authorization) {
        Object session = session(authorization);
        if (session instanceof Answer) {
            return (Answer) session;
        }
        User user = ((Session) session).user;
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("id", user.id);
        profile.put("loginName", user.loginName);
        profile.put("name", user.name);
        profile.put("mobile", user.mobile);
        profile.put("tenantId", user.tenantId);
        profile.put("userType", user.userType);
        profile.put("defPasswordFlag", user.defPasswordFlag);
        return ok(profile);
    }

    private Answer projects(String tenantIds) {
        List<Project> result = new ArrayList<>();
        if (tenantIds != null) {
            for (String id : tenantIds.split(",")) {
                for (Project project : data.projects) {
                    if (project.tenantId.equals(id.trim())) {
                        result.add(project);
                    }
                }
            }
        }
        return ok(result);
    }

    private Answer registerDevice(String authorization, JsonObject body) {
        Object session = session(authorization);
        if (session instanceof Answer) {
            return (Answer) session;
        }
        String deviceToken = string(body, "deviceToken");
        if (deviceToken == null || deviceToken.isEmpty()) {
            return error("40001", "deviceToken不能为空");
        }
        devices.put(deviceToken, ((Session) session).user.id);
        return ok(null);
    }

    private Answer unregisterDevice(String authorization, String deviceToken) {
        Object session = session(authorization);
        if (session instanceof Answer) {
            return (Answer) session;
        }
        if (devices.remove(deviceToken) == null) {
            return error("20010", "设备未注册");
        }
        return ok(null);
    }

    /** Whether a device token is registered now (for tests). */
    public synchronized boolean isDeviceRegistered(String deviceToken) {
        return devices.containsKey(deviceToken);
    }

    private Answer refresh(String authorization) {
        Object session = session(authorization);
        if (session instanceof Answer) {
            return (Answer) session;
        }
        return ok(newToken(((Session) session).user));
    }

    private Answer destroy(String authorization) {
        Object session = session(authorization);
        if (session instanceof Answer) {
            return (Answer) session;
        }
        ((Session) session).destroyed = true;
        return ok(null);
    }

    private Answer faceCertification(String authorization, JsonObject body) {
        Object session = session(authorization);
        if (session instanceof Answer) {
            return (Answer) session;
        }
        User user = ((Session) session).user;
        String userId = string(body, "userId");
        if (userId != null) {
            user = null;
            for (User u : data.users) {
                if (u.id.equals(userId)) {
                    user = u;
                }
            }
            if (user == null) {
                return error("20001", "用户不存在");
            }
        }
        if (user.face == null) {
            return error("20030", "未录入人脸");
        }
        BufferedImage current = image(string(body, "currentImage"));
        if (current == null) {
            return error("40002", "图片无法识别");
        }
        double similarity = similarity(image(user.face), current);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("userId", user.id);
        result.put("similarity", Math.round(similarity * 1000) / 1000.0);
        result.put("passed", similarity >= data.faceThreshold);
        return ok(result);
    }

    private Answer upload(HttpExchange exchange, String authorization, String contentType, byte[] body)
            throws IOException {
        Object session = session(authorization);
        if (session instanceof Answer) {
            return (Answer) session;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        List<Map<String, Object>> beans = new ArrayList<>();
        for (Part part : multipart(contentType, body)) {
            if (part.fileName == null) {
                continue;
            }
            StoredFile file = new StoredFile();
            String id = UUID.randomUUID().toString().replace("-", "");
            file.name = part.fileName;
            file.contentType = part.contentType;
            file.path = fileDir.resolve(id);
            Files.write(file.path, part.content);
            file.path.toFile().deleteOnExit();
            files.put(id, file);
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("id", id);
            bean.put("name", part.fileName);
            bean.put("size", part.content.length);
            bean.put("url", "http://" + host + "/files/" + id);
            beans.add(bean);
        }
        if (beans.isEmpty()) {
            return error("40003", "没有上传文件");
        }
        return ok(beans);
    }

    private void serveFile(HttpExchange exchange, String id) throws IOException {
        StoredFile file;
        synchronized (this) {
            file = files.get(id);
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] content = Files.readAllBytes(file.path);
        if (file.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", file.contentType);
        }
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(content);
        }
    }

    // ---- helpers ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        return object.get(key).getAsString();
    }

    /** Decodes a base64 picture (optionally a data: URL); null when it is no picture. */
    private static BufferedImage image(String base64) {
        if (base64 == null) {
            return null;
        }
        if (base64.startsWith("data:")) {
            base64 = base64.substring(base64.indexOf(',') + 1);
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 1 minus the mean difference of the two pictures' colours on an 8 x 8 grid of cell averages,
     * so the same picture at another size or encoding scores near 1.
     */
    static double similarity(BufferedImage a, BufferedImage b) {
        int[] x = grid(a);
        int[] y = grid(b);
        double diff = 0;
        for (int i = 0; i < x.length; i++) {
            diff += Math.abs(x[i] - y[i]);
        }
        return 1 - diff / (x.length * 255.0);
    }

    private static int[] grid(BufferedImage image) {
        int n = 8;
        int[] cells = new int[n * n * 3];
        int w = image.getWidth();
        int h = image.getHeight();
        for (int gy = 0; gy < n; gy++) {
            for (int gx = 0; gx < n; gx++) {
                long r = 0, g = 0, b = 0, count = 0;
                for (int y = gy * h / n; y < Math.max((gy + 1) * h / n, gy * h / n + 1); y++) {
                    for (int x = gx * w / n; x < Math.max((gx + 1) * w / n, gx * w / n + 1); x++) {
                        int rgb = image.getRGB(Math.min(x, w - 1), Math.min(y, h - 1));
                        r += (rgb >> 16) & 0xff;
                        g += (rgb >> 8) & 0xff;
                        b += rgb & 0xff;
                        count++;
                    }
                }
                int i = (gy * n + gx) * 3;
                cells[i] = (int) (r / count);
                cells[i + 1] = (int) (g / count);
                cells[i + 2] = (int) (b / count);
            }
        }
        return cells;
    }

    private static class Part {
        String fileName;
        String contentType;
        byte[] content;
    }

    /** Splits a multipart/form-data body into its parts. */
    private static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundaryValue = contentType.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] boundary = ("--" + boundaryValue).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    int f = line.indexOf("filename=\"");
                    if (f >= 0) {
                        part.fileName = line.substring(f + 10, line.indexOf('"', f + 10));
                    }
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // CRLF before the next boundary
            part.content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, part.content, 0, part.content.length);
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
