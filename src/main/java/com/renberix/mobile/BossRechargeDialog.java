/*
 * Runs a points top-up flow inside a dialog: it shows a QQ-number and e-mail-code login, or, when
 * a token for the current zone is already stored, goes straight to the product catalog. Once the
 * catalog and an Alipay channel are loaded, the user picks an amount chip, the price is quoted by
 * the server, and the pay button creates a shop order and opens its pay page in an outside app. A
 * poll loop then reads the shop order until it is paid, reports payment, and reads the intent
 * until it succeeds or closes, at which point onCredited runs. All timers share one main-looper
 * Handler. The dismissed, busy, created and sequence fields make late callbacks do nothing.
 */
package com.renberix.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 积分充值弹窗（支付宝）：登录 → 选面值 → 在系统浏览器打开支付页 →
 * 轮询 shop-status，paid 后调 notify-paid → 轮询 intent 终态 succeeded → 回调刷新积分。
 *
 * 网络请求在 BossRechargeClient；本类只做界面 + 状态机。
 */
public class BossRechargeDialog {

    /**
     * ARGB colours for the hand-built views; each is fully opaque because the top byte is FF.
     */
    private static final int C_TEXT = 0xFFE6EDF7;
    private static final int C_HINT = 0xFF8FA3BF;
    private static final int C_BORDER = 0xFF2A3441;
    private static final int C_BTN = 0xFF232B36;
    private static final int C_ACCENT = 0xFF2A6FD6;
    private static final int C_ERR = 0xFFFF6B6B;
    private static final int C_OK = 0xFF66BB6A;

    /**
     * Poll spacing and cap: 12 * 60 * 1000 = 720000 ms, so a 3000 ms interval gives at most about
     * 240 rounds before schedule() gives up.
     */
    private static final long POLL_MS = 3000;
    private static final long POLL_MAX_MS = 12 * 60 * 1000; // 12 分钟上限
    private static final long LOGIN_POLL_MS = 1200;

    /**
     * The Activity supplies the Context for every view, resource lookup and startActivity call, so
     * the dialog must not outlive it.
     */
    private final Activity activity;
    private final BossRechargeClient client;
    /**
     * One Handler on the main looper carries both the resend countdown and the poll timer, so
     * stopPolling() also cancels any countdown tick still pending.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The zone is read once in the constructor, and every session, catalog, notify and intent call
     * is keyed by it.
     */
    private final String zone;
    private final String presetQq;
    private final Runnable onCredited;

    /**
     * Assigned in show() after build() has run, so nothing in build() may touch it.
     */
    private Dialog dialog;

    // 视图引用
    private LinearLayout loginBox;
    private EditText qqInput;
    private EditText codeInput;
    private Button sendBtn;
    private TextView loginBtn;
    private TextView loginStatus;
    private LinearLayout productBox;
    private LinearLayout productRow;
    /**
     * Holds one chip per non-null product, in the same order the chips were added to productRow;
     * select() walks it to repaint highlights.
     */
    private final List<TextView> chips = new ArrayList<>();
    private TextView priceLine;
    private TextView payBtn;
    private TextView statusLine;

    // 业务状态
    private JSONObject catalog;
    /**
     * Copied from the catalog response; shopToken keys every shop call, and permit must be
     * non-empty before channels are loaded at all.
     */
    private String shopToken = "", userContact = "", permit = "";
    /**
     * Stays 0 until an enabled Alipay channel is found; a value of 0 or less keeps the pay button
     * disabled and stops quote() from running.
     */
    private int channelId = 0;
    private JSONObject selected;
    /**
     * Starts as the product's unit price and is replaced by the quoted total when the quote comes
     * back positive.
     */
    private long totalCents = 0;
    /**
     * tradeNo and payUrl come from the shop order; intentId comes from either notifyPaid call.
     * pollOnce() picks its phase by which of these are non-empty.
     */
    private String tradeNo = "", payUrl = "", intentId = "";
    /**
     * Becomes true only when the final notifyPaid succeeds. After that, polling reads the intent
     * instead of the shop status.
     */
    private boolean paidNotified = false;
    private boolean polling = false;
    /**
     * Wall-clock start of the current poll run; schedule() compares elapsed time against
     * POLL_MAX_MS.
     */
    private long pollStartedAt = 0;

