// Stand-in for the project's SafetyNet server behind service.example, which can't be had here.
// It serves the actions that SafetyNetAttester calls on 127.0.0.1:443, with the settings of
// stubs/server/server.properties. A reply is 200 with a bare body, or 500 with a RESULT_CODE_* as the body.
package ralrarex.android.plugin.server;

import static ralrarex.android.plugin.safetynet.SafetyNetAttester.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class SafetyNetServer {
    private static final String API_PATH = "/android/cgi/safetyNet/index.php/api/";
    private static final String SETTINGS = "stubs/server/server.properties";
    private static final String SESSION_COOKIE = "SID";

    private final Properties settings = new Properties();
    /** The nonce of each session, by session id; each is used once. */
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    public void start() throws Exception {
        try (Reader reader = new FileReader(SETTINGS, StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(API_PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A refusal of the request, replied with 500 and its code. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code) {
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        String body;
        try {
            switch (exchange.getRequestURI().getPath().substring(API_PATH.length())) {
                case "checkenabled":
                    body = checkEnabled(form);
                    break;
                case "getnonce":
                    body = nonce(exchange);
                    break;
                case "getgift":
                    body = gift(exchange, form);
                    break;
                default:
                    throw new Refusal(RESULT_CODE_ACTION_NOT_SUPPORTED);
            }
        }
        catch (Refusal refusal) {
            status = 500;
            body = String.valueOf(refusal.code);
        }
        byte[] reply = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String checkEnabled(Map<String, String> form) throws Refusal {
        if (settings.getProperty("app." + form.get("pkg")) == null) {
            throw new Refusal(RESULT_CODE_ERROR_CHECK_ENABLED_PACKAGE_NAME_UNDEFINED);
        }
        String enabled = settings.getProperty("pid." + form.get("pid"));
        if (enabled == null) {
            throw new Refusal(RESULT_CODE_PID_DEFINITION);
        }
        return enabled;
    }

    private String nonce(HttpExchange exchange) {
        byte[] nonce = new byte[24];
        random.nextBytes(nonce);
        String session = UUID.randomUUID().toString();
        String encoded = Base64.getEncoder().encodeToString(nonce);
        nonces.put(session, encoded);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return encoded;
    }

    private String gift(HttpExchange exchange, Map<String, String> form) throws Refusal {
        String nonce = sessionNonce(exchange);
        if (nonce == null) {
            throw new Refusal(RESULT_CODE_INVALID_NONCE);
        }
        String pkg = form.get("pkg");
        String lowestVersion = settings.getProperty("app." + pkg);
        if (lowestVersion == null) {
            throw new Refusal(RESULT_CODE_PACKAGE_NAME_DEFINITION);
        }
        if (Integer.parseInt(form.get("ver")) < Integer.parseInt(lowestVersion)) {
            throw new Refusal(RESULT_CODE_APPLI_VERSION);
        }
        JSONObject payload;
        try {
            String encoded = form.get("jws").split("\\.")[1];
            payload = new JSONObject(new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            throw new Refusal(RESULT_CODE_ERROR);
        }
        if (!nonce.equals(payload.optString("nonce"))) {
            throw new Refusal(RESULT_CODE_INVALID_NONCE);
        }
        long validity = Long.parseLong(settings.getProperty("timestamp.validity"));
        if (Math.abs(System.currentTimeMillis() - payload.optLong("timestampMs")) > validity) {
            throw new Refusal(RESULT_CODE_INVALID_TIMESTAMP);
        }
        if (!pkg.equals(payload.optString("apkPackageName"))) {
            throw new Refusal(RESULT_CODE_INVALID_PACKAGE_NAME);
        }
        if (!payload.optBoolean("ctsProfileMatch")) {
            throw new Refusal(RESULT_CODE_INVALID_CTS_PROFILE_MATCH_IS_FALSE);
        }
        if (!payload.optBoolean("basicIntegrity")) {
            throw new Refusal(RESULT_CODE_INVALID_BASIC_INTEGRITY_IS_FALSE);
        }
        return String.valueOf(RESULT_CODE_SUCCESS);
    }

    /** Takes the nonce of the request's session, which is then used up; null when there is none. */
    private String sessionNonce(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return nonces.remove(pair[1]);
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] p = pair.split("=", 2);
            if (p.length == 2) {
                form.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
