/*
 * Stand-in for the netManager print-policy server, which can't be had here. A small HTTPS server
 * on 127.0.0.1 with a self-signed certificate made at each start. It answers the app's
 * POST /ws/user_manager/MobileAccess/MobileAccessRestService/loginPost (body
 * "userID=<user> & userPWD=<password>") from its own configuration of users (users.json here):
 * a known user with the right password gets one JSON object with the user's policy, registered
 * devices and queues, {"policy":{...},"registeredDevices":[...],"queues":[...]}; anything else
 * gets INVALID_USER_NAME_OR_PASSWORD. With "basicAuth" on, a request without the user's HTTP Basic
 * credentials first gets 401, as the app's legacy client expects.
 *
 * Start by hand (port 8443 unless given; config path relative to the project root):
 *   mvn -q exec:java -Dexec.mainClass=standin.netmanager.NetManagerServer -Dexec.args="8443 stubs/standin/netmanager/users.json"
 */
package standin.netmanager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class NetManagerServer {

    public static final String LOGIN_PATH = "/ws/user_manager/MobileAccess/MobileAccessRestService/loginPost";

    private final JsonObject users;
    private volatile boolean basicAuth;
    private HttpsServer server;

    /** config: {"basicAuth":false,"users":{"name":{"password":...,"policy":{...},"registeredDevices":[...],"queues":[...]}}} */
    public NetManagerServer(String config) {
        JsonObject root = JsonParser.parseString(config).getAsJsonObject();
        users = root.getAsJsonObject("users");
        basicAuth = root.has("basicAuth") && root.get("basicAuth").getAsBoolean();
    }

    public void setBasicAuth(boolean on) {
        basicAuth = on;
    }

    /** Listens on 127.0.0.1 at the port (0 for a free one) and returns the port. */
    public int start(int port) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.sslContext()));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!LOGIN_PATH.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "");
            return;
        }
        if (basicAuth && !basicAuthValid(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"netManager\"");
            send(exchange, 401, "");
            return;
        }
        // "userID=<user> & userPWD=<password>"
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        JsonObject user = userFor(form.get("userID"), form.get("userPWD"));
        if (user == null) {
            send(exchange, 200, "INVALID_USER_NAME_OR_PASSWORD");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("policy", user.get("policy"));
        answer.add("registeredDevices", user.get("registeredDevices"));
        answer.add("queues", user.get("queues"));
        send(exchange, 200, answer.toString());
    }

    private JsonObject userFor(String name, String password) {
        if (name == null || password == null || !users.has(name)) {
            return null;
        }
        JsonObject user = users.getAsJsonObject(name);
        return password.equals(user.get("password").getAsString()) ? user : null;
    }

    private boolean basicAuthValid(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return credentials.length == 2 && userFor(credentials[0], credentials[1]) != null;
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String path = args.length > 1 ? args[1] : "stubs/standin/netmanager/users.json";
        NetManagerServer server = new NetManagerServer(
                new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        System.out.println("netManager stand-in on https://127.0.0.1:" + server.start(port) + LOGIN_PATH);
        Thread.currentThread().join();
    }
}