    /**
     * A null preset QQ becomes an empty string so it can be passed straight to EditText.setText in
     * build().
     */
    private BossRechargeDialog(Activity activity, String presetQq, Runnable onCredited) {
        this.activity = activity;
        this.zone = new BossSiteClient(activity).zone();
        this.presetQq = presetQq == null ? "" : presetQq;
        this.onCredited = onCredited;
        this.client = new BossRechargeClient(activity);
    }

    /**
     * Single entry point: builds the content, wraps it in a NiceDialog titled with the zone label,
     * shows it, and picks the starting screen.
     */
    public static void show(Activity activity, String presetQq, Runnable onCredited) {
        BossRechargeDialog self = new BossRechargeDialog(activity, presetQq, onCredited);
        self.dialog = NiceDialog.create(activity)
                .title("积分充值 · " + BossSiteClient.zoneLabel(self.zone))
                .closable(true)
                .maxHeight(0.92f)
                .content(self.build())
                .create();
        // Dismissing sets dismissed, which every network callback checks first, and clears all
        // pending Handler work, so nothing updates views that are gone.
        self.dialog.setOnDismissListener(d -> {
            self.dismissed = true;
            self.stopPolling();
        });
        self.dialog.show();

        // A stored token for this zone skips login. Otherwise the login form is shown and the
        // catalog is loaded only after login succeeds.
        if (self.client.hasToken(self.zone)) {
            self.showProducts();
            self.loadCatalog();
        } else {
            self.showLogin();
        }
    }

    /**
     * Set only by the dismiss listener and never reset, so one instance serves a single showing.
     */
    private boolean dismissed = false;

    // ========== 构建 UI ==========

