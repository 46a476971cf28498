/*
 * Stand-in for the Potato login server (a sign-in service, not rebuilt here): a small HTTP server on
 * loopback, started by the run that needs it, answering in the envelope that the SDK's BaseModel
 * reads ({success, code, message, data}). Client apps are registered with register(); it gives
 * their info and icon, opens a session for an authorize request and trades a live session for a
 * token once. The SDK reaches it through the settings potato.server.host and potato.server.port.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public final class PotatoLoginServer implements HttpHandler {

    private final HttpServer server;
    private final long sessionSeconds;
    private final Map<String, JSONObject> clients = new HashMap<>();
    /** session id: {client_id, expires (ms)} */
    private final Map<String, JSONObject> sessions = new HashMap<>();

    /** Starts on a free loopback port; a session opened by authorize lives sessionSeconds. */
    public PotatoLoginServer(long sessionSeconds) throws IOException {
        this.sessionSeconds = sessionSeconds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void register(String clientId, String clientName, String redirectUri) throws JSONException {
        clients.put(clientId, new JSONObject().put("client_id", clientId).put("client_name", clientName).put("client_type", "app")
                .put("client_icon", "http://127.0.0.1:" + port() + "/icon/" + clientId + ".png")
                .put("redirect_uri", redirectUri).put("description", clientName + " signs in with Potato"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/icon/")) {
                send(exchange, 200, "image/png", icon());
            } else if (path.startsWith("/inner/get_client_info/")) {
                JSONObject client = client(path.substring("/inner/get_client_info/".length()));
                answer(exchange, client == null ? refusal(40401, "unknown client id") : success(client));
            } else if (path.equals("/inner/authorize") && exchange.getRequestMethod().equals("POST")) {
                answer(exchange, authorize(form(exchange)));
            } else if (path.equals("/inner/token") && exchange.getRequestMethod().equals("POST")) {
                answer(exchange, token(form(exchange)));
            } else {
                answer(exchange, refusal(40400, "no such call"));
            }
        } catch (JSONException e) {
            answer(exchange, "{\"success\":false,\"code\":50000,\"message\":\"server error\"}");
        }
    }

    private synchronized JSONObject client(String clientId) {
        return clients.get(clientId);
    }

    private synchronized String authorize(Map<String, String> form) throws JSONException {
        JSONObject client = clients.get(form.get("client_id"));
        if (!"token".equals(form.get("response_type")) || client == null
                || !client.getString("redirect_uri").equals(form.get("redirect_uri"))) {
            return refusal(40001, "invalid authorize request");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, new JSONObject().put("client_id", client.getString("client_id"))
                .put("expires", System.currentTimeMillis() + sessionSeconds * 1000));
        return success(new JSONObject().put("session_id", sessionId).put("client_id", client.getString("client_id"))
                .put("expire", sessionSeconds));
    }

    private synchronized String token(Map<String, String> form) throws JSONException {
        JSONObject session = sessions.remove(form.get("session_id"));
        if (session == null || session.getLong("expires") <= System.currentTimeMillis()) {
            return refusal(40101, "unknown session");
        }
        if (form.get("open_id") == null || form.get("open_id").isEmpty()) {
            return refusal(40002, "no open id");
        }
        return success(new JSONObject().put("access_token", UUID.randomUUID().toString().replace("-", ""))
                .put("expires_in", "7200").put("token_type", "bearer").put("scope", "public_info"));
    }

    private static String success(JSONObject data) throws JSONException {
        return new JSONObject().put("success", true).put("code", 0).put("message", "ok").put("data", data).toString();
    }

    private static String refusal(int code, String message) throws JSONException {
        return new JSONObject().put("success", false).put("code", code).put("message", message).toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** A plain blue square. */
    private static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, new Color(0x48, 0x89, 0xF4).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
