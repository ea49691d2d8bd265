package com.renberix.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One game tab = one account in its own WebView.
 *
 * <p>Turns are detected from the page title; input is delivered to the Ruffle
 * player as synthesized DOM key and pointer events.
 */
public class GameTab {

    /** Callbacks from a tab to its owner. */
    public interface Host {
        void onTabTurn(GameTab tab, boolean freshTurn);
        void log(String tab, String msg);
        /** Local loopback gateway port (tabs fetch the proxied /p/ pages here). */
        int gatewayPort();
    }

    private final Context ctx;
    private final Host host;
    public final AccountStore.Account account;
    public final WebView webView;

    /** WebView whose input connection asks the IME for no extract UI and no fullscreen mode. */
    private static class GameWebView extends WebView {
        GameWebView(Context c) { super(c); }
        @Override public android.view.inputmethod.InputConnection onCreateInputConnection(
                android.view.inputmethod.EditorInfo outAttrs) {
            android.view.inputmethod.InputConnection c = super.onCreateInputConnection(outAttrs);
            if (outAttrs != null) outAttrs.imeOptions |= 0x12000000; // IME_FLAG_NO_EXTRACT_UI | IME_FLAG_NO_FULLSCREEN
            return c;
        }
    }

    /** Latest document title (turn signal) — set by onReceivedTitle or onTitle. */
    public volatile String lastTitle = "";
    /** Title edge latch: a turn title triggers exactly one turn. */
    private boolean turnLatched;
    /** When the latch last cleared (turn-over edge). A new turn within 1.5s of this
     *  is reported as not fresh. */
    private long turnUnlatchedAt = 0;

    /** Desired audio state, kept so it can be re-asserted after the page's audio
     *  comes up. Volatile because setVolume can be called off the UI thread. */
    private volatile float desiredVolume = 1f;
    private volatile boolean desiredAudioOn = true;
    /** Per-account action when it's our turn; defaults to "switch", or "pass" with auto-pass. */
    public volatile String turnAction = "switch";
    /** Last turn-handling / PASS timestamps. */
    public volatile long lastTurnAt = 0, lastPassAt = 0;
    public boolean autoExpandDone = false;
    public volatile boolean digRightNext = false;
    public volatile boolean autoPass;
    public volatile boolean muted;
    /** Current fit mode, re-applied on every page load. */
    private volatile String fitMode = "contain";
    private volatile boolean foreground, loaded;

    /** Game IME policy: true (default) = blur Ruffle's in-page virtual keyboard whenever
     *  it holds focus; false = leave it alone. */
    private volatile boolean blockIme = true;

