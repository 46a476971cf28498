/*
 * Tests TaiJiDunManager, which initialises Guandu and looks up the security server for a host, and
 * also tests Guandu directly. Initialisation reports retCode "0" to its callback. A lookup answers
 * its callback with JSON holding retCode, ip and port. The direct Guandu tests check how arguments
 * are kept before init and how the host is taken out of a URL.
 */
package com.belvalor.taijidun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solritix.libguandujni.Guandu;

import host.Host;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TaiJiDunManagerTest {

    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private JSONObject serverFor(String host, int callback) throws Exception {
        // Asks for a UDP server for the host; the answer goes to the given Lua callback, which
        // serverFor reads back as JSON.
        Host.fromLua(activity, () -> { TaiJiDunManager.getInstance().getSecurityServerIPAndPort(host, Guandu.IPPROTO_UDP, callback, 0); return true; });
        return new JSONObject(Host.lua(callback));
    }

    @Test
    public void initThenAskForTheSecurityServer() throws Exception {
        TaiJiDunManager.getInstance().initEx(activity, 701, 702);
        assertEquals("0", new JSONObject(Host.lua(701)).getString("retCode"));
        JSONObject found = serverFor("localhost", 703);
        assertEquals("0", found.getString("retCode"));
        // localhost may resolve to either the IPv4 or the IPv6 loopback address.
        assertTrue(found.getString("ip").matches("127\\.0\\.0\\.1|::1"));
        assertEquals("7443", found.getString("port"));
        JSONObject unknown = serverFor("no-such-host.invalid", 704);
        // A host that cannot be resolved gives ERRNO_SYSTEM_ERROR, with ip and port as empty
        // strings.
        assertEquals("" + Guandu.ERRNO_SYSTEM_ERROR, unknown.getString("retCode"));
        assertEquals("", unknown.getString("ip"));
        assertEquals("", unknown.getString("port"));
    }

    @Test
    public void guanduKeepsTheArgumentsBeforeInit() {
        // Guandu keeps its init state in a static field, so it is reset here to reach the
        // not-initialised branch whatever order the tests run in.
        ReflectionHelpers.setStaticField(Guandu.class, "inited", false);
        assertEquals(Guandu.ERRNO_NO_INIT, Guandu.getSecurityServerIPAndPort("game.test", Guandu.IPPROTO_TCP, 6));
        // Before init the lookup only records its arguments: getServerIP returns the host and
        // getServerPort returns the protocol value that was passed.
        assertEquals("game.test", Guandu.getServerIP());
        assertEquals(Guandu.IPPROTO_TCP, Guandu.getServerPort());
    }

    @Test
    public void guanduTakesTheHostOutOfAUrl() {
        Guandu.init();
        // The scheme and host are read without regard to case, the port and path are dropped, and
        // the host is resolved.
        assertEquals(Guandu.ERRNO_SUCC, Guandu.getSecurityServerIPAndPort("HTTPS://LocalHost:8443/a/b.jsp", Guandu.IPPROTO_TCP, 6));
        assertTrue(Guandu.getServerIP().matches("127\\.0\\.0\\.1|::1"));
        // A URL with an empty host is a parameter error.
        assertEquals(Guandu.ERRNO_PARAMETER_ERROR, Guandu.getSecurityServerIPAndPort("http:///path", Guandu.IPPROTO_TCP, 6));
    }
}
