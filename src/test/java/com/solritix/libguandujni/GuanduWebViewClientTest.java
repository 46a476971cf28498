/*
 * Tests GuanduWebViewClient intercepting WebView requests to the GameSite test server. Each test
 * gets its own site, activity, WebView and client. get() sends a GET through
 * shouldInterceptRequest and returns the body. site.log records every request that reaches the
 * server, so its contents show which answers came from the cache and which were fetched. The cases
 * cover the script injected into HTML, POST bodies handed over by the page's script, URLs outside
 * the site, charset, 304 revalidation and redirects.
 */
package com.solritix.libguandujni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import host.GameSite;
import host.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuanduWebViewClientTest {

    private GameSite site;
    private Activity activity;
    private WebView web;
    private GuanduWebViewClient client;

    @Before
    public void start() throws Exception {
        site = new GameSite();
        // From here on, requests for GameSite.HOST reach this site, so they appear in its log.
        site.useAsProxy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        web = new WebView(activity);
        client = new GuanduWebViewClient(activity, web);
    }

    @After
    public void stop() {
        site.stop();
    }

    private String get(String path) throws Exception {
        // Wraps the site URL in a request with the given method and reads the intercepted response
        // body as a string.
        return Host.body(client.shouldInterceptRequest(web, Host.webRequest("GET", GameSite.HOST + path)));
    }

    @Test
    public void pagesAreInterceptedCachedAndTheirPostBodiesSent() throws Exception {
        String html = get("/index.html");
        // The client injects a script at the start of the head, before the page's own title.
        assertTrue(html.startsWith("<html><head><script>"));
        assertTrue(html.endsWith("<title>game</title></head><body><form method=\"post\" action=\"/login\"><input name=\"user\"></form></body></html>"));
        assertEquals("var app = 1;", get("/app.js"));
        // The second fetch is served from the cache: the log holds only one GET /app.js.
        assertEquals("var app = 1;", get("/app.js"));
        GuanduJsInterface interception = (GuanduJsInterface) shadowOf(web).getJavascriptInterface("interception");
        // A WebResourceRequest carries no body, so the page's script hands POST bodies over
        // through this interface first, and the later intercepted POST to the same URL sends them.
        interception.ajaxSend("POST", GameSite.HOST + "/api/save?slot=2", "{\"score\":5}");
        interception.formSubmit("post", GameSite.HOST + "/login", "[{\"name\":\"user\",\"value\":\"ann\"},{\"name\":\"empty\",\"value\":\"\"},{\"name\":\"note\",\"value\":\"a&b=c d\"}]");
        // Form fields with an empty value are dropped and the rest are URL-encoded, so "a&b=c d"
        // becomes a%26b%3Dc+d.
        assertEquals("got user=ann&note=a%26b%3Dc+d", Host.body(client.shouldInterceptRequest(web, Host.webRequest("POST", GameSite.HOST + "/login"))));
        assertEquals("got {\"score\":5}", Host.body(client.shouldInterceptRequest(web, Host.webRequest("POST", GameSite.HOST + "/api/save?slot=2"))));
        // URLs outside the site get null, which leaves the WebView to load them itself; they do
        // not appear in the log.
        assertNull(client.shouldInterceptRequest(web, Host.webRequest("GET", "http://127.0.0.1:1/other.js")));
        WebResourceResponse latin = client.shouldInterceptRequest(web, Host.webRequest("GET", GameSite.HOST + "/latin.html"));
        assertEquals("text/html", latin.getMimeType());
        // The charset is taken from the Content-Type and comes back in lower case.
        assertEquals("iso-8859-1", latin.getEncoding());
        // The log records paths without the query string, so /api/save appears without ?slot=2.
        assertEquals(Arrays.asList("GET /index.html", "GET /app.js", "POST /login", "POST /api/save", "GET /latin.html"), site.log);
    }

    @Test
    public void notModifiedIsServedFromTheCacheOrFetchedAgainWithoutIt() throws Exception {
        String css = "body { color: black; }";
        assertEquals(css, get("/style.css"));
        assertEquals(css, get("/style.css"));
        // The body is stored as gdWeb/<hashCode of the full URL> in the cache directory; deleting
        // it while the entry still holds the ETag leaves a 304 with nothing to serve.
        new File(activity.getCacheDir(), "gdWeb/" + (GameSite.HOST + "/style.css").hashCode()).delete();
        assertEquals(css, get("/style.css"));
        // The trace is: first fetch, revalidated hit with "v1", revalidation after the deletion,
        // then a plain refetch without the validator.
        assertEquals(Arrays.asList("GET /style.css", "GET /style.css \"v1\"", "GET /style.css \"v1\"", "GET /style.css"), site.log);
    }

    @Test
    public void aRedirectIsFollowed() throws Exception {
        assertEquals("var app = 1;", get("/old.js"));
        // The client follows the redirect itself, so the server sees both requests.
        assertEquals(Arrays.asList("GET /old.js", "GET /app.js"), site.log);
    }
}