    public GameTab(Context ctx, Host host, AccountStore.Account account) {
        this.ctx = ctx;
        this.host = host;
        this.account = account;
        this.autoPass = account.autoPass;
        this.muted = account.muted;
        // An empty or null stored action falls back to "pass" when auto-pass is on, and "switch"
        // otherwise.
        this.turnAction = account.turnAction != null && !account.turnAction.isEmpty()
                ? account.turnAction : (account.autoPass ? "pass" : "switch");

        webView = new GameWebView(ctx);
        webView.setBackgroundColor(0xFF101318);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // Ruffle audio, no gesture
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setUseWideViewPort(true);   // desktop page expects a desktop viewport
        s.setLoadWithOverviewMode(true);
        s.setTextZoom(100);

        // Native bridge for the in-page shims.
        webView.addJavascriptInterface(new Bridge(), "DDTNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Re-apply the IME policy, fit mode and audio prefs to the freshly loaded page.
                applyImeBlock();
                // Re-applies the stored mode. This also schedules another round of delayed
                // re-pushes.
                setFitMode(fitMode);
                applyAudioPrefs(); // re-assert mute/volume
                // The page's audio may come up later and reset the volume — re-assert a few times.
                view.postDelayed(GameTab.this::applyAudioPrefs, 1200);
                view.postDelayed(GameTab.this::applyAudioPrefs, 3500);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onReceivedTitle(WebView view, String title) {
                handleTitle(title);
            }

            // Forward the page console (incl. JS exceptions) to the event log.
            @Override public boolean onConsoleMessage(ConsoleMessage cm) {
                host.log("js:" + account.user, cm.message());
                // Returning true marks the message as handled by this client.
                return true;
            }
        });
    }

    /** Log in and point the WebView at the game page via the local proxy. */
    public void start() {
        // Login and URL resolution do network work, so they run on their own thread. Only the
        // WebView calls are posted back to the UI thread.
        new Thread(() -> {
            try {
                host.log("login", "start " + account.user);
                Protocol.LoginResult lr = Protocol.login(account.platform, account.user,
                        account.pass, account.serverId);
                if (!lr.ok || lr.gameUrl.isEmpty()) {
                    host.log("login", "fail " + account.user + ": " + lr.message);
                    return;
                }
                String gameReal = Protocol.resolveGameUrl(lr.gameUrl);
                if (gameReal == null) { host.log("login", "resolve fail " + account.user); return; }
                Matcher m = Pattern.compile("^(https?)://([^/]+)(/.*)?$").matcher(gameReal);
                if (!m.find()) return;
                String loc = "http://127.0.0.1:" + host.gatewayPort() + "/p/" + m.group(1) + "/"
                        + m.group(2) + (m.group(3) != null && !m.group(3).isEmpty() ? m.group(3) : "/");
                host.log("nav", account.user + " -> " + loc);
                // WebView methods belong on the UI thread, so loadUrl is posted, and loaded is set
                // in the same place.
                webView.post(() -> {
                    webView.loadUrl(loc);
                    loaded = true;
                });
            } catch (Exception e) {
                host.log("login", "exception " + account.user + ": " + e);
            }
        }, "login-" + account.user).start();
    }

    // ── Turn detection (title) ──────────────────────────────────────────

    /** Called for every new document title. Fires onTabTurn once per turn-title
     *  onset (latch released when a non-turn title arrives). */
    private void handleTitle(String title) {
        if (title == null) return;
        lastTitle = title;
        host.log("title:" + account.user, title);
        String tt = title.trim();
        // A title counts as a turn if its trimmed form contains one of these substrings or equals
        // the single character.
        boolean myTurn = tt.contains("轮到你") || tt.contains("出手了")
                || tt.contains("手了") || tt.equals("了");
        if (myTurn) {
            // Further turn titles while latched are ignored, so onTabTurn fires once until a
            // non-turn title clears the latch.
            if (!turnLatched) {
                turnLatched = true;
                lastTurnAt = System.currentTimeMillis();
                // A turn arriving within 1.5s of the previous one clearing is not fresh.
                boolean freshTurn = turnUnlatchedAt == 0
                        || (System.currentTimeMillis() - turnUnlatchedAt >= 1500);
                host.onTabTurn(GameTab.this, freshTurn);
            }
        } else if (turnLatched) {
            // Turn-over edge: armed for re-detection + record when the previous turn cleared.
            turnLatched = false;
            turnUnlatchedAt = System.currentTimeMillis();
        }
    }

    // ── Key and pointer input ────────────────────────────────────
    /** Send the PASS key (P) to the game. */
    public void dispatchPass() {
        fireKey("P");
    }

    /** Dispatch a full keydown/keypress/keyup sequence at the window for Space, Enter or P. */
    public void fireKey(String key) {
        String js =
            "(function(){try{var p=document.querySelector('ruffle-player');if(!p)return 'no-player';"
            + "if(!p.hasAttribute('tabindex'))p.setAttribute('tabindex','0');"
            + "try{p.focus();}catch(e){}"
            + "try{p.dispatchEvent(new FocusEvent('focusin',{bubbles:true}));}catch(e){}"
            + "var k='" + key + "',code={Space:'Space',Enter:'Enter',P:'KeyP'}[k]||'Space',"
            + "kc={Space:32,Enter:13,P:80}[k]||32,chr={Space:' ',Enter:'Enter',P:'p'}[k]||' ';"
            + "['keydown','keypress','keyup'].forEach(function(n){window.dispatchEvent("
            + "new KeyboardEvent(n,{key:chr,code:code,keyCode:kc,which:kc,"
            + "charCode:n==='keypress'?kc:0,bubbles:true,cancelable:true}));});return 'ok';}catch(e){return 'err '+e}})()";
        webView.evaluateJavascript(js, r -> host.log("fire", account.user + " key=" + key + " -> " + r));
    }

    /** Key-DOWN only (hold semantics); release with {@link #fireKeyUp}. */
    public void fireKeyDown(String key) {
        String js = keyEventJs(key, true);
        webView.evaluateJavascript(js, r -> host.log("fire", account.user + " keydown " + key + " -> " + r));
    }

    /** Key-UP releasing a held key. */
    public void fireKeyUp(String key) {
        String js = keyEventJs(key, false);
        webView.evaluateJavascript(js, r -> host.log("fire", account.user + " keyup " + key + " -> " + r));
    }

    /** Arrow-key DOWN (held until {@link #fireArrowUp}). */
    public void fireArrowDown(String key) {
        String js = keyEventJs(key, true);
        webView.evaluateJavascript(js, r -> host.log("move", account.user + " " + key + " down -> " + r));
    }

    public void fireArrowUp(String key) {
        String js = keyEventJs(key, false);
        webView.evaluateJavascript(js, r -> host.log("move", account.user + " " + key + " up -> " + r));
    }

    /** Shared builder for a single keydown or keyup with proper key codes. */
    private static String keyEventJs(String key, boolean down) {
        return "(function(){try{var p=document.querySelector('ruffle-player');if(!p)return 'no-player';"
            + "if(!p.hasAttribute('tabindex'))p.setAttribute('tabindex','0');"
            + "try{p.focus();}catch(e){}try{p.dispatchEvent(new FocusEvent('focusin',{bubbles:true}));}catch(e){}"
            + "var k='" + key + "',"
            + "code={Space:'Space',Enter:'Enter',P:'KeyP',ArrowLeft:'ArrowLeft',ArrowUp:'ArrowUp',"
            + "ArrowRight:'ArrowRight',ArrowDown:'ArrowDown'}[k]||'Space',"
            + "kc={Space:32,Enter:13,P:80,ArrowLeft:37,ArrowUp:38,ArrowRight:39,ArrowDown:40}[k]||32,"
            + "chr={Space:' ',Enter:'Enter',P:'p',ArrowLeft:'ArrowLeft',ArrowUp:'ArrowUp',"
            + "ArrowRight:'ArrowRight',ArrowDown:'ArrowDown'}[k]||' ';"
            + "window.dispatchEvent(new KeyboardEvent('" + (down ? "keydown" : "keyup") + "',"
            + "{key:chr,code:code,keyCode:kc,which:kc,bubbles:true,cancelable:true}));return 'ok';}catch(e){return 'err '+e}})()";
    }

    /** Digit key press 0-9; anything else is ignored. */
    public void fireDigit(char d) {
        if (d < '0' || d > '9') return;
        String js =
            "(function(){try{var p=document.querySelector('ruffle-player');if(!p)return 'no-player';"
            + "if(!p.hasAttribute('tabindex'))p.setAttribute('tabindex','0');"
            + "try{p.focus();}catch(e){}try{p.dispatchEvent(new FocusEvent('focusin',{bubbles:true}));}catch(e){}"
            + "var ch='" + d + "',code='Digit" + d + "',kc=" + ((int) d) + ";"
            + "['keydown','keypress','keyup'].forEach(function(n){window.dispatchEvent("
            + "new KeyboardEvent(n,{key:ch,code:code,keyCode:kc,which:kc,charCode:n==='keypress'?kc:0,"
            + "bubbles:true,cancelable:true}));});return 'ok';}catch(e){return 'err '+e}})()";
        webView.evaluateJavascript(js, r -> host.log("move", account.user + " key " + d + " -> " + r));
    }

    /** Letter key press a-z (case-insensitive); code "Key"+UPPER. */
    public void fireLetter(char l) {
        char lc = Character.toLowerCase(l);
        if (lc < 'a' || lc > 'z') return;
        char up = Character.toUpperCase(lc);
        String js =
            "(function(){try{var p=document.querySelector('ruffle-player');if(!p)return 'no-player';"
            + "if(!p.hasAttribute('tabindex'))p.setAttribute('tabindex','0');"
            + "try{p.focus();}catch(e){}try{p.dispatchEvent(new FocusEvent('focusin',{bubbles:true}));}catch(e){}"
            + "var ch='" + lc + "',code='Key" + up + "',kc=" + ((int) up) + ";"
            + "['keydown','keypress','keyup'].forEach(function(n){window.dispatchEvent("
            + "new KeyboardEvent(n,{key:ch,code:code,keyCode:kc,which:kc,charCode:n==='keypress'?kc:0,"
            + "bubbles:true,cancelable:true}));});return 'ok';}catch(e){return 'err '+e}})()";
        webView.evaluateJavascript(js, r -> host.log("key", account.user + " press " + lc + " -> " + r));
    }

    /** Synthesize a tap at (px,py) on the Ruffle canvas, in its 1000x600 design space.
     *  Dispatches BOTH pointer* and mouse* events so Ruffle's input listeners react. */
    public void fireTap(int px, int py) {
        String js =
            "(function(){try{var p=document.querySelector('ruffle-player');if(!p)return 'no-player';"
            + "var cv=(p.shadowRoot&&p.shadowRoot.querySelector('canvas'))||p;"
            + "var r=cv.getBoundingClientRect();"
            + "var sx=r.width/1000,sy=r.height/600;var cx=r.left+" + px + "*sx,cy=r.top+" + py + "*sy;"
            + "function ev(n,b){cv.dispatchEvent(new PointerEvent(n,{pointerId:1,pointerType:'touch',"
            + "isPrimary:true,clientX:cx,clientY:cy,bubbles:true,cancelable:true,button:b||0,buttons:b===0?1:0}));}"
            + "ev('pointerdown');ev('pointerup');"
            + "cv.dispatchEvent(new MouseEvent('mousedown',{clientX:cx,clientY:cy,bubbles:true}));"
            + "cv.dispatchEvent(new MouseEvent('mouseup',{clientX:cx,clientY:cy,bubbles:true}));"
            + "return 'ok';}catch(e){return 'err '+e}})()";
        webView.evaluateJavascript(js, r -> host.log("fire", account.user + " tap(" + px + "," + py + ") -> " + r));
    }

    /** Send a special key by name (Space/Enter/Tab/Esc/Backspace/Delete/Insert/Home/End/
     *  PageUp/PageDown/F1-F12/Arrow*) or a single character. */
    public void fireCustomKey(String key) {
        if (key == null || key.isEmpty()) return;
        // name -> {key, code, keyCode}. Everything else falls through to single-char handling.
        StringBuilder nameMap = new StringBuilder("{");
        String[][] n = {
            {"Space","Space","Space","32"},{"Enter","Enter","Enter","13"},{"Tab","Tab","Tab","9"},
            {"Escape","Escape","Escape","27"},{"Esc","Escape","Escape","27"},{"Backspace","Backspace","Backspace","8"},
            {"Delete","Delete","Delete","46"},{"Insert","Insert","Insert","45"},{"Home","Home","Home","36"},
            {"End","End","End","35"},{"PageUp","PageUp","PageUp","33"},{"PageDown","PageDown","PageDown","34"},
            {"ArrowUp","ArrowUp","ArrowUp","38"},{"ArrowDown","ArrowDown","ArrowDown","40"},
            {"ArrowLeft","ArrowLeft","ArrowLeft","37"},{"ArrowRight","ArrowRight","ArrowRight","39"}
        };
        for (String[] e : n) nameMap.append("'").append(e[0]).append("':['").append(e[1]).append("','")
            .append(e[2]).append("',").append(e[3]).append("],");
        // Function keys get keyCode 111+i: F1 is 112, F12 is 123.
        for (int i = 1; i <= 12; i++) nameMap.append("'F").append(i).append("':['F").append(i)
            .append("','F").append(i).append("',").append(111 + i).append("],");
        nameMap.append("}");
        String js =
            "(function(){try{var p=document.querySelector('ruffle-player');if(!p)return 'no-player';"
            + "if(!p.hasAttribute('tabindex'))p.setAttribute('tabindex','0');"
            + "try{p.focus();}catch(e){}try{p.dispatchEvent(new FocusEvent('focusin',{bubbles:true}));}catch(e){}"
            + "var spec=" + nameMap + ",k=" + jsString(key) + ",key=null,code=null,kc=0;"
            + "if(spec[k]){key=spec[k][0];code=spec[k][1];kc=spec[k][2];}"
            + "else if(k.length===1){var u=k.toUpperCase();if(/[A-Z]/.test(u)){key=k;code='Key'+u;kc=u.charCodeAt(0);}"
            + "else if(/[0-9]/.test(k)){key=k;code='Digit'+k;kc=k.charCodeAt(0);}"
            + "else{key=k;code='';kc=0;}}else{key=k;code=k;kc=0;}"
            + "['keydown','keypress','keyup'].forEach(function(n){window.dispatchEvent(new KeyboardEvent(n,"
            + "{key:key,code:code,keyCode:kc,which:kc,charCode:n==='keypress'?kc:0,bubbles:true,cancelable:true}));});"
            + "return 'ok '+key;}catch(e){return 'err '+e}})()";
        webView.evaluateJavascript(js, r -> host.log("fire", account.user + " customKey(" + key + ") -> " + r));
    }

    /** Type text into the game as one keydown per character (line breaks skipped). */
    public void injectText(String text) {
        if (text == null || text.isEmpty()) return;
        String js =
            "(function(){try{var p=document.querySelector('ruffle-player');if(!p)return 'no-player';"
            + "if(!p.hasAttribute('tabindex'))p.setAttribute('tabindex','0');"
            + "try{p.focus();}catch(e){}try{p.dispatchEvent(new FocusEvent('focusin',{bubbles:true}));}catch(e){}"
            + "var s=" + jsString(text) + ",n=0;"
            + "for(var i=0;i<s.length;){var cp=s.codePointAt(i);var ch=String.fromCodePoint(cp);i+=ch.length;"
            + "if(ch==='\\r'||ch==='\\n')continue;"
            + "window.dispatchEvent(new KeyboardEvent('keydown',{key:ch,code:'',keyCode:0,which:0,"
            + "bubbles:true,cancelable:true}));n++;}"
            + "return 'ok '+n;}catch(e){return 'err '+e}})()";
        webView.evaluateJavascript(js, r -> host.log("voice", account.user + " fill -> " + r));
    }

    /** JSON-ish string literal for embedding arbitrary text into the eval'd script. */
    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\t': sb.append("\\t"); break;
                case '\r': sb.append("\\r"); break;
                default: if (c < 0x20 || c == 0x2028 || c == 0x2029)
                             sb.append(String.format("\\u%04x", (int) c));
                         else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Pick a map point by tapping the live game canvas: arm a one-shot pointerdown
     * capture on the canvas; when the user taps it, convert that to 1000x600 and
     * report via DDTNative.onPick.
     */
    public void pickPoint() {
        String js =
            "(function(){try{if(window.__ddtPick)return 'busy';"
            + "var p=document.querySelector('ruffle-player');if(!p)return 'no-player';window.__ddtPick=true;"
            + "var cv=(p.shadowRoot&&p.shadowRoot.querySelector('canvas'))||p;"
            + "cv.addEventListener('pointerdown',function h(e){"
            + "var r=cv.getBoundingClientRect();var sx=r.width/1000,sy=r.height/600;"
            + "var x=Math.round((e.clientX-r.left)/sx),y=Math.round((e.clientY-r.top)/sy);"
            + "cv.removeEventListener('pointerdown',h,true);window.__ddtPick=false;"
            + "try{DDTNative.onPick(x,y);}catch(err){}},true);return 'picking';"
            + "}catch(e){return 'err '+e}})()";
        webView.evaluateJavascript(js, r -> host.log("pick", account.user + " -> " + r));
    }

    /** Set the player volume (0..1) through the page hook and remember it as desired. */
    public void setVolume(float volume) {
        // Stored before the script runs, so applyAudioPrefs re-asserts this level after a reload
        // even if the hook was missing now.
        desiredVolume = volume;
        String js = "(function(){try{return window.__ddtSetVolume?window.__ddtSetVolume("
            + volume + "):'no-hook';}catch(e){return 'err '+e}})()";
        webView.evaluateJavascript(js, r -> host.log("audio", account.user + " vol " + volume + " " + r));
    }

    /** Re-assert the desired volume + audio on/off state — cheap and idempotent. Called on
     *  page load and re-fired a few times because the page's audio initializes asynchronously. */
    private void applyAudioPrefs() {
        String js = "(function(){try{"
            + "if(window.__ddtSetVolume)window.__ddtSetVolume(" + desiredVolume + ");"
            + "if(window.__ddtAudioSet)window.__ddtAudioSet(" + desiredAudioOn + ");"
            + "return 'ok';}catch(e){return 'err '+e}})()";
        webView.evaluateJavascript(js, r -> host.log("audio",
                account.user + " prefs vol=" + desiredVolume + " on=" + desiredAudioOn + " -> " + r));
    }

    /** Toggle the soft keyboard for Ruffle's virtual-keyboard input: close it if the IME
     *  is accepting text, otherwise focus the input and show the IME. */
    public void toggleIme() {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        webView.post(() -> {
            // isAcceptingText is the open or closed test. Closing clears __ddtForceIme before
            // hiding the IME, so the page no longer allows it.
            if (imm != null && imm.isAcceptingText()) {
                // Close: blur the virtual-keyboard input and hide the IME.
                webView.evaluateJavascript(
                        "(function(){try{window.__ddtForceIme=false;"
                        + "var p=document.querySelector('ruffle-player');"
                        + "var i=p&&p.shadowRoot&&p.shadowRoot.getElementById('virtual-keyboard');"
                        + "if(i)i.blur();return 'ok';}catch(e){return 'err '+e}})()",
                        r -> host.log("ime", account.user + " close " + r));
                imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                return;
            }
            // Open: let the page allow the IME for now.
            webView.evaluateJavascript("(function(){try{window.__ddtForceIme=true;"
                    + "try{window.dispatchEvent(new Event('pointerdown'));}catch(e){}return 'ok';}catch(e){return 'err '+e}})()",
                    null);
            // If the chat input isn't active yet, Enter opens it first.
            checkChatInputFocused(typing -> {
                // Enter is sent only when the chat input is not active yet. The longer 600 ms
                // delay gives the game time to open it before the virtual keyboard is focused.
                if (!typing) fireKey("Enter");
                webView.postDelayed(() -> {
                    webView.requestFocus();
                    webView.evaluateJavascript(
                            "(function(){try{"
                            + "var p=document.querySelector('ruffle-player');"
                            + "if(!p)return 'no-player';"
                            + "var i=p.shadowRoot&&p.shadowRoot.getElementById('virtual-keyboard');"
                            + "if(!i)return 'no-input';"
                            + "i.focus();"
                            + "return 'ok';}catch(e){return 'err '+e}})()",
                            r -> {
                        host.log("ime", account.user + " open " + r);
                        if (imm == null) return;
                        try {
                            // restartInput only when the WebView holds focus, so the IME picks up
                            // the newly focused input before showSoftInput.
                            if (webView.hasFocus()) imm.restartInput(webView);
                            imm.showSoftInput(webView, 0);
                            host.log("ime", account.user + " imm active=" + imm.isActive()
                                    + " accept=" + imm.isAcceptingText()
                                    + " webFocus=" + webView.hasFocus());
                        } catch (Exception e) { host.log("ime", account.user + " show fail " + e); }
                    });
                    // Safety disarm of the forced IME allowance.
                    webView.postDelayed(() -> webView.evaluateJavascript(
                            "window.__ddtForceIme=false", null), 8000);
                }, typing ? 150 : 600);
            });
        });
    }

    /** IME policy toggle (see blockIme). */
    public void setBlockGameIme(boolean block) {
        blockIme = block;
        applyImeBlock();
    }

    /** Push the IME policy to the page and, when blocking, blur the virtual keyboard
     *  if it currently has focus. Runs on every page load. */
    private void applyImeBlock() {
        String js = "(function(){try{window.__ddtBlockIme=" + (blockIme ? "true" : "false") + ";"
                + "if(window.__ddtBlockIme){var p=document.querySelector('ruffle-player');"
                + "if(p&&p.shadowRoot){var i=p.shadowRoot.getElementById('virtual-keyboard');"
                + "if(i&&i===p.shadowRoot.activeElement){try{i.blur();}catch(e){}}}}"
                + "return 'ok';}catch(e){return 'err '+e}})()";
        webView.evaluateJavascript(js, null);
    }

    /** Re-fit the game to its current container rect. */
    public void refitNow() {
        webView.evaluateJavascript("window.__ddtFitNow?window.__ddtFitNow():'no-fit'",
                r -> host.log("fit", account.user + " " + r));
    }

    /** Apply the fit mode. Pushed now, again on page load, and via delayed re-pushes
     *  in case the page's fit hook isn't ready yet or the layout changes shortly after. */
    public void setFitMode(String mode) {
        fitMode = mode;
        String js = "window.__ddtSetFit && window.__ddtSetFit('" + mode + "')";
        webView.evaluateJavascript(js, null);
        // Staggered re-pushes.
        long[] delays = {800, 2500, 6000};
        // Every call schedules three more pushes at 0.8 s, 2.5 s and 6 s. Each push sends the mode
        // current when it runs, so a pending push from an earlier call cannot revert a later mode.
        for (final long d : delays) webView.postDelayed(() -> webView.evaluateJavascript(
                "window.__ddtSetFit && window.__ddtSetFit('" + fitMode + "')", null), d);
    }

    public void onResume() { resumeNow(); }

    /** Whether this tab is currently foregrounded. */
    public boolean isForeground() { return foreground; }

    /** Bring this tab to the foreground: resume its WebView and Ruffle player.
     *  Suspension is via the page shim's window.__ddtPause/__ddtResume. */
    public void resumeNow() {
        foreground = true;
        // The native tick stops before the page resumes, so the two drivers do not run together.
        stopBackgroundTick();
        webView.onResume();
        // onPause stored volume 0; the foreground level follows the account's mute.
        desiredVolume = muted ? 0 : 1f;
        desiredAudioOn = true;        // foreground = audible
        applyAudioPrefs();
        webView.evaluateJavascript(
            "window.__ddtResume&&window.__ddtResume()",
            r -> host.log("resume", account.user + " " + r));
        // Resume again shortly after, covering a player that wasn't ready on the first call.
        webView.postDelayed(() -> webView.evaluateJavascript(
                "window.__ddtResume&&window.__ddtResume()", null), 300);
        webView.postDelayed(() -> webView.evaluateJavascript(
                "window.__ddtResume&&window.__ddtResume()", null), 1200);
        startRenderWatch(); // watch for stalled frames while in the foreground
    }

    /** Send this tab to the background. */
    public void onPause() {
        foreground = false;
        // The watchdog stops first, so a late read cannot resume the page after it is paused.
        stopRenderWatch();
        host.log("pause", account.user);
        // Mute first, then suspend the player.
        setVolume(0);
        webView.evaluateJavascript("window.__ddtPause&&window.__ddtPause()", null);
        // Drive the paused page via native ticks until it returns to front.
        startBackgroundTick();
    }

    // ── Native background tick ──
    // While the page is paused, a main-thread handler calls window.__ddtBgTick every 100ms.
    private final Handler bgHandler = new Handler(Looper.getMainLooper());
    private int bgOk, bgErr, bgPaused;
    private boolean bgTicking;
    private final Runnable bgTick = new Runnable() {
        @Override public void run() {
            if (!bgTicking) return;
            webView.evaluateJavascript("window.__ddtBgTick&&window.__ddtBgTick()", r -> {
                // A null reply, a missing player or an error counts as a failure. bgErr is only
                // reset by debugBackgroundTick, so at most three failures are logged.
                if (r == null || r.contains("no-player") || r.contains("err")) {
                    bgErr++;
                    if (bgErr <= 3) host.log("perf", account.user + " bg tick fail: " + r);
                } else {
                    bgOk++;
                    // Only logged (first few times), not acted on.
                    if (r.contains("play=false")) {
                        // bgPaused resets on any playing reply, so up to three paused reports are
                        // logged per paused streak.
                        bgPaused++;
                        if (bgPaused <= 3)
                            host.log("perf", account.user + " bg tick but paused");
                    } else bgPaused = 0;
                }
            });
            // Reposts itself every 100 ms. The bgTicking check at the top ends the chain even when
            // a run has already been dequeued.
            bgHandler.postDelayed(this, 100); // 10Hz native tick
        }
    };
    /**
     * The guard stops a second call from starting a second 100 ms chain.
     */
    private void startBackgroundTick() { if (bgTicking) return; bgTicking = true; bgHandler.postDelayed(bgTick, 100); }
    /**
     * Clears the flag and removes the pending post, so neither a queued run nor the next repost
     * continues.
     */
    private void stopBackgroundTick() { bgTicking = false; bgHandler.removeCallbacks(bgTick); }

    // ── Render watchdog ──────────────────────────────────────
    // While a tab is foregrounded, read the page's render state once a second. If the rAF
    // counter stops advancing while a player exists (2 reads when hidden, 5 otherwise),
    // pause the page and fall back to the native tick; when frames flow again, resume.
    private final Handler watchHandler = new Handler(Looper.getMainLooper());
    private boolean watching, watchFallback;
    private int watchStalled;
    private double watchLastRaf = -1;
    private final Runnable watchTick = new Runnable() {
        @Override public void run() {
            if (!watching) return;
            webView.evaluateJavascript(
                    "window.__ddtRenderState&&window.__ddtRenderState()", r -> {
                // Replies arrive asynchronously. Without this check, a reply landing after
                // stopRenderWatch could pause the page or start the native tick on a tab already
                // sent to the background.
                if (!watching) return; // onPause raced this reply
                boolean hidden = r != null && r.contains("\"hidden\":true");
                boolean hasPlayer = r != null && r.contains("\"hasPlayer\":true");
                // Pull the raf count so it can be compared across ticks.
                double raf = -1;
                if (r != null) {
                    int at = r.indexOf("\"raf\":");
                    if (at >= 0) {
                        // `"raf":` is six characters, so s lands on the first digit. The scan
                        // takes only digits and dots, so {"raf":1234.5,"hidden":false} yields
                        // 1234.5. A missing or unparsable value leaves raf at -1.
                        int s = at + 6, e = s;
                        while (e < r.length() && (Character.isDigit(r.charAt(e)) || r.charAt(e) == '.')) e++;
                        try { raf = Double.parseDouble(r.substring(s, e)); } catch (Exception ignored) {}
                    }
                }
                // A read without a raf value counts as neither flowing nor stalled. It still
                // resets watchLastRaf to -1, so the next valid read counts as flowing and clears
                // the stall count.
                boolean flowing = raf >= 0 && raf != watchLastRaf;
                watchLastRaf = raf;
                if (flowing) {
                    watchStalled = 0;
                    // Undoes the stall fallback only. The volume comes from muted, not from
                    // desiredVolume, so a level set through setVolume is not restored here.
                    if (watchFallback) {                  // frames flowing again → back to rAF
                        watchFallback = false;
                        stopBackgroundTick();
                        host.log("perf", account.user + " frames back -> rAF");
                        webView.evaluateJavascript("window.__ddtResume&&window.__ddtResume()", null);
                        setVolume(muted ? 0 : 1f);
                    }
                } else if (raf >= 0 && hasPlayer) {
                    watchStalled++;
                    // At one read per second, the fallback starts after about 2 s of unchanged
                    // frames when the page reports hidden, and about 5 s otherwise. watchStalled
                    // keeps counting past the threshold, but watchFallback makes the switch happen
                    // once.
                    int need = hidden ? 2 : 5;
                    if (!watchFallback && watchStalled >= need) {
                        watchFallback = true;
                        host.log("perf", account.user + " no frames (" + (hidden ? "hidden" : "stalled") + ") -> native tick");
                        webView.evaluateJavascript("window.__ddtPause&&window.__ddtPause()", null);
                        startBackgroundTick();
                        setVolume(0);
                    }
                }
            });
            watchHandler.postDelayed(this, 1000);
        }
    };
    /**
     * The first read comes 1.5 s after resume. watchLastRaf restarts at -1, so the first valid raf
     * counts as flowing and is never compared with a count from before the pause.
     */
    private void startRenderWatch() { if (watching) return; watching = true; watchStalled = 0; watchLastRaf = -1; watchHandler.postDelayed(watchTick, 1500); }
    private void stopRenderWatch() { watching = false; watchHandler.removeCallbacks(watchTick); }

    /** Set the page's battle-mode flag. */
    public void setBattleMode(boolean on) {
        webView.evaluateJavascript("window.__ddtBattleMode=" + (on ? "true" : "false"), null);
    }

    /** Log the page's render info snapshot. */
    public void logRenderInfo() {
        webView.evaluateJavascript("window.__ddtRenderInfo&&window.__ddtRenderInfo()",
                r -> host.log("perf", account.user + " render " + r));
    }

    /** Async probe: is the Ruffle player ready? Delivered on the UI thread as a boolean. */
    public void checkRuffleReady(java.util.function.Consumer<Boolean> cb) {
        // `a&&b()?'Y':'N'` parses as `(a&&b())?'Y':'N'`, so a missing hook reads as 'N'. The reply
        // is JSON-quoted, hence contains("Y") and not equals.
        webView.evaluateJavascript("window.__ddtRuffleReady&&window.__ddtRuffleReady()?'Y':'N'",
                r -> cb.accept(r != null && r.contains("Y")));
    }

    /** Async probe: is the game's chat input active? */
    public void checkChatInputFocused(java.util.function.Consumer<Boolean> cb) {
        webView.evaluateJavascript("window.__ddtChatInputActive&&window.__ddtChatInputActive()?'Y':'N'",
                r -> cb.accept(r != null && r.contains("Y")));
    }

    /** DEBUG-ONLY: pause the WebView and page, run the native tick for {@code durationMs},
     *  then stop, resume and log the ok/error counts. */
    public void debugBackgroundTick(long durationMs) {
        bgOk = 0; bgErr = 0;
        // Unlike onPause, this also pauses the WebView itself, to test the tick with it paused.
        // The counts are reset so the log covers only this run.
        webView.onPause();
        webView.evaluateJavascript("window.__ddtPause&&window.__ddtPause()", null);
        startBackgroundTick();
        bgHandler.postDelayed(() -> {
            stopBackgroundTick();
            webView.onResume();
            webView.evaluateJavascript("window.__ddtResume&&window.__ddtResume()", null);
            host.log("perf", account.user + " bg tick test ok=" + bgOk + " err=" + bgErr);
        }, durationMs);
    }

    public void destroy() {
        // Both handlers are stopped first, so no queued tick touches the WebView after destroy.
        stopBackgroundTick();
        stopRenderWatch();
        try { webView.destroy(); } catch (Exception ignored) {}
    }

    /** Bridge for the in-page shims: onTurn, onTitle, getAutoPass,
     *  onPick(x,y) (a point the user tapped on the canvas), log(msg). */
    public class Bridge {
        // The page calls these on a WebView thread; titles are handled on the UI thread, as the
        // chrome client's are, so the latch has one thread.
        @JavascriptInterface public void onTurn() {
            // Re-derive from the last title.
            webView.post(() -> handleTitle(lastTitle));
        }
        @JavascriptInterface public void onTitle(String t) {
            webView.post(() -> handleTitle(t));
        }
        @JavascriptInterface public String getAutoPass() {
            // Returned as the string "1" or "0" for the page script.
            return autoPass ? "1" : "0";
        }

        @JavascriptInterface public void onPick(int x, int y) {
            host.log("pick", account.user + " picked (" + x + "," + y + ")");
            // Stored before the UI callback is posted, so onFirePointPicked can already read it.
            pickedPoint = new int[]{x, y};
            final MainActivity ma = (MainActivity) ctx;
            // JavascriptInterface methods run on a WebView background thread, not the UI thread,
            // so the activity callback is posted with runOnUiThread.
            ma.runOnUiThread(() -> ma.onFirePointPicked(x, y));
        }
        @JavascriptInterface public void log(String msg) {
            host.log("page:" + account.user, msg);
        }
    }

    /** Last picked point: {x,y} in the 1000x600 space. */
    public volatile int[] pickedPoint;
}
