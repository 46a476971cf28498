/*
 * Tests GuanduCache, which stores responses by URL and answers with a CacheDau that says whether
 * the entry may be served locally or must be revalidated with conditional headers. saved builds a
 * header map in the shape HttpURLConnection gives, with the status line under the null key, stores
 * the body "data" and reads the entry back. The cases cover freshness from Cache-Control and
 * Expires, answers that are not stored or never used locally, validators for expired entries, and
 * max-age taking precedence over public.
 */
package com.solritix.libguandujni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuanduCacheTest {

    /**
     * Each test instance gets a new cache backed by the application's storage.
     */
    private final GuanduCache cache = new GuanduCache(RuntimeEnvironment.getApplication());

    /**
     * The headers are name and value pairs, so an odd count would index past the end.
     */
    private CacheDau saved(String url, String contentType, String... headers) {
        Map<String, List<String>> respHeader = new HashMap<>();
        // The null key holds the status line, as in HttpURLConnection.getHeaderFields.
        respHeader.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
        for (int i = 0; i < headers.length; i += 2) {
            respHeader.put(headers[i], Collections.singletonList(headers[i + 1]));
        }
        cache.save(respHeader, url, "data".getBytes(), "UTF-8", contentType);
        // Returns null when save stored nothing for the URL.
        return cache.getCacheInfo(url);
    }

    @Test
    public void freshEntriesAreServedLocally() {
        CacheDau maxAge = saved("http://169.254.1.1/a.js", "application/javascript", "Cache-Control", "max-age=60");
        assertTrue(maxAge.isUseLocal());
        assertEquals("data", new String(maxAge.getData()));
        assertEquals("application/javascript", maxAge.getContentType());
        assertEquals(Collections.singletonList("HTTP/1.1 200 OK"), maxAge.getRespHeader().get(null));
        assertTrue(saved("http://169.254.1.1/b.png", "image/png", "Cache-Control", "public").isUseLocal());
        assertTrue(saved("http://169.254.1.1/c.png", "image/png", "Cache-Control", "private, no-transform").isUseLocal());
        // A far-future Expires date counts as fresh.
        assertTrue(saved("http://169.254.1.1/d.png", "image/png", "Expires", "Thu, 01 Jan 2099 00:00:00 GMT").isUseLocal());
    }

    @Test
    public void uncacheableAnswersAreNeverServedLocally() {
        // With no caching header nothing is stored at all.
        assertNull(saved("http://169.254.1.1/e.png", "image/png", "Content-Length", "4"));
        // JSON is not stored even when max-age would allow it.
        assertNull(saved("http://169.254.1.1/f.json", "application/json", "Cache-Control", "max-age=60"));
        // HTML marked private is stored but not served locally.
        assertFalse(saved("http://169.254.1.1/g.html", "text/html", "Cache-Control", "private").isUseLocal());
        // An Expires value of "0" is never fresh.
        assertFalse(saved("http://169.254.1.1/j.png", "image/png", "Expires", "0").isUseLocal());
    }

    @Test
    public void expiredEntriesAskTheServerWithTheirValidators() {
        CacheDau expired = saved("http://169.254.1.1/h.css", "text/css", "Cache-Control", "max-age=0",
                "ETag", "\"v7\"", "Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
        assertFalse(expired.isUseLocal());
        // The ETag becomes If-None-Match and Last-Modified becomes If-Modified-Since for the next
        // request.
        assertEquals("\"v7\"", expired.getHeader().get("If-None-Match"));
        assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", expired.getHeader().get("If-Modified-Since"));
        // Removing the entry by URL makes the next lookup return null.
        cache.cleanCacheByUrl("http://169.254.1.1/h.css");
        assertNull(cache.getCacheInfo("http://169.254.1.1/h.css"));
    }

    @Test
    public void severalDirectivesTakeMaxAgeOverPublic() {
        CacheDau cached = saved("http://169.254.1.1/i.css", "text/css", "Cache-Control", "public, max-age=0", "ETag", "\"v8\"");
        // public alone would count as fresh, but max-age=0 wins and the entry must be revalidated
        // with its ETag.
        assertFalse(cached.isUseLocal());
        assertEquals("\"v8\"", cached.getHeader().get("If-None-Match"));
    }
}
