// Stand-in for the cloud print service (its sign-in gateway and its organisations' API), which
// can't be had here. It serves the endpoints of kcps.kcps_impl.KcpsLoginAPIInterface on 127.0.0.1
// from its own organisations and users (cloudprint.conf, or addOrg/addUser), hands out tokens that
// expire, keeps uploaded files and jobs in a folder and in memory, and ignores APIClient's
// TestHeader (it never answers 403, so no request is sent twice).
// Start: mvn -q exec:java -Dexec.mainClass=standin.cloudprint.CloudPrintServer
//            -Dexec.args="[port] [config] [folder]"   (defaults 8090, this folder's cloudprint.conf, target/cloudprint)
package standin.cloudprint;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudPrintServer {

    /** An organisation: its name, code, id and users (name to password). */
    public static class Org {
        public final String name, code, id;
        final Map<String, String> users = new ConcurrentHashMap<>();

        Org(String name, String code, String id) {
            this.name = name;
            this.code = code;
            this.id = id;
        }
    }

    /** A received job: the organisation, the user who sent it and the job as sent. */
    public static class Job {
        public final String id, org, user;
        public final JsonObject body;

        Job(String id, String org, String user, JsonObject body) {
            this.id = id;
            this.org = org;
            this.user = user;
            this.body = body;
        }
    }

    private static class Session {
        final Org org;
        final String user;
        volatile long expiresAt;

        Session(Org org, String user, long expiresAt) {
            this.org = org;
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    private static final long TOKEN_LIFETIME_MS = 3600_000L;
    private static final Pattern ORG_PATH = Pattern.compile("/o/([^/]+)/(baseurl|files|jobs)(?:/([^/]+))?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    private final Map<String, Org> mOrgs = new LinkedHashMap<>();
    private final Map<String, Session> mTokens = new ConcurrentHashMap<>();
    private final Map<String, File> mFiles = new ConcurrentHashMap<>();
    private final List<Job> mJobs = Collections.synchronizedList(new ArrayList<>());
    private final File mFolder;
    private HttpServer mServer;

    /** Files are kept under folder/files, jobs as JSON under folder/jobs. */
    public CloudPrintServer(File folder) {
        mFolder = folder;
    }

    public synchronized CloudPrintServer addOrg(String name, String code, String id) {
        mOrgs.put(code, new Org(name, code, id));
        return this;
    }

    public CloudPrintServer addUser(String orgCode, String userName, String password) {
        mOrgs.get(orgCode).users.put(userName, password);
        return this;
    }

    /** Reads "org code id name" and "user orgcode name password" lines; # starts a comment. */
    public CloudPrintServer load(File config) throws IOException {
        for (String line : Files.readAllLines(config.toPath())) {
            String[] f = line.trim().split("\\s+", 4);
            if (f[0].equals("org")) addOrg(f[3], f[1], f[2]);
            else if (f[0].equals("user")) addUser(f[1], f[2], f[3]);
        }
        return this;
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The address the app is pointed at (pref cloudApiUri). */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Ends every session, as when tokens run out: later calls with them get 401. */
    public void expireTokens() {
        for (Session s : mTokens.values()) s.expiresAt = 0;
    }

    public List<Job> jobs() {
        synchronized (mJobs) {
            return new ArrayList<>(mJobs);
        }
    }

    /** The kept file behind a URL this server answered for an upload, or null. */
    public File file(String url) {
        return mFiles.get(url);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Matcher m = ORG_PATH.matcher(path);
            if (method.equals("GET") && path.equals("/whami")) {
                Org home = mOrgs.values().iterator().next();
                JsonObject o = new JsonObject();
                o.addProperty("orgCode", home.code);
                o.addProperty("orgID", home.id);
                o.addProperty("apiUri", baseUrl());
                reply(ex, 200, o.toString());
            } else if (method.equals("POST") && path.equals("/auth/signin")) {
                signIn(ex, json(ex));
            } else if (method.equals("POST") && path.endsWith("/oauth2/token")) {
                // Any POST whose path ends in /oauth2/token gets a token here, and the request
                // body is never read. An OAuth 2.0 token endpoint checks the grant and the client
                // before it issues a token. The token's session has no organisation or user. So it
                // passes authorized() for the orgname, orgcode and baseurl lookups, but uploads
                // and jobs get 401 because s.org is null.
                JsonObject o = new JsonObject();
                o.addProperty("access_token", newToken(null, null));
                o.addProperty("token_type", "Bearer");
                o.addProperty("expires_in", TOKEN_LIFETIME_MS / 1000);
                reply(ex, 200, o.toString());
            } else if (path.equals("/o/orgname") || path.equals("/o/orgcode") || m.matches() && m.group(2).equals("baseurl")) {
                if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                    reply(ex, 401, "unauthorized");
                    return;
                }
                Org org = m.matches() ? mOrgs.get(m.group(1)) : byName(json(ex).get("orgName"));
                if (org == null) reply(ex, 404, "no such organisation");
                else reply(ex, 200, path.equals("/o/orgname") ? org.name : path.equals("/o/orgcode") ? org.code : baseUrl());
            } else if (m.matches() && method.equals("GET") && m.group(2).equals("files") && mFiles.containsKey(baseUrl() + path)) {
                byte[] data = Files.readAllBytes(mFiles.get(baseUrl() + path).toPath());
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
                ex.close();
            } else if (m.matches() && method.equals("POST") && m.group(3) == null) {
                Session s = mTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")));
                if (s == null || s.org == null || s.expiresAt < System.currentTimeMillis()
                        || !(s.org.id.equals(m.group(1)) || s.org.code.equals(m.group(1)))) {
                    reply(ex, 401, "invalid or expired token");
                } else if (m.group(2).equals("files")) {
                    upload(ex, m.group(1));
                } else {
                    job(ex, m.group(1), s.user);
                }
            } else {
                reply(ex, 404, "not found");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "bad request: " + e);
        }
    }

    private void signIn(HttpExchange ex, JsonObject req) throws IOException {
        String user = str(req.get("userName")), password = str(req.get("password")), code = str(req.get("orgcode"));
        for (Org org : mOrgs.values()) {
            if ((code == null || code.isEmpty() || code.equals(org.code))
                    && password != null && password.equals(org.users.get(user))) {
                JsonObject o = new JsonObject();
                o.addProperty("token", newToken(org, user));
                reply(ex, 200, o.toString());
                return;
            }
        }
        reply(ex, 401, "{\"error\":\"wrong user name or password\"}");
    }

    private void upload(HttpExchange ex, String org) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(delimiter))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher n = PART_NAME.matcher(end < 0 ? "" : part.substring(0, end));
            if (n.find() && n.group(1).equals("file") && n.group(2) != null) {
                String id = UUID.randomUUID().toString();
                File file = new File(mFolder, "files/" + org + "/" + id + "/" + new File(n.group(2)).getName());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                String url = baseUrl() + "/o/" + org + "/files/" + id;
                mFiles.put(url, file);
                reply(ex, 200, url);
                return;
            }
        }
        reply(ex, 400, "no file part");
    }

    private void job(HttpExchange ex, String org, String user) throws IOException {
        JsonObject body = json(ex);
        for (JsonElement item : body.getAsJsonObject("params").getAsJsonArray("rtItems")) {
            if (!mFiles.containsKey(str(item.getAsJsonObject().get("rtContentUrl")))) {
                reply(ex, 400, "{\"status\":\"error\",\"message\":\"unknown file\"}");
                return;
            }
        }
        Job job = new Job(UUID.randomUUID().toString(), org, user, body);
        File file = new File(mFolder, "jobs/" + job.id + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.toString().getBytes(StandardCharsets.UTF_8));
        mJobs.add(job);
        reply(ex, 200, "{\"status\":\"queued\",\"jobId\":\"" + job.id + "\"}");
    }

    /** A Basic header with a known user and password, or a Bearer header with a live token. */
    private boolean authorized(String header) {
        if (header != null && header.startsWith("Bearer ")) {
            Session s = mTokens.get(header.substring(7));
            return s != null && s.expiresAt >= System.currentTimeMillis();
        }
        if (header == null || !header.startsWith("Basic ")) return false;
        String[] up = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (Org org : mOrgs.values()) {
            if (up.length == 2 && up[1].equals(org.users.get(up[0]))) return true;
        }
        return false;
    }

    private Org byName(JsonElement name) {
        for (Org org : mOrgs.values()) {
            if (org.name.equalsIgnoreCase(str(name))) return org;
        }
        return null;
    }

    private String newToken(Org org, String user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, new Session(org, user, System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        return token;
    }

    private static JsonObject json(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudPrintServer server = new CloudPrintServer(new File(args.length > 2 ? args[2] : "target/cloudprint"))
                .load(new File(args.length > 1 ? args[1] : "stubs/standin/cloudprint/cloudprint.conf"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Cloud print stand-in at " + server.baseUrl() + " (set the pref cloudApiUri to it); files and jobs in " + server.mFolder);
    }
}
