/*
 * Exercises device features from the activity down: a remote key mapped to a game key or a tap,
 * voice recorded from a fed tone and typed into the game, the speech model download and its
 * cancel, the keep-alive service's notification and wake lock, and the diagnostic probes. Checks
 * read the JavaScript the first game tab's WebView was asked to evaluate, what AccountStore
 * stored, toasts and log lines. LocalAsr is used through static calls, so it is reset before each
 * test to keep a recogniser readied in one test out of the next.
 */
package com.renberix.mobile;

import static com.renberix.mobile.Ui.dialog;
import static com.renberix.mobile.Ui.find;
import static com.renberix.mobile.Ui.idle;
import static com.renberix.mobile.Ui.lastJs;
import static com.renberix.mobile.Ui.logged;
import static com.renberix.mobile.Ui.startingWith;
import static com.renberix.mobile.Ui.stepUntil;
import static com.renberix.mobile.Ui.tabs;
import static com.renberix.mobile.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Remote, voice, model download, keep-alive service, diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Before
    public void freshRecogniser() { LocalAsr.reset(); }

    private static View screen(MainActivity a) { return a.getWindow().getDecorView(); }

    private static KeyEvent remoteKey(int action, int deviceId, int source) {
        // The arguments are down time, event time, action, key code, repeat, meta state, device
        // id, scan code, flags and source; a device id of -1 is the virtual keyboard id.
        return new KeyEvent(0, 0, action, KeyEvent.KEYCODE_VOLUME_UP, 0, 0, deviceId, 0, 0, source);
    }

    @Test
    public void remoteKeyFiresKeyOrTapAndAPickedPointIsStored() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameTab t = tabs(a).get(0);
        AccountStore store = new AccountStore(a);

        // Off by default: the key is the activity's as usual.
        a.dispatchKeyEvent(remoteKey(KeyEvent.ACTION_DOWN, 3, InputDevice.SOURCE_KEYBOARD));
        // Remote mode is off, so the key is not recorded and lastRemoteKeyCode stays 0.
        assertEquals(0, store.lastRemoteKeyCode());

        find(screen(a), "设置").performClick();
        find(dialog(), "启用遥控器").performClick();
        // Once enabled, the key is consumed and reaches the game as a Space key.
        assertTrue(a.dispatchKeyEvent(remoteKey(KeyEvent.ACTION_DOWN, 3, InputDevice.SOURCE_KEYBOARD)));
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, store.lastRemoteKeyCode());
        assertTrue(lastJs(t).contains("k=\"Space\""));

        find(dialog(), "点开火点").performClick();
        a.dispatchKeyEvent(remoteKey(KeyEvent.ACTION_DOWN, 3, InputDevice.SOURCE_KEYBOARD));
        // In tap mode the same key becomes a tap at 500, 520, scaled into the page by sx and sy.
        assertTrue(lastJs(t).contains("r.left+500*sx") && lastJs(t).contains("r.top+520*sy"));

        // The on-screen keyboard is not a remote.
        store.setLastRemoteKeyCode(0);
        a.dispatchKeyEvent(remoteKey(KeyEvent.ACTION_DOWN, -1, InputDevice.SOURCE_KEYBOARD));
        assertEquals(0, store.lastRemoteKeyCode());

        find(dialog(), "拾取开火点").performClick();
        assertTrue(lastJs(t).contains("DDTNative.onPick(x,y)"));
        ((GameTab.Bridge) shadowOf(t.webView).getJavascriptInterface("DDTNative")).onPick(321, 222);
        // The bridge is called directly with the picked point, and idle(50) runs the queued
        // main-thread work before the point is checked.
        idle(50);
        assertEquals(321, store.fireX());
        assertEquals(222, store.fireY());
        assertTrue(startingWith(dialog(), "开火点 (321, 222)") != null);
    }

    /** Hands out this many samples of a tone, then nothing. */
    private static AtomicInteger tone(int samples) {
        AtomicInteger left = new AtomicInteger(samples);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                int n = Math.max(0, Math.min(size, left.get()));
                // A square wave of ±8000 that flips every 20 samples. left never drops below 0,
                // and once it reaches 0 each read returns 0 samples.
                for (int i = 0; i < n; i++) buf[off + i] = (short) (i % 40 < 20 ? 8000 : -8000);
                left.addAndGet(-n);
                return n;
            }
        });
        return left;
    }

    private static void speak(MainActivity a, int samples) {
        AtomicInteger left = tone(samples);
        find(screen(a), "语音").performClick();
        // Stop is pressed only after every fed sample has been consumed.
        waitFor("the samples to be read", () -> left.get() == 0);
        find(screen(a), "停止").performClick();
    }

    @Test
    public void recordedSpeechIsRecognisedLocallyAndTypedIntoTheGame() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // An incomplete model, as an interrupted copy leaves it, is not loaded.
        File model = LocalAsr.modelFile(a);
        model.getParentFile().mkdirs();
        // A 2 MiB file must not count as a model, so speaking ends in the no-model toast.
        try (RandomAccessFile f = new RandomAccessFile(model, "rw")) { f.setLength(2 * 1024 * 1024); }
        speak(a, 8000);
        waitFor("the no-model message", () -> "语音模型未下载，请在 设置 → 语音设置 下载".equals(ShadowToast.getTextOfLatestToast()));

        // Growing the file to MODEL_BYTES_MIN is enough for the recogniser to accept it.
        try (RandomAccessFile f = new RandomAccessFile(model, "rw")) { f.setLength(LocalAsr.MODEL_BYTES_MIN); }
        speak(a, 24000);
        // Wait without running the main looper, so the typing task is still queued for stepUntil.
        for (long end = System.currentTimeMillis() + 30_000; !logged("[voice] recognised \"1.5\"")
                && System.currentTimeMillis() < end; ) Thread.sleep(10);
        // The log wait above gives up after 30 s; stepUntil then runs queued tasks until the game
        // script carries 1.5.
        stepUntil("the text in the game", () -> lastJs(tabs(a).get(0)).contains("var s=\"1.5\""));

        new AccountStore(a).setVoiceEnabled(false);
        find(screen(a), "语音").performClick();
        // With voice disabled the button shows a toast instead of recording.
        assertEquals("语音输入已关闭（设置 → 语音）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modelDownloadReportsProgressAndReadiesTheRecogniser() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(screen(a), "设置").performClick();
        assertTrue(find(dialog(), "模型未下载") != null);
        find(dialog(), "下载模型").performClick();
        // The progress text may be gone by the final check, so any sighting during the wait is
        // kept in a flag.
        boolean[] progress = {false};
        waitFor("the model", () -> {
            progress[0] |= startingWith(dialog(), "下载中 ") != null;
            return find(dialog(), "模型已就绪") != null;
        });
        assertTrue(progress[0]);
        assertEquals(LocalAsr.MODEL_BYTES, LocalAsr.modelFile(a).length());
        // A finished download alone leaves the recogniser not ready; init loads it.
        assertFalse(LocalAsr.isReady());
        LocalAsr.init(a);
        assertTrue(LocalAsr.isReady());
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(screen(a), "设置").performClick();
        find(dialog(), "下载模型").performClick();
        waitFor("progress", () -> startingWith(dialog(), "下载中 ") != null);
        find(dialog(), "取消下载").performClick();
        waitFor("the cancel", () -> find(dialog(), "已取消") != null);
        File dir = LocalAsr.modelFile(a).getParentFile();
        // Neither the .part file nor the final model file may remain after a cancel.
        assertFalse(new File(dir, LocalAsr.MODEL + ".part").exists());
        assertFalse(LocalAsr.modelFile(a).exists());
    }

    @Test
    public void keepAliveShowsItsNotificationAndHoldsTheCpuWhileTheScreenIsOff() {
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class).create();
        KeepAliveService s = c.get();
        // Creating the service alone must post its foreground notification with the app's own
        // icon.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("弹弹堂登录器", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(s.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertTrue(s.getApplicationInfo().icon != 0);

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The screen is on at first, so the lock is not held. It follows the screen off and on
        // broadcasts, and destroying the service releases it while it is held.
        assertFalse(lock.isHeld());
        s.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        assertTrue(lock.isHeld());
        s.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(10);
        assertFalse(lock.isHeld());
        s.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        c.destroy();
        assertFalse(lock.isHeld());

        // Started while the screen is already off: the lock is held at once.
        shadowOf(s.getSystemService(PowerManager.class)).setIsInteractive(false);
        // A second service is created, so its new lock is read through getLatestWakeLock.
        Robolectric.buildService(KeepAliveService.class).create();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void diagnosticsProbeTheFrontTab() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameTab t = tabs(a).get(0);
        find(screen(a), "设置").performClick();

        find(dialog(), "渲染信息").performClick();
        // The probe result is fed to the evaluate callback as the WebView would return it, and it
        // must be logged with the perf prefix.
        shadowOf(t.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"fit\":\"contain\"}");
        assertTrue(logged("[perf] demo_user render {\"fit\":\"contain\"}"));

        find(dialog(), "Ruffle 检测").performClick();
        assertTrue(lastJs(t).contains("__ddtRuffleReady"));
        // evaluateJavascript results come back JSON-encoded, hence the quoted Y.
        shadowOf(t.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Y\"");
        assertEquals("Ruffle 已就绪", ShadowToast.getTextOfLatestToast());

        find(dialog(), "后台 tick 测试").performClick();
        // idle(250) runs delayed work before the tick script is looked for.
        idle(250);
        assertTrue(lastJs(t).contains("__ddtBgTick"));
        shadowOf(t.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"play=false cb=1\"");
        // idle(3000) lets the test run on to its report of one success and no errors.
        idle(3000);
        assertTrue(logged("[perf] demo_user bg tick test ok=1 err=0"));
    }
}