    private LinearLayout build() {
        // Builds the whole view tree up front with both sections hidden;
        // showLogin()/showProducts() later toggle which one is visible.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(4), dp(16), dp(8));

        TextView intro = new TextView(activity);
        intro.setText("仅支持支付宝。付款后系统自动核验并到账，只充值到当前区服账号。");
        intro.setTextColor(C_HINT);
        intro.setTextSize(12);
        intro.setLineSpacing(dp(2), 1f);
        root.addView(intro);

        // ---- 登录区 ----
        loginBox = new LinearLayout(activity);
        loginBox.setOrientation(LinearLayout.VERTICAL);
        // Hidden until show() decides whether a login is needed.
        loginBox.setVisibility(View.GONE);
        TextView loginTitle = new TextView(activity);
        loginTitle.setText("首次充值需登录官网账号（验证码发到 QQ 邮箱）");
        loginTitle.setTextColor(C_TEXT);
        loginTitle.setTextSize(13);
        loginTitle.setPadding(0, dp(10), 0, dp(4));
        loginBox.addView(loginTitle);

        LinearLayout qqRow = new LinearLayout(activity);
        qqRow.setOrientation(LinearLayout.HORIZONTAL);
        qqRow.setGravity(Gravity.CENTER_VERTICAL);
        qqInput = new EditText(activity);
        qqInput.setHint("QQ 号");
        qqInput.setTextSize(14);
        qqInput.setSingleLine(true);
        qqInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        qqInput.setText(presetQq);
        // A weight of 1 with a width of 0 lets the QQ field take all the row width the send button
        // leaves.
        qqRow.addView(qqInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        sendBtn = new Button(activity);
        sendBtn.setText("获取验证码");
        sendBtn.setTextSize(12);
        sendBtn.setAllCaps(false);
        sendBtn.setMinHeight(0);
        sendBtn.setMinimumHeight(0);
        sendBtn.setPadding(dp(10), dp(4), dp(10), dp(4));
        sendBtn.setOnClickListener(v -> sendCode());
        qqRow.addView(sendBtn);
        loginBox.addView(qqRow);

        codeInput = new EditText(activity);
        codeInput.setHint("6 位验证码");
        codeInput.setTextSize(14);
        codeInput.setSingleLine(true);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter caps typing at 6 digits, matching the exact-length check in login().
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        loginBox.addView(codeInput);

        loginBtn = bigAction("登录官网账号", true);
        loginBtn.setOnClickListener(v -> login());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        llp.topMargin = dp(6);
        loginBox.addView(loginBtn, llp);

        loginStatus = new TextView(activity);
        loginStatus.setTextColor(C_HINT);
        loginStatus.setTextSize(12);
        loginStatus.setPadding(0, dp(6), 0, 0);
        loginBox.addView(loginStatus);
        root.addView(loginBox);

        // ---- 商品区 ----
        productBox = new LinearLayout(activity);
        productBox.setOrientation(LinearLayout.VERTICAL);
        // Hidden until a stored token or a successful login calls showProducts().
        productBox.setVisibility(View.GONE);

        productRow = new LinearLayout(activity);
        productRow.setOrientation(LinearLayout.HORIZONTAL);
        productRow.setPadding(0, dp(10), 0, 0);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        // The chips sit in a horizontal scroller so any number of products fits on one row.
        scroll.addView(productRow);
        productBox.addView(scroll);

        priceLine = new TextView(activity);
        priceLine.setText("应付金额：—");
        priceLine.setTextColor(C_TEXT);
        priceLine.setTextSize(14);
        priceLine.setPadding(0, dp(12), 0, 0);
        productBox.addView(priceLine);

        payBtn = bigAction("去支付宝付款", true);
        // The same button does two jobs: before an order exists it creates one, and afterwards it
        // reopens the pay page for the existing order instead of placing a second order.
        payBtn.setOnClickListener(v -> {
            if (created) openPayPage();
            else createOrder();
        });
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        pp.topMargin = dp(10);
        productBox.addView(payBtn, pp);

        statusLine = new TextView(activity);
        statusLine.setTextColor(C_HINT);
        statusLine.setTextSize(12);
        statusLine.setPadding(0, dp(10), 0, 0);
        productBox.addView(statusLine);

        TextView reopen = new TextView(activity);
        reopen.setText("已付款？点此查询到账状态");
        reopen.setTextColor(C_ACCENT);
        reopen.setTextSize(12);
        reopen.setPadding(0, dp(8), 0, 0);
        reopen.setOnClickListener(v -> {
            // A manual check makes one request once polling has stopped or timed out, and
            // schedule() then returns at once. While polling runs, its loop already checks, so a
            // tap starts no second loop.
            if (!polling && (!intentId.isEmpty() || !tradeNo.isEmpty())) pollOnce();
        });
        productBox.addView(reopen);
        root.addView(productBox);

        // 选定商品前先禁用支付按钮
        setPayEnabled(false);
        // The pay button starts disabled. It is enabled only after select() or quote() finds a
        // channel and a positive amount.
        return root;
    }

    /**
     * Builds a rounded TextView used as a button; primary ones are filled with the accent colour
     * and white text, the others are dark with a 1dp border.
     */
    private TextView bigAction(String text, boolean primary) {
        TextView b = new TextView(activity);
        b.setText(text);
        b.setTextSize(15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setFocusable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        if (primary) {
            bg.setColor(C_ACCENT);
            b.setTextColor(0xFFFFFFFF);
        } else {
            bg.setColor(C_BTN);
            bg.setStroke(dp(1), C_BORDER);
            b.setTextColor(C_TEXT);
        }
        b.setBackground(bg);
        return b;
    }

    /**
     * Background for a product chip; the selected chip is filled with the accent colour, and the
     * others are outlined like secondary buttons.
     */
    private GradientDrawable chipBg(boolean active) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(8));
        if (active) {
            g.setColor(C_ACCENT);
        } else {
            g.setColor(C_BTN);
            g.setStroke(dp(1), C_BORDER);
        }
        return g;
    }

    private void showLogin() {
        loginBox.setVisibility(View.VISIBLE);
        productBox.setVisibility(View.GONE);
    }

    private void showProducts() {
        loginBox.setVisibility(View.GONE);
        productBox.setVisibility(View.VISIBLE);
    }

    // ========== 登录 ==========

    private int countGen = 0;

