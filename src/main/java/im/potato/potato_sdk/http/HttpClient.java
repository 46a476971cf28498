/*
 * Builds one request from a method and a path under ServerConfig's base URL. Headers and params
 * are collected with addHeader and addParam before execute, which connects, sends and reads in one
 * call on the caller's thread. execute never throws; failures come back as text starting with
 * ServerConfig.errorPrefix. downloadBitmap ignores the built URL and fetches the given one.
 */
package im.potato.potato_sdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import im.potato.potato_sdk.log.Logger;
import im.potato.potato_sdk.utils.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One request to the login server: ServerConfig.getBaseUrl() + "/" + path, its params form-encoded
 * in a POST's body or a GET's query. execute() gives the body of the answer, or
 * ServerConfig.errorPrefix with the reason when the request fails.
 */
public final class HttpClient {
    private final String method;
    private final String url;
    private final List<SdkConfig> headers = new ArrayList<>();
    private final List<KeyValue> params = new ArrayList<>();

    public HttpClient(String method, String path) {
        // Uppercased with Locale.ROOT, so "post" is taken as POST on any device locale.
        this.method = method.toUpperCase(Locale.ROOT);
        this.url = ServerConfig.getBaseUrl() + "/" + path;
    }

    /** For downloads, whose URL is given to downloadBitmap. */
    public HttpClient() {
        this("GET", "");
    }

    public void addHeader(SdkConfig header) {
        headers.add(header);
    }

    public void addParam(KeyValue param) {
        params.add(param);
    }

    public String execute() {
        try {
            StringBuilder form = new StringBuilder();
            for (KeyValue param : params) {
                // '&' goes only between pairs, never before the first.
                if (form.length() > 0) {
                    form.append('&');
                }
                // Example: params (a, "x y") and (b, null) give "a=x+y&b=".
                form.append(URLEncoder.encode(param.first, "UTF-8")).append('=').append(URLEncoder.encode(param.second == null ? "" : param.second, "UTF-8"));
            }
            boolean post = method.equals("POST");
            // A POST, or a request with no params, uses the bare URL; a GET with params gets "?"
            // plus the form.
            HttpURLConnection conn = (HttpURLConnection) new URL(post || form.length() == 0 ? url : url + "?" + form).openConnection();
            conn.setRequestMethod(method);
            // Connect and read each give up after 10 seconds, which lands in the catch below.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            for (SdkConfig header : headers) {
                conn.setRequestProperty(header.name, header.value);
            }
            if (post) {
                // Needed before getOutputStream, so that the form can be written as the POST body.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // For a status of 400 or above the error body is read and returned like a normal
            // answer, without the error prefix.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            // The error stream is null when the server sent no body, giving for example the prefix
            // plus "HTTP 404".
            if (in == null) {
                return ServerConfig.errorPrefix + "HTTP " + conn.getResponseCode();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream answer = in) {
                byte[] buffer = new byte[4096];
                for (int read; (read = answer.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server names.
            return body.toString("UTF-8");
        } catch (Exception e) {
            Logger.logException(e);
            // The prefix is followed by the exception's toString, its class name and message.
            return ServerConfig.errorPrefix + e;
        }
    }

    /** The image at url, or null when it can't be had. */
    public Bitmap downloadBitmap(String url) {
        // The stream is closed by try-with-resources; decodeStream returns null for data it cannot
        // decode.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }
}
