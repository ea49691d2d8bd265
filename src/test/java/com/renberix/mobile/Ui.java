/*
 * Static helpers for the Robolectric tests: they advance the paused main looper and its fake clock
 * so posted and delayed tasks run, search view trees depth first by text or hint, reach
 * MainActivity's private tab list by reflection, read the latest dialog, the app's log tag and a
 * mail log file, and make plain HttpURLConnection calls. Looper helpers are what let asynchronous
 * app work become visible to assertions, so tests call them after any action that posts work.
 */
package com.renberix.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Test helpers: run the main looper, find views by text, read the stand-in's mail, call the stand-ins. */
final class Ui {
    private Ui() {}

    /** Runs the main looper (advancing its clock) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The loop is bounded by 60 s of real time; each pass advances the looper clock by 100 ms
        // so delayed tasks fire, and the 10 ms sleep gives other threads time to post their
        // results.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper one task at a time until the condition holds right after a task. */
    static void stepUntil(String what, BooleanSupplier condition) {
        // The condition is checked before every task, so stepping stops right after the task that
        // made it true; at most 10,000 tasks run.
        for (int i = 0; i < 10_000 && !condition.getAsBoolean(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        if (!condition.getAsBoolean()) fail("never saw " + what);
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The first view in the tree, depth first, that matches. */
    private static View first(View root, Predicate<View> match) {
        // Pre-order: the root is tested before any child, and the first hit ends the search.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = first(g.getChildAt(i), match);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The shown view whose text is exactly this, or null. */
    static TextView find(View root, String text) {
        // isShown is false when the view or any ancestor is hidden, so labels in an invisible tab
        // or closed panel don't match.
        return (TextView) first(root, v -> v instanceof TextView && v.isShown()
                && text.equals(((TextView) v).getText().toString()));
    }

    static TextView startingWith(View root, String prefix) {
        return (TextView) first(root, v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().startsWith(prefix));
    }

    static EditText field(View root, String hint) {
        // Unlike find, this ignores visibility; String.valueOf turns a missing hint into "null",
        // which no test hint equals.
        return (EditText) first(root, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    @SuppressWarnings("unchecked")
    static List<GameTab> tabs(MainActivity a) {
        try {
            // A rename of the "tabs" field surfaces as an AssertionError rather than a wrong
            // result.
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("tabs");
            f.setAccessible(true);
            return (List<GameTab>) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String lastJs(GameTab t) { return shadowOf(t.webView).getLastEvaluatedJavascript(); }

    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    /** The shown clickable view with this text (a button, not a title of the same words), or null. */
    static TextView clickable(View root, String text) {
        // getTouchables returns only touchable views, which excludes a title with the same words;
        // the loop keeps the last match in traversal order.
        TextView hit = null;
        for (View v : root.getTouchables()) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) hit = (TextView) v;
        }
        return hit;
    }

    static void click(View root, String text) {
        TextView hit = clickable(root, text);
        if (hit == null) fail("no \"" + text + "\" to click");
        hit.performClick();
        // The 100 ms idle runs work the click posted, such as showing a dialog.
        idle(100);
    }

    /** Click the button with this text in the latest dialog, once it is there. */
    static void clickInDialog(String text) {
        // The button may only appear after a posted task, so this waits before clicking.
        waitFor("\"" + text + "\" in the dialog", () -> clickable(dialog(), text) != null);
        click(dialog(), text);
    }

    static boolean logged(String prefix) {
        // Only the "RenbeRix" tag is searched, and a message matches when it starts with the
        // prefix.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RenbeRix");
        return logs.stream().anyMatch(l -> l.msg.startsWith(prefix));
    }

    /** The verification code the stand-in mailed to this QQ most recently. */
    static String mailedCode(String qq) throws Exception {
        // The file comes from the "stub.log" system property; the loop keeps the last match, so
        // the newest six-digit code wins.
        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.log"))), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("mail to " + qq + "@qq\\.com .*verification code (\\d{6})").matcher(log);
        String code = null;
        while (m.find()) code = m.group(1);
        if (code == null) fail("no mail to " + qq);
        return code;
    }

    /**
     * Gives a nine-digit number from 100,000,000 up to 899,999,999.
     */
    static String newQq() { return String.valueOf(100_000_000L + (long) (Math.random() * 800_000_000L)); }

    /** A plain HTTPS/HTTP call to a stand-in, answering {status, body}. */
    static Object[] http(String method, String url, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(20000);
        // Every call carries the X-Launcher-App header; the token, when given, goes in a Bearer
        // header.
        c.setRequestProperty("X-Launcher-App", "bddt_android");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above are read from the error stream, which may be null; the body is
        // then empty.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) in.transferTo(buf);
        return new Object[]{status, buf.toString("UTF-8")};
    }

    static JSONObject api(String method, String url, String token, JSONObject body) throws Exception {
        Object[] r = http(method, url, token, body == null ? null : body.toString());
        String text = (String) r[1];
        // An empty body gives an empty object with no "_status"; otherwise the parsed object gets
        // "_status" added.
        return text.isEmpty() ? new JSONObject() : new JSONObject(text).put("_status", r[0]);
    }
}
