/*
 * Robolectric tests that start MainActivity from scratch and check what the start leaves behind:
 * the stored accounts, the started keep-alive service, and the URL the first tab's WebView loads
 * through a local HTTP gateway on 127.0.0.1. The first test then makes real HTTP calls to that
 * gateway with Ui.http. The second seeds raw preferences, checks that the first start rewrites
 * them once and a second start keeps later changes, and checks that destroying the activity stops
 * the service and closes the gateway port. The third checks that a refused login is logged and
 * loads nothing.
 */
package com.renberix.mobile;

import static com.renberix.mobile.Ui.http;
import static com.renberix.mobile.Ui.logged;
import static com.renberix.mobile.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start, the login through Protocol and the page through the loopback gateway. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSeedsLogsInAndLoadsTheGamePageThroughTheGateway() throws Exception {
        // setup() drives the activity through create, start and resume, so seeding, service start
        // and login have all been kicked off before the assertions.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();

        // With an empty store the start seeds exactly one account, the built-in user.
        List<AccountStore.Account> accounts = new AccountStore(app).list();
        assertEquals(1, accounts.size());
        assertEquals(LocalAccounts.USER, accounts.get(0).user);
        // getNextStartedService takes the first service intent recorded by the shadow application.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());

        WebView web = Ui.tabs(a).get(0).webView;
        // waitFor advances the main looper in 100 ms steps, for up to 60 s of real time, until the
        // WebView has recorded a load.
        waitFor("the game page to load", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + a.gatewayPort()
                + "/p/https/game\\.platform\\.example/s100001/index\\.html\\?ticket=\\w+"));
        assertTrue(logged("[nav] demo_user -> " + url));

        Object[] page = http("GET", url, null, null);
        assertEquals(200, page[0]);
        String html = (String) page[1];
        assertTrue(html.contains("<ruffle-player>"));
        // The shim must appear earlier in the served HTML than the player tag, checked by
        // comparing their indexOf positions.
        assertTrue("shim at the top", html.indexOf("window.__ddtRenderState") < html.indexOf("<ruffle-player>"));

        // The game's own relative POST goes through the gateway with its body.
        String heartbeat = url.replace("index.html", "api/heartbeat");
        // The reply must contain the sent body with its quotes backslash-escaped, that is,
        // embedded as a JSON string.
        Object[] echo = http("POST", heartbeat, null, "{\"t\":42}");
        assertEquals(200, echo[0]);
        assertTrue((String) echo[1], ((String) echo[1]).contains("{\\\"t\\\":42}"));

        // An unreachable upstream answers an error status; a path outside /p/ is not found.
        long t0 = System.currentTimeMillis();
        // Port 1 on loopback has no listener, so the gateway must answer 502, and within 10 s
        // rather than hanging on the failed upstream.
        assertEquals(502, http("GET", "http://127.0.0.1:" + a.gatewayPort() + "/p/http/127.0.0.1:1/x", null, null)[0]);
        assertTrue(System.currentTimeMillis() - t0 < 10_000);
        assertEquals(404, http("GET", "http://127.0.0.1:" + a.gatewayPort() + "/other", null, null)[0]);
    }

    @Test
    public void oneTimeResetsRunOnceAndTheEndStopsGatewayAndService() throws Exception {
        // Raw values in the "accounts" preferences: an account with autoPass true and no
        // turnAction, a move preset "1234", and remoteMode "tap".
        Application app = RuntimeEnvironment.getApplication();
        // Stored by an older version: auto-pass without a turn action, the old "1234" preset, a tap remote.
        app.getSharedPreferences("accounts", Context.MODE_PRIVATE).edit()
                .putString("list", "[{\"id\":\"a1\",\"user\":\"old\",\"pass\":\"p\",\"autoPass\":true}]")
                .putString("moves", "[{\"id\":\"m1\",\"seq\":\"1234\"}]")
                .putString("remoteMode", "tap").commit();
        // The first start applies one-time resets: the turn action becomes "switch", autoPass
        // false, the preset "12", and remoteMode "key".
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AccountStore store = new AccountStore(app);
        assertEquals(1, store.list().size());
        assertEquals("switch", Ui.tabs(first.get()).get(0).turnAction);
        assertFalse(store.list().get(0).autoPass);
        assertEquals(1, store.listMoves().size());
        assertEquals("12", store.listMoves().get(0).seq);
        assertEquals("key", store.remoteMode());

        // These changes come after the resets; the second start must keep them, which shows each
        // reset runs only once.
        store.setTurnAction("a1", "pass");
        store.setRemoteMode("tap");
        store.removeMove(store.listMoves().get(0).id);
        // The port is read before destroy so the closed gateway can still be addressed afterwards.
        int port = first.get().gatewayPort();
        first.destroy();
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        try {
            http("GET", "http://127.0.0.1:" + port + "/p/https/game.platform.example/", null, null);
            fail("gateway still open");
        } catch (java.net.ConnectException expected) {
            // closed with the activity
        }

        // The second activity shares the application's preferences with the first, so it sees the
        // stored changes.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("pass", Ui.tabs(second).get(0).turnAction);
        // Setting the action to "pass" is also what turns autoPass on for the tab.
        assertTrue(Ui.tabs(second).get(0).autoPass);
        assertEquals("tap", store.remoteMode());
        assertTrue(store.listMoves().isEmpty());
    }

    @Test
    public void aRefusedLoginIsLoggedAndLoadsNothing() {
        AccountStore.Account wrong = new AccountStore.Account();
        wrong.user = LocalAccounts.USER;
        wrong.pass = "not-the-password";
        // seedIfEmpty runs on an empty store, so the start finds this account with the wrong
        // password.
        new AccountStore(RuntimeEnvironment.getApplication()).seedIfEmpty(wrong);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the refusal", () -> logged("[login] fail demo_user: 账号或密码错误"));
        // After the refusal the WebView has never recorded a load.
        assertNull(shadowOf(Ui.tabs(a).get(0).webView).getLastLoadedUrl());

        // Protocol can be called directly: an unsupported platform name gives ok false with a
        // message naming it, and an unknown ticket resolves to null.
        Protocol.LoginResult other = Protocol.login("其他平台", "u", "p", "1");
        assertFalse(other.ok);
        assertEquals("不支持的平台：其他平台", other.message);
        assertNull(Protocol.resolveGameUrl("https://login.platform.example/play?ticket=unknown"));
    }
}
