// Stand-in for the management server (a server that commands other machines, not rebuilt here).
// It answers the agent's Avalanche (/wam2/) and Atlas (/mdm/api/v1/) calls over HTTPS, serves the
// server certificate and policy files over plain HTTP, and keeps ANS connections on 7309, all from
// the data file stubs/server-data.json. Its HTTP side is also the telemetry (Application Insights) endpoint. It records every request so that a run can read it back.
// Start: `mvn -B -q exec:java` (README.md) or ManagementServer.start() from a test.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class ManagementServer implements Closeable {
    /** One request as the server saw it; ANS traffic is recorded with method "ANS". */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final byte[] body;
        public final String clientCertificate;

        Request(String method, String path, Map<String, List<String>> headers, byte[] body, String clientCertificate) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.clientCertificate = clientCertificate;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonObject json() {
            return JsonParser.parseString(text()).getAsJsonObject();
        }

        @Override
        public String toString() {
            return method + " " + path + (body.length > 0 && body.length < 400 ? " " + text() : "");
        }
    }

    private static final String RUNNING_KEY = "standin.ManagementServer.running";
    public static final Path DIR = Paths.get(System.getProperty("standin.dir", "stubs"));
    private static final Pattern ANS_TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    public final int httpsPort = Integer.getInteger("standin.https.port", 443);
    public final int httpPort = Integer.getInteger("standin.http.port", 8888);
    public final int ansPort = 7309;
    private final JsonObject mData;
    private final KeyStore mKeys;
    private final SSLContext mSslContext;
    private final HttpsServer mHttps;
    private final HttpServer mHttp;
    private final ServerSocket mAns;
    private final List<Request> mRequests = new CopyOnWriteArrayList<>();
    /** Enrolled devices: uuid to enrollment id. */
    private final Map<String, String> mDevices = new ConcurrentHashMap<>();
    private final Map<String, Socket> mAnsDevices = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mUploads = new ConcurrentHashMap<>();
    private int mAnsSeq = 1000;

    /**
     * Starts the server on its fixed ports. A server that an earlier class loader of this JVM
     * started is closed first, so that each Robolectric sandbox gets one of its own.
     */
    public static synchronized ManagementServer start() throws Exception {
        Object running = System.getProperties().get(RUNNING_KEY);
        if (running instanceof Closeable) {
            ((Closeable) running).close();
        }
        ManagementServer server = new ManagementServer(DIR.resolve("server-data.json"));
        System.getProperties().put(RUNNING_KEY, server);
        return server;
    }

    public static void main(String[] args) throws Exception {
        ManagementServer server = start();
        DnsResponder.start(server.data().getAsJsonObject("dns"));
        System.out.printf("Stand-in management server: https %d, http %d, ANS %d, DNS %d%n",
                server.httpsPort, server.httpPort, server.ansPort, DnsResponder.PORT);
    }

    private ManagementServer(Path dataFile) throws Exception {
        mData = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        mKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("server.p12"))) {
            mKeys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(mKeys, "standin".toCharArray());
        // Any client certificate is taken: the server only records whose it is.
        TrustManager acceptAll = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        mSslContext = SSLContext.getInstance("TLS");
        mSslContext.init(kmf.getKeyManagers(), new TrustManager[]{acceptAll}, null);

        mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(mSslContext) {
            @Override
            public void configure(HttpsParameters params) {
                params.setWantClientAuth(true);
            }
        });
        mHttps.createContext("/", this::handleHttps);
        mHttps.setExecutor(Executors.newCachedThreadPool());
        mHttps.start();

        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        mHttp.createContext("/", this::handleHttp);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();

        mAns = mSslContext.getServerSocketFactory().createServerSocket(ansPort, 50, java.net.InetAddress.getByName("127.0.0.1"));
        ((SSLServerSocket) mAns).setWantClientAuth(false);
        Thread acceptor = new Thread(this::acceptAns, "stand-in ANS");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public JsonObject data() {
        return mData;
    }

    public List<Request> requests(String pathPart) {
        List<Request> found = new ArrayList<>();
        for (Request request : mRequests) {
            if (request.path.contains(pathPart)) {
                found.add(request);
            }
        }
        return found;
    }

    public Map<String, String> devices() {
        return Collections.unmodifiableMap(mDevices);
    }

    public byte[] upload(String name) {
        return mUploads.get(name);
    }

    /** Forgets every request, device and upload, as a newly started server would. */
    public void reset() {
        mRequests.clear();
        mDevices.clear();
        mUploads.clear();
    }

    public byte[] serverCertificate() throws Exception {
        return mKeys.getCertificate("server").getEncoded();
    }

    private JsonObject enrollment(String id) {
        for (JsonElement entry : mData.getAsJsonArray("enrollments")) {
            if (entry.getAsJsonObject().get("id").getAsString().equals(id)) {
                return entry.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject authenticate(String id, String password) {
        JsonObject entry = id == null ? null : enrollment(id);
        return entry != null && entry.get("password").getAsString().equals(password) ? entry : null;
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private Request record(HttpExchange exchange) throws IOException {
        String certificate = null;
        if (exchange instanceof HttpsExchange) {
            try {
                certificate = ((X509Certificate) ((HttpsExchange) exchange).getSSLSession()
                        .getPeerCertificates()[0]).getSubjectX500Principal().getName();
            } catch (Exception noCertificate) {
                certificate = null;
            }
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes(), certificate);
        mRequests.add(request);
        return request;
    }

    private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void json(HttpExchange exchange, int code, Object body) throws IOException {
        String text = body instanceof JsonElement ? body.toString() : new Gson().toJson(body);
        reply(exchange, code, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject object(Object... pairs) {
        JsonObject result = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            result.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        }
        return result;
    }

    private void handleHttps(HttpExchange exchange) throws IOException {
        try {
            Request request = record(exchange);
            String path = request.path;
            if (path.startsWith("/wam2/")) {
                handleAvalanche(exchange, request, path.substring("/wam2/".length()));
            } else if (path.startsWith("/mdm/api/v1/")) {
                handleAtlas(exchange, request, path.substring("/mdm/api/v1/".length()));
            } else if (path.startsWith("/files/")) {
                serveFile(exchange, request);
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleAvalanche(HttpExchange exchange, Request request, String call) throws IOException {
        String[] parts = call.split("/");
        switch (parts[0]) {
            case "authenticateEnrollment": {
                JsonObject body = request.json();
                boolean good = authenticate(body.get("enrollmentId").getAsString(), body.get("password").getAsString()) != null;
                json(exchange, 200, object("mData", good ? "0" : "-8", "mErrorCode", good ? 0 : -8));
                return;
            }
            case "eula": {
                JsonObject entry = enrollment(parts[1]);
                if (entry != null && entry.has("atlas") && entry.get("atlas").getAsBoolean()) {
                    json(exchange, 200, object("mErrorCode", -2));
                } else if (entry != null && entry.has("eula")) {
                    json(exchange, 200, object("mEULA", mData.get("eula").getAsString(), "mErrorCode", 0));
                } else {
                    json(exchange, 200, object("mErrorCode", 2));
                }
                return;
            }
            case "enroll":
                if (parts.length > 1 && parts[1].equals("status")) {
                    json(exchange, 200, object("mData", "OK", "mErrorCode", 0));
                } else {
                    JsonObject body = request.json();
                    JsonObject entry = authenticate(body.get("enrollmentId").getAsString(), body.get("password").getAsString());
                    if (entry == null) {
                        json(exchange, 200, object("error", -8, "description", "Invalid enrollment id or password"));
                        return;
                    }
                    String uuid = body.get("uuid").getAsString();
                    mDevices.put(uuid, entry.get("id").getAsString());
                    boolean fcm = "FCM".equals(entry.get("notification").getAsString());
                    JsonObject response = object("error", 0, "description", "Enrolled", "uuid", uuid,
                            "notificationMethod", fcm ? 2 : 0, "emmAuthToken", b64("emm-token-" + uuid));
                    if (fcm) {
                        response.addProperty("fcmGoogleServicesConfig", b64(mData.get("firebase").toString()));
                    }
                    json(exchange, 200, response);
                }
                return;
            case "setinfo":
                json(exchange, 200, object("mResultCode", mDevices.containsKey(parts[1]) ? 1 : 3, "mAndroidIdAcquisition", 0));
                return;
            case "policies": {
                JsonObject response = new JsonObject();
                response.add("actions", mData.get("actions"));
                // An enrollment id may have policies of its own.
                JsonObject entry = enrollment(mDevices.get(parts[1]));
                response.add("policyList", entry != null && entry.has("policies") ? entry.get("policies") : mData.get("policies"));
                response.add("afeRuntimePermission", mData.get("afeRuntimePermission"));
                json(exchange, 200, response);
                return;
            }
            case "resource":
                json(exchange, 200, object("mData", b64(mData.get("firebase").toString()), "mErrorCode", 0));
                return;
            case "reportUnenrollment":
                mDevices.remove(parts[1]);
                json(exchange, 200, object("mData", "OK", "mErrorCode", 0));
                return;
            case "devicelog": {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String[] login = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
                        : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                if (login.length != 2 || authenticate(login[0], login[1]) == null) {
                    reply(exchange, 401, "text/plain", new byte[0]);
                    return;
                }
                mUploads.put(parts[parts.length - 1], request.body);
                json(exchange, 200, object("mData", "OK", "mErrorCode", 0));
                return;
            }
            default:
                reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void handleAtlas(HttpExchange exchange, Request request, String call) throws IOException {
        if (call.equals("enroll/eula")) {
            reply(exchange, 200, "text/html", mData.get("eula").getAsString().getBytes(StandardCharsets.UTF_8));
        } else if (call.equals("enroll/AndroidEnroll")) {
            JsonObject body = request.json();
            JsonObject entry = authenticate(body.get("enrollmentId").getAsString(), body.get("password").getAsString());
            if (entry == null) {
                json(exchange, 401, object("errorCode", 131, "message", "Invalid enrollment id or password"));
                return;
            }
            mDevices.put(body.get("uuid").getAsString(), entry.get("id").getAsString());
            byte[] identity = Files.readAllBytes(DIR.resolve("identity.p12"));
            json(exchange, 200, object("identityCertificateData", Base64.getEncoder().encodeToString(identity),
                    "identityCertificatePassword", "identity",
                    "notificationService", entry.get("notification").getAsString().toLowerCase(),
                    "emmAuthToken", b64("emm-token-" + body.get("uuid").getAsString()), "googleProjectId", ""));
        } else if (call.startsWith("properties/AndroidProperties/")) {
            json(exchange, mDevices.containsKey(call.substring(call.lastIndexOf('/') + 1)) ? 200 : 404, "Success");
        } else if (call.startsWith("policies/AndroidPolicies/")) {
            if (request.method.equals("PUT")) {
                json(exchange, 200, "Success");
            } else {
                json(exchange, 200, mData.get("atlasPolicies"));
            }
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        try {
            Request request = record(exchange);
            if (request.path.equals("/v2/track")) {
                // Application Insights' ingestion endpoint: the telemetry is only recorded.
                json(exchange, 200, object("itemsReceived", 1, "itemsAccepted", 1, "errors", new JsonArray()));
                return;
            }
            if (request.path.equals("/mdm/wam/server.crt") || request.path.equals("/mdm/api/v1/server.crt")) {
                reply(exchange, 200, "application/x-x509-ca-cert", serverCertificate());
                return;
            }
            serveFile(exchange, request);
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A policy file, for the bearer of the file store's access token only. */
    private void serveFile(HttpExchange exchange, Request request) throws IOException {
        JsonElement file = mData.getAsJsonObject("files").get(request.path);
        String expected = "Bearer " + mData.get("webfsToken").getAsString();
        if (file == null) {
            reply(exchange, 404, "text/plain", new byte[0]);
        } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "text/plain", new byte[0]);
        } else {
            reply(exchange, 200, "application/octet-stream", file.getAsString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void acceptAns() {
        while (!mAns.isClosed()) {
            try {
                Socket socket = mAns.accept();
                Thread reader = new Thread(() -> serveAns(socket), "stand-in ANS device");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static Map<String, String> parseNote(String body) {
        Map<String, String> note = new ConcurrentHashMap<>();
        Matcher matcher = ANS_TAG.matcher(body);
        while (matcher.find()) {
            note.put(matcher.group(1), matcher.group(2));
        }
        return note;
    }

    private static void writeNote(Socket socket, String body) throws IOException {
        synchronized (socket) {
            socket.getOutputStream().write(String.format("%08d%s", body.length(), body).getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }
    }

    private void serveAns(Socket socket) {
        try (Socket device = socket) {
            InputStream in = device.getInputStream();
            while (true) {
                byte[] count = in.readNBytes(8);
                if (count.length < 8) {
                    return;
                }
                byte[] body = in.readNBytes(Integer.parseInt(new String(count, StandardCharsets.US_ASCII)));
                mRequests.add(new Request("ANS", "ans", Collections.emptyMap(), body, null));
                Map<String, String> note = parseNote(new String(body, StandardCharsets.UTF_8));
                String fun = note.get("fun");
                if ("0".equals(fun)) {
                    mAnsDevices.put(note.get("uuid"), device);
                    writeNote(device, "<ANSNote><rev>2</rev><seq>" + note.get("seq") + "</seq><fun>0</fun></ANSNote>");
                } else if ("9000".equals(fun) && "1".equals(note.get("ackreq"))) {
                    writeNote(device, "<ANSNote><rev>2</rev><seq>" + note.get("seq") + "</seq><fun>9000</fun></ANSNote>");
                }
            }
        } catch (IOException | RuntimeException closed) {
            // The device went away.
        }
    }

    /** Sends a note with the given function to a connected device; false when none is connected. */
    public synchronized boolean pushNote(String uuid, int fun, Map<String, String> args) throws IOException {
        Socket device = mAnsDevices.get(uuid);
        if (device == null || device.isClosed()) {
            return false;
        }
        StringBuilder funArgs = new StringBuilder();
        for (Map.Entry<String, String> arg : args.entrySet()) {
            funArgs.append("<property key=\"").append(arg.getKey()).append("\" value=\"").append(arg.getValue()).append("\"/>");
        }
        writeNote(device, "<ANSNote><rev>2</rev><seq>" + (++mAnsSeq) + "</seq><uuid>" + uuid + "</uuid><fun>" + fun
                + "</fun><ackreq>1</ackreq><funArgs>" + funArgs + "</funArgs></ANSNote>");
        return true;
    }

    public boolean ansConnected(String uuid) {
        Socket device = mAnsDevices.get(uuid);
        return device != null && !device.isClosed();
    }

    @Override
    public void close() throws IOException {
        mHttps.stop(0);
        mHttp.stop(0);
        mAns.close();
        for (Socket device : mAnsDevices.values()) {
            device.close();
        }
    }
}