    /**
     * Sends a login code to the entered QQ number; the send button stays disabled from the request
     * until the 60-second countdown ends, or until the request fails.
     */
    private void sendCode() {
        String qq = qqInput.getText().toString().trim();
        // The pattern accepts a non-zero first digit plus 4 to 11 more digits, so 5 to 12 digits
        // in all; for example 01234 is rejected and 12345 passes.
        if (!qq.matches("^[1-9][0-9]{4,11}$")) {
            loginStatus.setText("请输入 5~12 位 QQ 号");
            loginStatus.setTextColor(C_ERR);
            return;
        }
        sendBtn.setEnabled(false);
        loginStatus.setText("正在发送验证码…");
        loginStatus.setTextColor(C_HINT);
        client.sendCode(zone, qq, new BossRechargeClient.Result<String>() {
            @Override public void ok(String m) {
                loginStatus.setText("验证码已发送到 " + qq + "@qq.com 邮箱");
                loginStatus.setTextColor(C_OK);
                // The countdown, not this callback, re-enables the send button, so a new code
                // cannot be requested for 60 seconds.
                countdown(60);
            }
            @Override public void fail(String m, int s, String r) {
                sendBtn.setEnabled(true);
                loginStatus.setText("发送失败："+m);
                loginStatus.setTextColor(C_ERR);
            }
        });
    }

    /**
     * Each call bumps countGen, so an older countdown chain sees a stale gen on its next tick and
     * stops instead of running alongside the new one.
     */
    private void countdown(int sec) {
        int gen = ++countGen;
        countdownTick(sec, gen);
    }

    // gen 与当前代次不符时，旧的倒计时直接停止
    private void countdownTick(int sec, int gen) {
        if (gen != countGen) return;
        if (sec <= 0) { sendBtn.setText("获取验证码"); sendBtn.setEnabled(true); return; }
        sendBtn.setText("重新发送（" + sec + "s）");
        // Re-posts itself one second later with sec - 1; at 0 the button text is reset and the
        // button is enabled again.
        ui.postDelayed(() -> countdownTick(sec - 1, gen), 1000);
    }

    /**
     * Checks the QQ pattern and the 6-digit code locally, then logs in. On success it stores the
     * session for this zone and moves on to the catalog.
     */
    private void login() {
        String qq = qqInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        if (!qq.matches("^[1-9][0-9]{4,11}$")) {
            loginStatus.setText("请输入 5~12 位 QQ 号");
            loginStatus.setTextColor(C_ERR);
            return;
        }
        if (code.length() != 6) {
            loginStatus.setText("请输入 6 位验证码");
            loginStatus.setTextColor(C_ERR);
            return;
        }
        // Dimmed and disabled while the request is in flight, so repeated taps send no second
        // login.
        loginBtn.setEnabled(false); loginBtn.setAlpha(0.6f);
        loginStatus.setText("正在登录…");
        loginStatus.setTextColor(C_HINT);
        client.login(zone, qq, code, new BossRechargeClient.Result<String>() {
            @Override public void ok(String t) {
                loginBtn.setEnabled(true); loginBtn.setAlpha(1f);
                // 保存登录 token 和 qq
                client.saveSession(zone, t, qq);
                // The used code is cleared so a later visit to the login form starts empty.
                codeInput.setText("");
                hideKeyboard();
                showProducts();
                loadCatalog();
            }
            @Override public void fail(String m, int s, String r) {
                loginBtn.setEnabled(true); loginBtn.setAlpha(1f);
                loginStatus.setText("登录失败："+m);
                loginStatus.setTextColor(C_ERR);
            }
        });
    }

    // ========== 商品 / 报价 ==========

    private void loadCatalog() {
        // Reads the catalog with the zone token. The checks run in order (entry enabled, permit
        // present, products present), and only when all pass are channels loaded.
        setStatus("正在读取充值商品…", C_HINT);
        client.fetchCatalog(zone, client.token(zone), new BossRechargeClient.Result<JSONObject>() {
            @Override public void ok(JSONObject d) {
                // Fields are stored before the checks, so renderProducts() can still draw the
                // chips later even if a check stops the flow here.
                catalog = d;
                shopToken = d.optString("shop_token", "");
                userContact = d.optString("user_contact", "");
                permit = d.optString("postpay_permit", "");
                boolean enabled = d.optBoolean("enabled", false);
                boolean checkoutOn = d.optBoolean("postpay_checkout_enabled", false);
                if (!enabled || !checkoutOn) {
                    setStatus("充值入口暂未开放", C_ERR);
                    return;
                }
                if (permit.isEmpty()) {
                    setStatus("充值服务暂不可用，请稍后再试", C_ERR);
                    return;
                }
                JSONArray prods = d.optJSONArray("products");
                if (prods == null || prods.length() == 0) {
                    setStatus("暂无可购买的充值商品", C_ERR);
                    return;
                }
                loadChannel();
            }
            @Override public void fail(String m, int s, String r) {
                setStatus("读取充值商品失败："+m, C_ERR);
            }
        });
    }

