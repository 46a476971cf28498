/*
 * Drives the Potato login activity end to end under Robolectric against a PotatoLoginServer on
 * loopback. Each test launches a LoginActivity from a plain caller activity, walks it through its
 * screen and reads the result code and the error extra that it finishes with. The shared server
 * runs for the whole class. Tests that need another server overwrite ServerConfig's static port
 * field and restore the shared port in finally, so that later tests reach it again.
 */
package im.potato.potato_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import im.potato.potato_sdk.model.ApplyAuth;
import im.potato.potato_sdk.model.AuthToken;
import im.potato.potato_sdk.model.ThirdPartyClient;
import im.potato.potato_sdk.utils.IdentifierUtils;
import im.potato.potato_sdk.utils.Login;
import im.potato.potato_sdk.utils.ServerConfig;

import java.util.Arrays;

import host.Host;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import standin.PotatoLoginServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static PotatoLoginServer server;
    private Activity caller;

    @BeforeClass
    public static void startServer() throws Exception {
        // Sessions opened by authorize live 300 seconds here, far longer than any test takes.
        server = new PotatoLoginServer(300);
        server.register("c1", "Cards", "https://game.test/cb");
        // The server binds port 0, so its port differs each run and is only known once it has
        // started.
        System.setProperty("potato.server.host", "http://127.0.0.1");
        System.setProperty("potato.server.port", "" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void start() {
        // A fresh caller for each test, and Potato is marked installed again because one test
        // turns that off.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        Host.installPotato(caller, true);
    }

    private LoginActivity launch(String clientId) {
        Login.launchClientLogin(caller, clientId);
        return Host.startedLogin(caller);
    }

    /**
     * Runs one full login for client c1. It waits until the screen shows the "[image]" entry and
     * the client name, taps the confirm button, checks that the activity asked SdkOAuthActivity
     * for a result, replies RESULT_OK with the given USER_ID and then waits for the activity to
     * finish.
     */
    private LoginActivity confirmedBy(int userId) {
        LoginActivity login = launch("c1");
        Host.idleUntil(() -> Host.screen(login.getWindow().getDecorView()).containsAll(Arrays.asList("[image]", "Cards")));
        Host.tap(login.getWindow().getDecorView(), "确定");
        Intent potato = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("org.potato.ui.SdkOAuthActivity", potato.getComponent().getClassName());
        shadowOf(login).receiveResult(potato, Activity.RESULT_OK, new Intent().putExtra("USER_ID", userId));
        Host.idleUntil(login::isFinishing);
        return login;
    }

    /**
     * Joins the result code and the error extra as "code message", so that one assertEquals checks
     * both values.
     */
    private static String error(LoginActivity login) {
        return shadowOf(login).getResultCode() + " " + shadowOf(login).getResultIntent().getStringExtra("error");
    }

    @Test
    public void confirmedLoginGivesAToken() {
        LoginActivity login = confirmedBy(42);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The token comes back as a Serializable extra under IdentifierUtils.sTokenKey.
        AuthToken token = (AuthToken) shadowOf(login).getResultIntent().getSerializableExtra(IdentifierUtils.sTokenKey);
        assertTrue(token.success);
        // 32 characters is a hyphen-free UUID, the form the server's token call gives as
        // access_token.
        assertEquals(32, token.accessToken.length());
        assertEquals("bearer", token.tokenType);
    }

    @Test
    public void theMistakesThatTheSdkChecks() {
        Login.launchClientLogin(caller);
        // The result is read without waiting, so a missing client id must fail as soon as the
        // activity starts.
        assertEquals(IdentifierUtils.sNoPotatoClientID + " PotatoClientID is null", error(Host.startedLogin(caller)));
        // c9 is not registered, so get_client_info is refused with 40401 "unknown client id",
        // which is expected to reach the caller under sOAuthFail.
        LoginActivity unknown = launch("c9");
        Host.idleUntil(unknown::isFinishing);
        assertEquals(IdentifierUtils.sOAuthFail + " unknown client id", error(unknown));
        LoginActivity cancelled = launch("c1");
        Host.idleUntil(() -> Host.screen(cancelled.getWindow().getDecorView()).contains("Cards"));
        // Cancelling is expected to finish the activity at once with RESULT_CANCELED, with no
        // server round trip to wait for.
        Host.tap(cancelled.getWindow().getDecorView(), "Cancle");
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // With Potato marked not installed, the launch fails with sNoInstallPotato and its
        // message.
        Host.installPotato(caller, false);
        assertEquals(IdentifierUtils.sNoInstallPotato + " Please install the latest version of Potato", error(launch("c1")));
    }

    @Test
    public void anUnreachableServerIsANetworkError() throws Exception {
        // A server that has been started and then stopped leaves a port on which nothing listens,
        // so the connection fails.
        PotatoLoginServer gone = new PotatoLoginServer(300);
        gone.stop();
        ReflectionHelpers.setStaticField(ServerConfig.class, "port", "" + gone.port());
        try {
            LoginActivity login = launch("c1");
            Host.idleUntil(login::isFinishing);
            assertEquals(IdentifierUtils.sOAuthFail + " 网络错误", error(login));
        } finally {
            ReflectionHelpers.setStaticField(ServerConfig.class, "port", "" + server.port());
        }
    }

    @Test
    public void aTokenRefusedAfterAuthorizeFailsTheLogin() throws Exception {
        // With a session life of 0, authorize stores expires = now + 0 * 1000, and token refuses
        // any session whose expires is at or before the current time. Authorize therefore
        // succeeds, but the token call always gets 40101 "unknown session".
        PotatoLoginServer expiring = new PotatoLoginServer(0);
        expiring.register("c1", "Cards", "https://game.test/cb");
        ReflectionHelpers.setStaticField(ServerConfig.class, "port", "" + expiring.port());
        try {
            assertEquals(IdentifierUtils.sOAuthFail + " unknown session", error(confirmedBy(42)));
        } finally {
            ReflectionHelpers.setStaticField(ServerConfig.class, "port", "" + server.port());
            expiring.stop();
        }
    }

    @Test
    public void modelsParseSuccessRefusalAndBrokenJson() {
        ThirdPartyClient client = (ThirdPartyClient) new ThirdPartyClient().parseJson(
                "{\"success\":true,\"code\":0,\"data\":{\"client_id\":\"c1\",\"client_name\":\"Cards\",\"redirect_uri\":\"r\"}}");
        assertTrue(client.success);
        assertEquals("Cards", client.clientName);
        ApplyAuth refused = (ApplyAuth) new ApplyAuth().parseJson("{\"success\":false,\"code\":40001,\"message\":\"no\"}");
        assertFalse(refused.success);
        assertEquals(40001, refused.code);
        assertEquals("no", refused.message);
        ApplyAuth broken = (ApplyAuth) new ApplyAuth().parseJson("<html>");
        assertEquals(-1, broken.code);
        assertEquals("Login Failed", broken.message);
        // An envelope with neither code nor data is expected to count as a failure with code -1,
        // just like the unparsable "<html>".
        AuthToken token = new AuthToken().parseJson("{\"success\":true}");
        assertFalse(token.success);
        assertEquals(-1, token.code);
    }
}
