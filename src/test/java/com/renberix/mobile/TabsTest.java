/*
 * Robolectric tests that drive MainActivity through its views, finding labels and hints with the
 * Ui helpers, and that read back the AccountStore preferences, the tab list reached by reflection,
 * and the last JavaScript each tab's WebView evaluated. Because the shadow WebView runs no page,
 * behaviour is checked through the scripts sent to it, and page callbacks are answered by hand.
 * Tests start either with the seeded built-in account or, through startWith, with accounts stored
 * before the activity is built.
 */
package com.renberix.mobile;

import static com.renberix.mobile.Ui.clickInDialog;
import static com.renberix.mobile.Ui.dialog;
import static com.renberix.mobile.Ui.field;
import static com.renberix.mobile.Ui.find;
import static com.renberix.mobile.Ui.idle;
import static com.renberix.mobile.Ui.lastJs;
import static com.renberix.mobile.Ui.logged;
import static com.renberix.mobile.Ui.stepUntil;
import static com.renberix.mobile.Ui.tabs;
import static com.renberix.mobile.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Accounts, tabs, turns, the control bar, page settings. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * autoPass mirrors the action: true only for "pass", the pairing the app itself stores.
     */
    private static AccountStore.Account account(String user, String action) {
        AccountStore.Account a = new AccountStore.Account();
        a.user = user;
        a.pass = "x";
        a.turnAction = action;
        a.autoPass = "pass".equals(action);
        return a;
    }

    /** Two stored accounts before the start; resetAutoPassOnce is already spent, so their actions stay. */
    private static MainActivity startWith(AccountStore.Account... accounts) {
        // Without spending the one-time reset first, the start would rewrite these actions to
        // "switch", as StartTest shows; saveAll then replaces the whole list.
        AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
        store.resetAutoPassOnce();
        store.saveAll(List.of(accounts));
        // The activity builds its tabs from the stored list in order, so index 0 is the first
        // account given.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The decor view is the window's root, so searches cover the chip row, the control bar and the
     * game views.
     */
    private static View screen(MainActivity a) { return a.getWindow().getDecorView(); }

    @Test
    public void editDialogFillsSavesRefusesAndDeletes() {
        // The default start seeds the built-in account, so the dialog adds a second one at index
        // 1.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountStore store = new AccountStore(a);

        find(screen(a), "+").performClick();
        EditText user = field(dialog(), "账号");
        EditText pass = field(dialog(), "密码");
        field(dialog(), "备注（可选）").setText("小号");
        find(dialog(), "轮到我：切号").performClick();
        // The fill button copies the built-in user and password and also resets a toggled action,
        // so the toggle shows its switch label again.
        find(dialog(), "内置账号").performClick();
        assertEquals(LocalAccounts.USER, user.getText().toString());
        assertEquals(LocalAccounts.PASS, pass.getText().toString());
        assertTrue("fill resets the action", find(dialog(), "轮到我：切号") != null);
        user.setText("alt_user");
        pass.setText("alt-pass-2");
        // Saving stores the account with the default platform and opens a tab for it; its chip
        // label joins the note, platform name and server with " · ".
        clickInDialog("保存");

        List<AccountStore.Account> stored = store.list();
        assertEquals(2, stored.size());
        assertEquals("alt_user", stored.get(1).user);
        assertEquals(LocalAccounts.PLATFORM, stored.get(1).platform);
        assertEquals("switch", stored.get(1).turnAction);
        assertEquals(2, tabs(a).size());
        assertTrue(find(screen(a), "小号  ·  7road经典  ·  100001") != null);
        waitFor("the new tab to log in", () -> logged("[nav] alt_user -> "));

        // A new turn action follows in the same tab; a new password logs in again in a new one.
        GameTab alt = tabs(a).get(1);
        // A long click opens the edit dialog for that chip.
        find(screen(a), "小号  ·  7road经典  ·  100001").performLongClick();
        find(dialog(), "轮到我：切号").performClick();
        clickInDialog("保存");
        // Changing only the action updates the existing GameTab in place, while a new password
        // replaces the tab, because the account must log in again.
        assertTrue(alt == tabs(a).get(1) && "pass".equals(alt.turnAction) && alt.autoPass);
        find(screen(a), "小号  ·  7road经典  ·  100001").performLongClick();
        field(dialog(), "密码").setText("changed");
        clickInDialog("保存");
        assertTrue(alt != tabs(a).get(1));
        assertEquals("changed", tabs(a).get(1).account.pass);

        find(screen(a), "+").performClick();
        // With an empty user, saving shows a toast and stores nothing.
        clickInDialog("保存");
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(2, store.list().size());

        find(screen(a), "小号  ·  7road经典  ·  100001").performLongClick();
        clickInDialog("删除");
        // Clicked twice because clickInDialog always targets the latest dialog, and the first
        // click opens another one holding the same button.
        clickInDialog("删除");
        assertEquals(1, store.list().size());
        assertEquals(1, tabs(a).size());
        assertEquals(LocalAccounts.USER, tabs(a).get(0).account.user);
    }

    @Test
    public void chipTapSwapsFrontAndBackgroundAndMuteFollowsTheAccount() {
        MainActivity a = startWith(account("one", "switch"), account("two", "switch"));
        GameTab one = tabs(a).get(0), two = tabs(a).get(1);
        // At the start the first tab is in front.
        assertTrue(one.isForeground());
        assertFalse(two.isForeground());

        // Tapping a background chip swaps the tabs: the new front becomes VISIBLE, the old one
        // INVISIBLE and it is sent the pause call.
        find(screen(a), two.account.display()).performClick();
        assertTrue(two.isForeground());
        assertFalse(one.isForeground());
        assertEquals(View.VISIBLE, two.webView.getVisibility());
        assertEquals(View.INVISIBLE, one.webView.getVisibility());
        assertEquals("window.__ddtPause&&window.__ddtPause()", lastJs(one));
        // Resumed audible: the page's next load re-asserts volume 1.
        shadowOf(two.webView).getWebViewClient().onPageFinished(two.webView, "about:blank");
        assertTrue(lastJs(two), lastJs(two).contains("__ddtSetVolume(1.0)"));
        // After 200 ms of looper time the background tab has been sent a native tick.
        idle(200);
        assertTrue("background tab is ticked", lastJs(one).contains("__ddtBgTick"));

        // Mute acts on the front tab, is saved on its stored account at index 1, and the button
        // switches to its unmute label.
        find(screen(a), "静音").performClick();
        assertTrue(lastJs(two).contains("__ddtSetVolume(0.0)"));
        assertTrue(new AccountStore(a).list().get(1).muted);
        assertTrue(find(screen(a), "取消静音") != null);
    }

    @Test
    public void turnTitlePassesOrSwitchesOncePerTurn() throws Exception {
        MainActivity a = startWith(account("passer", "pass"), account("switcher", "switch"));
        GameTab passer = tabs(a).get(0), switcher = tabs(a).get(1);
        GameTab.Bridge switchBridge = (GameTab.Bridge) shadowOf(switcher.webView).getJavascriptInterface("DDTNative");
        GameTab.Bridge passBridge = (GameTab.Bridge) shadowOf(passer.webView).getJavascriptInterface("DDTNative");

        // The page calls the bridge on a WebView thread; the title is handled on the main thread.
        Thread page = new Thread(() -> switchBridge.onTitle("轮到你出手了"));
        page.start();
        page.join();
        assertEquals("", switcher.lastTitle);
        idle(50);
        assertTrue(switcher.isForeground());

        // A pass tab sends the P key and stamps lastPassAt, but stays in the background.
        passBridge.onTitle("轮到你出手了");
        idle(10);
        assertTrue(lastJs(passer).contains("var k='P'"));
        assertNotEquals(0, passer.lastPassAt);
        assertFalse("pass keeps the tab in the background", passer.isForeground());

        // Still the same turn: no second PASS until a non-turn title clears it, and a turn right
        // after the last one cleared is not fresh.
        passer.lastPassAt = 0;
        passBridge.onTitle("轮到你出手了");
        passBridge.onTitle("弹弹堂");
        passBridge.onTitle("轮到你出手了");
        idle(10);
        assertEquals(0, passer.lastPassAt);
        passBridge.onTitle("弹弹堂");
        idle(10);
        Thread.sleep(1600);
        passBridge.onTitle("轮到你出手了");
        idle(10);
        assertNotEquals(0, passer.lastPassAt);

        // With auto-switch off a switch tab stays where it is.
        new AccountStore(a).setAutoSwitchOnTurn(false);
        find(screen(a), passer.account.display()).performClick();
        switchBridge.onTitle("弹弹堂");
        idle(10);
        Thread.sleep(1600);
        switchBridge.onTitle("轮到你出手了");
        idle(50);
        assertTrue(passer.isForeground());
    }

    @Test
    public void stalledFramesFallBackToTheNativeTickAndFlowingFramesResume() {
        // The watchdog reads the render state with evaluateJavascript; the test answers each read
        // by calling its callback with a JSON reply.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameTab t = tabs(a).get(0);
        String[] reads = {"{\"raf\":10,\"hidden\":true,\"hasPlayer\":true}",
                "{\"raf\":10,\"hidden\":true,\"hasPlayer\":true}",
                "{\"raf\":10,\"hidden\":true,\"hasPlayer\":true}",
                "{\"raf\":11.5,\"hidden\":false,\"hasPlayer\":true}"};
        Object answered = null;
        for (int i = 0; i < reads.length; i++) {
            // Run the main looper task by task up to the watchdog's next read, and answer it.
            Object previous = answered;
            // A new callback object is also required, so one read is never answered twice.
            stepUntil("a render read", () -> "window.__ddtRenderState&&window.__ddtRenderState()".equals(lastJs(t))
                    && shadowOf(t.webView).getLastEvaluatedJavascriptCallback() != previous);
            answered = shadowOf(t.webView).getLastEvaluatedJavascriptCallback();
            shadowOf(t.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(reads[i]);
            // Trace: replies 0 to 2 keep raf at 10 with hidden true; the native-tick fallback is
            // logged from the third reply on, which also mutes. The fourth reply raises raf to
            // 11.5 and is not hidden, so frames are logged as back.
            assertEquals(i >= 2, logged("[perf] demo_user no frames (hidden) -> native tick"));
            if (i == 2) assertTrue(lastJs(t).contains("__ddtSetVolume(0.0)"));
        }
        assertTrue(logged("[perf] demo_user frames back -> rAF"));
    }

    @Test
    public void controlBarSendsHeldKeysPassPresetsAndEnter() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameTab t = tabs(a).get(0);

        TextView left = find(screen(a), "←");
        // ACTION_DOWN sends keydown and ACTION_UP keyup, so a key stays held for as long as the
        // button is touched.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(lastJs(t).contains("var k='ArrowLeft'") && lastJs(t).contains("'keydown'"));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(lastJs(t).contains("'keyup'"));
        find(screen(a), "发射").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(lastJs(t).contains("var k='Space'") && lastJs(t).contains("'keydown'"));

        // The PASS button sends the same P key as the automatic pass.
        find(screen(a), "PASS").performClick();
        assertTrue(lastJs(t).contains("var k='P'"));

        // The seeded preset, then one added in the settings.
        find(screen(a), "12").performClick();
        assertTrue(lastJs(t).contains("code='Digit2'"));
        find(screen(a), "设置").performClick();
        field(dialog(), "按键序列，如 12 或 1a").setText("3b");
        find(dialog(), "添加").performClick();
        find(screen(a), "3b").performClick();
        assertTrue(lastJs(t).contains("code='KeyB'"));

        // 键盘: the chat input is not open yet, so Enter opens it first.
        find(screen(a), "键盘").performClick();
        idle(50);
        assertTrue(lastJs(t).contains("__ddtChatInputActive"));
        shadowOf(t.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"N\"");
        assertTrue(lastJs(t).contains("var k='Enter'"));
    }

    @Test
    public void fitModeAndImeBlockReachEveryTab() {
        MainActivity a = startWith(account("one", "switch"), account("two", "switch"));
        // Settings changes are saved once and pushed as a script to every tab.
        find(screen(a), "设置").performClick();
        find(dialog(), "拉伸铺满").performClick();
        assertEquals("fill", new AccountStore(a).fitMode());
        for (GameTab t : tabs(a)) assertEquals("window.__ddtSetFit && window.__ddtSetFit('fill')", lastJs(t));

        // One click on the IME toggle leaves it false, and each tab is told.
        find(dialog(), "屏蔽游戏内输入法").performClick();
        assertFalse(new AccountStore(a).blockGameIme());
        for (GameTab t : tabs(a)) assertTrue(lastJs(t).contains("window.__ddtBlockIme=false"));
    }
}