    /**
     * Finds the payment channel: the first entry whose name plus show_name contains 支付宝 and whose
     * status and custom_status are both 1.
     */
    private void loadChannel() {
        client.shopChannels(shopToken, new BossRechargeClient.Result<JSONArray>() {
            @Override public void ok(JSONArray ch) {
                // Reset first, so a reload that finds no usable channel cannot keep an id from
                // earlier.
                channelId = 0;
                for (int i = 0; i < ch.length(); i++) {
                    JSONObject c = ch.optJSONObject(i);
                    if (c == null) continue;
                    String name = c.optString("name", "") + c.optString("show_name", "");
                    boolean enabled = c.optInt("status", 0) == 1;
                    boolean available = c.optInt("custom_status", 0) == 1;
                    if (name.contains("支付宝") && enabled && available) {
                        channelId = c.optInt("id", 0);
                        break;
                    }
                }
                // Chips are drawn even when no channel is found, so the amounts stay visible.
                // select() then keeps pay disabled because channelId is 0.
                renderProducts();
                if (channelId <= 0) {
                    setStatus("暂无支付宝支付通道，请稍后再试", C_ERR);
                    setPayEnabled(false);
                } else {
                    setStatus("选择面额后点击下方按钮付款", C_HINT);
                }
            }
            // On failure channelId keeps its earlier value, so chips are drawn and a channel found
            // by an earlier load could still be used.
            @Override public void fail(String m, int s, String r) {
                renderProducts();
                setStatus("读取支付通道失败："+m, C_ERR);
            }
        });
    }

