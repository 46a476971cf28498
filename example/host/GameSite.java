package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A small web site on loopback for the web client with a cache: a page with a form, a script that
 * may be cached for ten minutes, a style sheet that must be revalidated (ETag "v1"), JSON, a
 * redirect, a page in ISO-8859-1, and POSTs echoed back. It logs each request as "METHOD path" (with the If-None-Match
 * that it got). Link-local URLs reach it through the JVM's proxy settings (see useAsProxy).
 */
public final class GameSite implements HttpHandler {

    /**
     * Nothing listens on this link-local address. Requests to it are answered only while
     * useAsProxy is in force.
     */
    public static final String HOST = "http://169.254.10.10";

    public final List<String> log = new ArrayList<>();
    public final HttpServer server;

    public GameSite() throws IOException {
        server = Host.server(this);
    }

    /** Sends plain HTTP through this site, so that link-local URLs are only names in the requests. */
    public void useAsProxy() {
        // These JVM-wide properties apply to plain http only. Loopback hosts stay direct under the
        // default non-proxy hosts, so the loopback servers are still reached without the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    public void stop() {
        // The properties are cleared before the server goes down, so later HTTP is not sent to a
        // closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Proxied requests carry an absolute URI, so only the path is compared.
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String etag = exchange.getRequestHeaders().getFirst("If-None-Match");
        // HttpServer may run the handler on more than one thread.
        synchronized (log) {
            // For example, "GET /style.css \"v1\"" is logged for a revalidation.
            log.add(method + " " + path + (etag == null ? "" : " " + etag));
        }
        String body = "";
        int status = 200;
        if (method.equals("POST")) {
            // POST is tested first, so a POST to any path, even /index.html, is echoed back.
            body = "got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        } else if (path.equals("/index.html")) {
            body = "<html><head><title>game</title></head><body><form method=\"post\" action=\"/login\">"
                    + "<input name=\"user\"></form></body></html>";
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else if (path.equals("/latin.html")) {
            body = "<html><body>latin</body></html>";
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=iso-8859-1");
        } else if (path.equals("/app.js")) {
            body = "var app = 1;";
            exchange.getResponseHeaders().set("Content-Type", "application/javascript");
            exchange.getResponseHeaders().set("Cache-Control", "max-age=600");
        } else if (path.equals("/style.css")) {
            exchange.getResponseHeaders().set("Content-Type", "text/css");
            exchange.getResponseHeaders().set("Cache-Control", "max-age=0");
            exchange.getResponseHeaders().set("ETag", "\"v1\"");
            // 304 is sent only for the exact quoted tag "v1".
            status = "\"v1\"".equals(etag) ? 304 : 200;
            body = status == 200 ? "body { color: black; }" : "";
        } else if (path.equals("/data.json")) {
            body = "{\"level\":3}";
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("Cache-Control", "max-age=600");
        } else if (path.equals("/old.js")) {
            status = 302;
            exchange.getResponseHeaders().set("Location", "/app.js");
            exchange.getResponseHeaders().set("Content-Type", "application/javascript");
        } else {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 sends no body, as for 304, 302 and 404. A length of 0 would mean a chunked body
        // instead.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
