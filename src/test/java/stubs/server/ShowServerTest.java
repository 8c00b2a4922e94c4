package stubs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J17: the stand-in show server serves games and records registrations behind WSSE. */
public class ShowServerTest {
    private static final Path DATA = Paths.get("stubs/server/data");
    private static final String AUTH = "Authorization profile=\"UsernameToken\"";
    private ShowServer server;

    @Before
    public void startServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = ShowServer.start(port, DATA, "tricheur", "letricheur-token");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Builds X-WSSE the way data/Wsse.kt does: SHA-1 over the hex nonce, Nonce sent in Base64. */
    private static String wsse(String user, String token) throws Exception {
        String nonce = "0123456789abcdef";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = f.format(new Date());
        byte[] sha1 = MessageDigest.getInstance("SHA-1")
                .digest((nonce + created + token).getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        return "UsernameToken Username=\"" + user + "\", PasswordDigest=\"" + b64.encodeToString(sha1)
                + "\", Nonce=\"" + b64.encodeToString(nonce.getBytes(StandardCharsets.UTF_8))
                + "\", Created=\"" + created + "\"";
    }

    private HttpURLConnection get(String path, String wsse) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.port() + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestProperty("Authorization", AUTH);
        if (wsse != null) {
            c.setRequestProperty("X-WSSE", wsse);
        }
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesTheGameOnlyToAValidDigest() throws Exception {
        String game = "/api/platform/51/letricheur/games/150001";
        HttpURLConnection ok = get(game, wsse("tricheur", "letricheur-token"));
        assertEquals(200, ok.getResponseCode());
        assertEquals("application/json; charset=utf-8", ok.getContentType());
        assertArrayEquals(Files.readAllBytes(DATA.resolve("games/150001.json")), body(ok));

        assertEquals(401, get(game, wsse("tricheur", "wrong-token")).getResponseCode());
        assertEquals(401, get(game, wsse("someone", "letricheur-token")).getResponseCode());
        assertEquals(401, get(game, null).getResponseCode());
        String unknown = "/api/platform/51/letricheur/games/999999";
        assertEquals(404, get(unknown, wsse("tricheur", "letricheur-token")).getResponseCode());
    }

    @Test
    public void recordsARegistration() throws Exception {
        String path = "/api/platform/51/register/android/tok-42";
        assertEquals(401, get(path, null).getResponseCode());
        assertEquals(0, server.registrations().size());

        HttpURLConnection c = get(path, wsse("tricheur", "letricheur-token"));
        assertEquals(200, c.getResponseCode());
        assertEquals("\"ok\"", new String(body(c), StandardCharsets.UTF_8));
        assertEquals(1, server.registrations().size());
        assertArrayEquals(new String[] {"android", "tok-42"}, server.registrations().get(0));
    }

    @Test
    public void servesContestantPhotos() throws Exception {
        HttpURLConnection c = get("/images/contestant1.png", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("image/png", c.getContentType());
        assertEquals(404, get("/images/nobody.png", null).getResponseCode());
    }
}