    /**
     * Rebuilds the chip row from the catalog and then selects a default, which in turn sets the
     * price and may trigger a quote.
     */
    private void renderProducts() {
        productRow.removeAllViews();
        chips.clear();
        if (catalog == null) return;
        JSONArray prods = catalog.optJSONArray("products");
        if (prods == null) return;
        for (int i = 0; i < prods.length(); i++) {
            JSONObject p = prods.optJSONObject(i);
            if (p == null) continue;
            long cents = p.optLong("unit_price_cents", 0);
            long face = p.optLong("face_value", 0);
            TextView chip = new TextView(activity);
            chip.setText("¥" + money(cents) + "\n" + face + " 积分");
            chip.setTextSize(12);
            chip.setGravity(Gravity.CENTER);
            chip.setLineSpacing(dp(1), 1f);
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            // Each chip's listener holds its own product object, so a tap selects exactly that
            // entry.
            chip.setOnClickListener(v -> select(p));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8);
            productRow.addView(chip, lp);
            chips.add(chip);
        }
        // 默认选单价 100 分的商品（有多个取最后一个），找不到退回第一个
        JSONObject def = null;
        // The loop does not break, so the last product priced at 100 cents wins; for example, with
        // prices 50, 100, 100 the third is chosen. With no such product the first is used.
        for (int i = 0; i < prods.length(); i++) {
            JSONObject p = prods.optJSONObject(i);
            if (p != null && p.optLong("unit_price_cents", 0) == 100) def = p;
        }
        if (def == null) def = prods.optJSONObject(0);
        if (def != null) select(def);
    }

    /**
     * Records the choice, repaints every chip by comparing chip i against products entry i by id,
     * resets the price to the unit price, and asks for a fresh quote.
     */
    private void select(JSONObject p) {
        selected = p;
        // 按商品 id 判断哪个面额高亮
        String targetId = productId(p);
        JSONArray arr = catalog == null ? null : catalog.optJSONArray("products");
        for (int i = 0; i < chips.size(); i++) {
            boolean active = false;
            if (arr != null && i < arr.length()) {
                JSONObject q = arr.optJSONObject(i);
                active = (q != null && productId(q).equals(targetId));
            }
            chips.get(i).setBackground(chipBg(active));
            chips.get(i).setTextColor(active ? 0xFFFFFFFF : C_TEXT);
        }
        // 缺少单价时为 0，付款按钮保持禁用
        totalCents = p.optLong("unit_price_cents", 0);
        priceLine.setText("应付金额：¥" + money(totalCents));
        // Once an order exists the button stays on reopen-page duty, and selecting another chip
        // does not enable a new order through this path.
        setPayEnabled(channelId > 0 && totalCents > 0 && !created);
        if (channelId > 0) quote();
    }

    /**
     * A missing product or id becomes an empty string, so comparisons never see null.
     */
    private String productId(JSONObject p) {
        return p == null ? "" : p.optString("id", "");
    }

    // 付款按钮的启用状态与透明度
    private void setPayEnabled(boolean enabled) {
        // A disabled button is drawn at half opacity so its state is visible.
        payBtn.setEnabled(enabled);
        payBtn.setAlpha(enabled ? 1f : 0.5f);
        payBtn.setClickable(true);
    }

    // 按所选商品和支付通道询价，更新应付金额
    private void quote() {
        // Needs a selection, a channel and a goods_key; without any of these the unit price from
        // select() stays as the amount to pay.
        if (selected == null || channelId <= 0) return;
        String goodsKey = selected.optString("goods_key", "");
        // The id is captured now so the reply can be matched against whatever is selected when it
        // arrives.
        final String targetId = productId(selected);
        if (goodsKey.isEmpty()) return;
        client.shopPrice(shopToken, goodsKey, channelId, new BossRechargeClient.Result<JSONObject>() {
            @Override public void ok(JSONObject d) {
                if (selected == null || !productId(selected).equals(targetId)) return; // 防快速切面额 race
                // The quoted total is parsed exactly; for example "12.50" gives 1250 cents. A
                // malformed or zero value leaves the earlier amount as it was.
                long cents = cents(d.opt("total_amount"));
                if (cents > 0) {
                    totalCents = cents;
                    priceLine.setText("应付金额：¥" + money(totalCents));
                    if (!created) setPayEnabled(true);
                }
            }
            @Override public void fail(String m, int s, String r) {
                setStatus("报价失败："+m, C_ERR);
            }
        });
    }

    /** 把金额解析为整数分。只接受非负十进制、最多两位小数，按字符串精确换算；
     *  不合格的值返回 0。 */
    private long cents(Object v) {
        // Returns whole cents from the string form of a number or string, working only on digits
        // with no floating point.
        String s = v == null ? "" : String.valueOf(v).trim();
        // Only digits, an optional dot and one or two decimals pass, so "-1", "1.234" and "" all
        // give 0. A digit string beyond the long range makes Long.parseLong throw
        // NumberFormatException.
        if (!s.matches("\\d+(\\.\\d{1,2})?")) return 0;
        int dot = s.indexOf('.');
        // A plain integer such as "3" means yuan: 300 cents.
        if (dot < 0) return Long.parseLong(s) * 100;
        String whole = s.substring(0, dot);
        // Pads the decimals to two digits: for "12.5", "5" + "00" becomes "50", so the result is
        // 12 * 100 + 50 = 1250.
        String frac = (s.substring(dot + 1) + "00").substring(0, 2);
        return Long.parseLong(whole) * 100 + Long.parseLong(frac);
    }

    // ========== 下单 / 支付 / 轮询到账 ==========

    // 防连点并发下单：请求在途时屏蔽
    private boolean busy = false;
    // 订单已创建：付款按钮改为重新打开付款页
    private boolean created = false;
    // 下单序号，过期的下单回调据此丢弃
    private long createdSeq = 0;
    // 已创建订单的商品与金额，付款确认按它们上报
    private String orderedPid = "";
    /**
     * Kept apart from selected/totalCents so the paid report still names what was ordered even if
     * the user taps another chip afterwards.
     */
    private long orderedCents = 0;

    /**
     * Places one shop order for the current selection and, when the reply checks out, opens the
     * pay page and starts polling.
     */
    private void createOrder() {
        // Returns with no effect while a request is in flight, without a product, channel or
        // positive amount.
        if (busy || selected == null || channelId <= 0 || totalCents <= 0) return;
        // Every attempt gets a new sequence number, and a reply whose number no longer matches
        // createdSeq is ignored.
        long seq = ++createdSeq;
        busy = true; setPayEnabled(false);
        setStatus("正在创建支付订单…", C_HINT);
        final String goodsKey = selected.optString("goods_key", "");
        // 下单时的商品与金额一并捕获
        final String pid = productId(selected);
        // The amount is captured before the request, so a quote that finishes during the call
        // cannot change what gets reported.
        final long cents = totalCents;
        // The client-side order number is a random UUID with its dashes removed, leaving 32 hex
        // characters.
        String outTradeNo = UUID.randomUUID().toString().replace("-", "");
        client.createShopOrder(shopToken, goodsKey, userContact, outTradeNo, channelId, new BossRechargeClient.Result<JSONObject>() {
            @Override public void ok(JSONObject d) {
                if (dismissed || seq != createdSeq) return; // 过期回调直接丢弃
                tradeNo = d.optString("trade_no", "");
                payUrl = d.optString("payurl", "");
                // An order counts as created only if it has a trade number and its pay URL starts
                // with the one fixed https prefix. Otherwise the button is enabled again and no
                // polling starts.
                if (tradeNo.isEmpty() || !payUrl.startsWith("https://catfk.com/")) {
                    busy = false; setPayEnabled(true);
                    setStatus("下单结果无法确认，请查看充值记录后再试", C_ERR);
                    return;
                }
                // From here the pay button reopens this order's page instead of creating another.
                created = true;
                orderedPid = pid;
                orderedCents = cents;
                payBtn.setText("重新打开付款页");
                // 后台登记 intent，拿到用于查询到账状态的 id；失败不影响下单
                client.notifyPaid(zone, client.token(zone), tradeNo, pid, channelId, cents, permit, true,
                        new BossRechargeClient.Result<JSONObject>() {
                    // This first notifyPaid passes true and only fills intentId. Its failure is
                    // ignored because confirmPaid() later reports again and also sets the id.
                    @Override public void ok(JSONObject r) { if (!dismissed) intentId = r.optString("id", ""); }
                    @Override public void fail(String m, int s, String r) { }
                });
                // The page is opened before polling starts, so the first shop status check happens
                // right after the user leaves for the pay app.
                openPayPage();
                busy = false; setPayEnabled(true); // 允许重新打开付款页
                setStatus("已打开支付宝收银台，完成付款后会自动到账", C_OK);
                startPolling();
            }
            // A failed order is not marked created, so the next tap tries a new order with a new
            // sequence number.
            @Override public void fail(String m, int s, String r) {
                if (dismissed) return;
                busy = false; setPayEnabled(true);
                setStatus("下单失败："+m, C_ERR);
            }
        });
    }

    /**
     * Hands the pay URL to any app that can view it. A new task is requested because the browser
     * or payment app runs outside this activity.
     */
    private void openPayPage() {
        if (payUrl.isEmpty()) return;
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(it);
        } catch (Exception e) {
            // When no app can open the link, the URL is shown in the status line so the user can
            // open it by hand.
            setStatus("无法打开浏览器，请手动打开："+payUrl, C_ERR);
        }
    }

    // ========== 轮询 ==========

    private void startPolling() {
        // Resets the timeout clock and polls at once rather than waiting for the first interval.
        if (dismissed) return;
        polling = true;
        pollStartedAt = System.currentTimeMillis();
        pollOnce();
    }

    /**
     * Clears the polling flag and every pending Handler callback, which also ends a running resend
     * countdown.
     */
    private void stopPolling() {
        polling = false;
        ui.removeCallbacksAndMessages(null);
    }

    /**
     * One polling round in two phases: before payment is reported it reads the shop status by
     * trade number; after that it reads the intent by id. When neither phase has what it needs, it
     * only reschedules.
     */
    private void pollOnce() {
        if (dismissed) return;
        if (!paidNotified && !tradeNo.isEmpty()) {
            client.shopStatus(tradeNo, new BossRechargeClient.Result<String>() {
                @Override public void ok(String status) {
                    if (dismissed) return;
                    // A paid shop order triggers the report, which then moves the loop to the
                    // intent phase; any other status, or a failed request, just waits for the next
                    // round.
                    if ("paid".equals(status)) {
                        confirmPaid();
                    } else {
                        setStatus("等待付款…（付款后自动到账，可点下方查询）", C_HINT);
                        schedule();
                    }
                }
                @Override public void fail(String m, int s, String r) {
                    if (dismissed) return;
                    schedule();
                }
            });
            return;
        }
        if (paidNotified && !intentId.isEmpty()) {
            // Intent phase: succeeded and closed end polling, and every other state only updates
            // the message and polls again.
            client.getIntent(zone, client.token(zone), intentId, new BossRechargeClient.Result<JSONObject>() {
                @Override public void ok(JSONObject r) {
                    if (dismissed) return;
                    String state = r.optString("state", "");
                    long granted = r.optLong("granted_points", 0);
                    long expected = r.optLong("expected_points", 0);
                    if ("succeeded".equals(state)) {
                        stopPolling();
                        payBtn.setText("已到账");
                        setPayEnabled(false);
                        // Shows granted_points when positive, otherwise expected_points; for
                        // example, granted 0 and expected 500 shows 500.
                        setStatus("充值成功，已到账 " + (granted > 0 ? granted : expected) + " 积分", C_OK);
                        Toast.makeText(activity, "充值成功，积分已到账", Toast.LENGTH_SHORT).show();
                        // Runs only on a succeeded intent, so the caller refreshes points after
                        // the server has finished the top-up.
                        if (onCredited != null) onCredited.run();
                        return;
                    }
                    if ("closed".equals(state)) {
                        stopPolling();
                        // A new order starts over: the button creates one and polling reads its trade.
                        created = false;
                        // tradeNo and intentId are kept, so the manual check link can still query
                        // the closed order.
                        paidNotified = false;
                        payBtn.setText("去支付宝付款");
                        setStatus("支付订单已关闭，请重新下单", C_ERR);
                        setPayEnabled(true);
                        return;
                    }
                    // review and partial both mean payment is confirmed but held for a manual
                    // check, so the user is told not to pay again.
                    if ("review".equals(state) || "partial".equals(state)) {
                        setStatus("付款已确认，正在人工核实，请勿重复付款", C_HINT);
                    } else if ("processing".equals(state)) {
                        setStatus("已付款，正在充值…", C_HINT);
                    } else {
                        setStatus("已付款，系统核验中…", C_HINT);
                    }
                    schedule();
                }
                @Override public void fail(String m, int s, String r) {
                    if (dismissed) return;
                    schedule();
                }
            });
            return;
        }
        schedule();
    }

    /**
     * Reports the product and amount captured when the order was created, whatever is selected now.
     */
    private void confirmPaid() {
        // Passing false marks this as the confirmation after payment, unlike the registration sent
        // when the order was created.
        client.notifyPaid(zone, client.token(zone), tradeNo, orderedPid, channelId, orderedCents, permit, false,
                new BossRechargeClient.Result<JSONObject>() {
            @Override public void ok(JSONObject r) {
                if (dismissed) return;
                // Replaces any id from the first registration; if the reply has none, the intent
                // phase has no id and pollOnce() only reschedules until the timeout.
                intentId = r.optString("id", "");
                paidNotified = true;
                setStatus("已付款，正在充值…", C_HINT);
                // Polls at once instead of waiting 3 seconds, so a quick top-up shows up without
                // delay.
                pollOnce();
            }
            @Override public void fail(String m, int s, String r) {
                if (dismissed) return;
                setStatus("付款已确认，正在重试到账确认…", C_HINT);
                // paidNotified stays false, so the next round reads the shop status again, still
                // sees paid, and sends the confirmation again.
                schedule();
            }
        });
    }

    /**
     * Queues the next round unless polling was stopped or the dialog is gone. Manual checks made
     * after polling has stopped therefore run only once.
     */
    private void schedule() {
        if (!polling || dismissed) return;
        // Elapsed time is measured from startPolling(), not from the last round; past 720000 ms
        // the loop ends and only the manual link can check again.
        if (System.currentTimeMillis() - pollStartedAt > POLL_MAX_MS) {
            polling = false;
            setStatus("等待超时，可点「已付款？查询到账状态」或到充值记录查看", C_HINT);
            return;
        }
        ui.postDelayed(this::pollOnce, POLL_MS);
    }

    // ========== 小工具 ==========

    private void setStatus(String s, int color) {
        // One status line carries every product-side message, so each new message replaces the one
        // before.
        statusLine.setText(s);
        statusLine.setTextColor(color);
    }

    /**
     * Formats cents as yuan with two decimals; for example 1250 becomes 12.50.
     */
    private String money(long cents) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device language.
        return String.format(Locale.ROOT, "%.2f", cents / 100.0);
    }

    /**
     * Hides the soft keyboard using the QQ field's window token; any failure is swallowed, since
     * the keyboard is only cosmetic here.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.hideSoftInputFromWindow(qqInput.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(16) gives 44.
     */
    private int dp(int v) {
        float d = activity.getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }
}
