// Stand-in for the show's API server (the two paths of ITricheur, plus the contestants' photos).
// Run: java stubs/server/ShowServer.java PORT [DATA_DIR] [USERNAME] [TOKEN]
// Defaults: DATA_DIR stubs/server/data, USERNAME tricheur, TOKEN letricheur-token.
// Listens on 127.0.0.1 only. Games are DATA_DIR/games/{codeName}.json, served as they are;
// photos are DATA_DIR/images/{name}.png. The sample game's imgUrl values point at
// http://127.0.0.1:8088/images/, 8088 being the app's default server port.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShowServer {
    static final String API = "/api/platform/51/";
    static final String AUTHORIZATION = "Authorization profile=\"UsernameToken\"";
    private static final Pattern GAME = Pattern.compile(API + "letricheur/games/([A-Za-z0-9]+)");
    private static final Pattern REGISTER = Pattern.compile(API + "register/([^/]+)/([^/]+)");
    private static final Pattern IMAGE = Pattern.compile("/images/([A-Za-z0-9_-]+\\.png)");
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer http;
    private final Path dataDir;
    private final String username;
    private final String token;
    private final List<String[]> registrations = new ArrayList<>();

    private ShowServer(int port, Path dataDir, String username, String token) throws IOException {
        this.dataDir = dataDir;
        this.username = username;
        this.token = token;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port serving dataDir; stop() ends it. */
    public static ShowServer start(int port, Path dataDir, String username, String token) throws IOException {
        ShowServer server = new ShowServer(port, dataDir, username, token);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The push registrations received so far, each as {platform, token}, oldest first. */
    public List<String[]> registrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "method not allowed");
                return;
            }
            Matcher image = IMAGE.matcher(path);
            if (image.matches()) {
                sendFile(ex, dataDir.resolve("images").resolve(image.group(1)), "image/png");
                return;
            }
            if (!path.startsWith(API)) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            if (!authorized(ex)) {
                send(ex, 401, "text/plain", "unauthorized");
                return;
            }
            Matcher game = GAME.matcher(path);
            Matcher register = REGISTER.matcher(path);
            if (game.matches()) {
                sendFile(ex, dataDir.resolve("games").resolve(game.group(1) + ".json"),
                        "application/json; charset=utf-8");
            } else if (register.matches()) {
                synchronized (registrations) {
                    registrations.add(new String[] {register.group(1), register.group(2)});
                }
                send(ex, 200, "application/json; charset=utf-8", "\"ok\"");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Both headers must be there, with the configured username and a matching digest. */
    boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String wsse = ex.getRequestHeaders().getFirst("X-WSSE");
        if (auth == null || !AUTHORIZATION.equals(auth.trim()) || wsse == null
                || !wsse.trim().startsWith("UsernameToken ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(wsse);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        String user = fields.get("Username");
        String digest = fields.get("PasswordDigest");
        String nonce = fields.get("Nonce");
        String created = fields.get("Created");
        if (!username.equals(user) || digest == null || nonce == null || created == null) {
            return false;
        }
        try {
            String plainNonce = new String(Base64.getDecoder().decode(nonce), StandardCharsets.UTF_8);
            return MessageDigest.isEqual(digest.getBytes(StandardCharsets.US_ASCII),
                    digest(plainNonce, created, token).getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Base64(SHA-1(nonce + created + token)), the client's PasswordDigest. */
    public static String digest(String nonce, String created, String token) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1")
                    .digest((nonce + created + token).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendFile(HttpExchange ex, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) {
            send(ex, 200, type, Files.readAllBytes(file));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/ShowServer.java PORT [DATA_DIR] [USERNAME] [TOKEN]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        String user = args.length > 2 ? args[2] : "tricheur";
        String token = args.length > 3 ? args[3] : "letricheur-token";
        ShowServer server = start(port, data, user, token);
        System.out.println("listening on http://127.0.0.1:" + server.port());
    }
}
