/*
 * Builds and drives an account panel with a zone picker, email-code login or registration, and,
 * once a session token exists, balance, platform supply, order actions and in-progress orders.
 * Every network call goes through BossSiteClient with a Result callback. refreshAll fetches the
 * account first and then chains the availability and order loads. Each of these carries the
 * generation counter gen, so answers that arrive after a zone switch, an account switch or a newer
 * refresh are dropped. The host must call onShown and onHidden, because they start and stop the
 * once-a-minute auto refresh and cause late callbacks to be ignored while hidden. updateLoginState
 * picks the visible sections from the stored token and the mode field, and renderMe and
 * applyAvailability paint the cards from the latest data.
 */
package com.renberix.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Vertical panel that owns its own BossSiteClient. All child views are built once in the
 * constructor and later shown, hidden or repainted rather than recreated. The one exception is the
 * active-order cards, which are rebuilt on every order load.
 */
public class BossSettingsPanel extends LinearLayout {

    /**
     * Delay between auto refreshes. The loop runs only while the panel is shown, and it issues a
     * request only when a token exists.
     */
    private static final long AUTO_REFRESH_MS = 60_000;
    private static final int C_RED = 0xFFC0392B;
    private static final int C_ACCENT = 0xFF2A6FD6;
    private static final int C_OK = 0xFF66BB6A;
    private static final int C_WARN = 0xFFE6A23C;
    private static final int C_ERR = 0xFFFF6B6B;
    private static final int C_TEXT = 0xFFE6EDF7;
    private static final int C_HINT = 0xFF8FA3BF;
    private static final int CARD_BG = 0xFF1A2029;
    private static final int CARD_BORDER = 0xFF2A3441;
    private static final int CARD_BTN = 0xFF232B36;
    private static final int CARD_TRACK = 0xFF232B36;
    private static final int CARD_TEXT = 0xFFE6EDF7;
    private static final int CARD_MUTED = 0xFF8FA3BF;

    /**
     * Which form the auth section shows. MODE_NONE keeps the intro buttons, and the other two open
     * the code form with login or register wording. A logged-in state forces the mode back to
     * MODE_NONE.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_LOGIN = 1;
    private static final int MODE_REGISTER = 2;

    private final BossSiteClient client;
    /**
     * Main-thread handler for the auto-refresh loop and the one-second countdown ticks. Both can
     * be stopped, either by removing the callback or by bumping their generation counter.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private LinearLayout introBox;
    private LinearLayout authBox;
    private TextView authTitle;
    private EditText qqInput;
    private EditText codeInput;
    private Button sendBtn;
    private TextView actionBtn;
    private LinearLayout accountBox;
    private TextView accountLabel;
    private TextView status;
    private LinearLayout balanceCard;
    private TextView balanceLabel;
    private TextView balanceValue;
    private TextView balanceSub;
    private TextView rechargeBtn;
    private LinearLayout supplyCard;
    private View supplyDot;
    private TextView supplyTitle;
    private TextView supplyQty;
    private LinearLayout supplyTrack;
    private View supplyFill;
    private View supplyGap;
    private TextView supplyRemain;
    private TextView consHint;
    private TextView orderBtn;
    private TextView lackHint;
    private LinearLayout actionRow;
    private LinearLayout activeBox;
    private LinearLayout activeList;
    private LinearLayout footer;

    private Spinner zoneSpinner;
    private TextView zoneRefresh;
    private boolean zoneInit;
    /**
     * Set on a touch-down on the spinner and consumed by the next selection event. Only selections
     * the user starts can therefore switch zones, while selections made in code find it false and
     * are ignored.
     */
    private boolean zoneUserPick;

    private int mode = MODE_NONE;
    /**
     * True while a send-code, login or pre-order fetch is pending. It stops the code field from
     * auto-submitting a second login and stops openOrder from starting twice.
     */
    private boolean busy;
    /**
     * Tracks onShown and onHidden. Refresh callbacks and the auto-refresh runnable do nothing
     * while it is false.
     */
    private boolean shown;
    /**
     * Refresh generation. refreshAll increments it, and every callback compares its captured copy
     * against it. Example: refresh 4 is pending when the user taps switch account; gen becomes 5,
     * and the answer for refresh 4 is discarded.
     */
    private int gen;
    /**
     * Countdown generation. Bumping it stops any countdown chain already running on the send
     * button.
     */
    private int countGen;

    /**
     * Last account snapshot from fetchMe. It is null when logged out or just after a zone switch,
     * and the order, link and recharge actions read from it.
     */
    private BossSiteClient.Me me;
    private Runnable autoRefresh;

    /**
     * Builds every view and applies the stored login state before any network call. The
     * auto-refresh runnable is only created here; onShown posts it for the first time.
     */
    public BossSettingsPanel(MainActivity a) {
        super(a);
        client = new BossSiteClient(a);
        setOrientation(VERTICAL);
        setPadding(dp(20), dp(8), dp(20), dp(12));
        build(a);
        updateLoginState();
        // The runnable reposts itself through the field, so removing autoRefresh from the handler
        // ends the loop. Once shown is false, the next run returns without reposting.
        autoRefresh = () -> {
            if (!shown) return;
            if (client.hasToken()) refreshAll(false);
            ui.postDelayed(autoRefresh, AUTO_REFRESH_MS);
        };
    }

    /**
     * Refreshes at once with a visible status line, then restarts the timer. Removing the callback
     * first keeps repeated onShown calls from stacking parallel loops.
     */
    public void onShown() {
        shown = true;
        updateLoginState();
        if (client.hasToken()) refreshAll(true);
        ui.removeCallbacks(autoRefresh);
        ui.postDelayed(autoRefresh, AUTO_REFRESH_MS);
    }

    /**
     * Stops the loop and marks the panel hidden, so refresh answers still in flight are ignored.
     */
    public void onHidden() {
        shown = false;
        ui.removeCallbacks(autoRefresh);
        hideKeyboard();
    }

    /**
     * Adds the sections top to bottom in display order. The card, action, order and footer
     * builders must run inside build because updateLoginState, called right after it, touches
     * their fields.
     */
    private void build(MainActivity a) {
        TextView sub = new TextView(a);
        sub.setText("仅支持第七大道怀旧服；先选区服再登录（新 QQ 的体验积分会发到所选区服）");
        sub.setTextColor(C_HINT);
        sub.setTextSize(12);
        sub.setLineSpacing(dp(2), 1);
        sub.setPadding(0, dp(2), 0, dp(8));
        addView(sub);

        // 顶部：区服选择
        LinearLayout zoneRow = new LinearLayout(a);
        zoneRow.setOrientation(HORIZONTAL);
        zoneRow.setGravity(Gravity.CENTER_VERTICAL);
        zoneSpinner = new Spinner(a);
        ArrayAdapter<String> zoneAdapter = new ArrayAdapter<>(a,
                android.R.layout.simple_spinner_item,
                new String[]{"1-3 合区", "4 区", "5 区"});
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoneSpinner.setAdapter(zoneAdapter);
        // Sets the initial selection from the stored zone before the listener is attached.
        // zoneIndex falls back to the first entry for an unknown zone.
        zoneSpinner.setSelection(zoneIndex(client.zone()));
        zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!zoneUserPick) return; // 程序回填触发的选中不响应
                zoneUserPick = false;
                // Spinner positions index BossSiteClient.ZONES in the same order. Picking the zone
                // already active does nothing.
                String picked = BossSiteClient.ZONES[position];
                if (!picked.equals(client.zone())) switchZone(picked);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // 用户真正点开下拉才算手动选择，过滤程序回填
        zoneSpinner.setOnTouchListener((v, event) -> {
            // Returning false lets the spinner handle the touch normally; the listener only marks
            // that the user started it.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) zoneUserPick = true;
            return false;
        });
        zoneRow.addView(zoneSpinner, new LayoutParams(0, dp(40), 1f));
        zoneRefresh = new TextView(a);
        zoneRefresh.setText("刷新");
        zoneRefresh.setTextColor(C_ACCENT);
        zoneRefresh.setTextSize(12);
        zoneRefresh.setPadding(dp(12), dp(8), 0, dp(8));
        // Manual refresh shows a status line while it runs. Without a token, only a toast appears.
        zoneRefresh.setOnClickListener(v -> {
            if (client.hasToken()) refreshAll(true);
            else toast("登录后可刷新");
        });
        zoneRow.addView(zoneRefresh);
        addView(zoneRow);
        zoneInit = true;

        // 登录入口说明 + 注册 / 登录按钮
        introBox = new LinearLayout(a);
        introBox.setOrientation(VERTICAL);
        TextView intro = new TextView(a);
        intro.setText("注册和登录都用 QQ 邮箱验证码；新 QQ 首次登录会在当前区服建号并发放体验积分。");
        intro.setTextColor(CARD_TEXT);
        intro.setTextSize(13);
        intro.setLineSpacing(dp(2), 1);
        intro.setPadding(0, dp(10), 0, dp(12));
        introBox.addView(intro);
        TextView btnReg = bigAction(a, "注册新账户", true);
        btnReg.setOnClickListener(v -> switchMode(MODE_REGISTER));
        introBox.addView(btnReg, bigLp(0));
        TextView btnLogin = bigAction(a, "已有账号登录", false);
        btnLogin.setOnClickListener(v -> switchMode(MODE_LOGIN));
        introBox.addView(btnLogin, bigLp(dp(8)));
        addView(introBox);

        // 登录/注册输入区
        authBox = new LinearLayout(a);
        authBox.setOrientation(VERTICAL);
        authBox.setVisibility(GONE);
        authTitle = new TextView(a);
        authTitle.setTextColor(CARD_TEXT);
        authTitle.setTextSize(14);
        authTitle.setTypeface(Typeface.DEFAULT_BOLD);
        authTitle.setPadding(0, dp(6), 0, dp(4));
        authBox.addView(authTitle);

        LinearLayout qqRow = new LinearLayout(a);
        qqRow.setOrientation(HORIZONTAL);
        qqRow.setGravity(Gravity.CENTER_VERTICAL);
        qqInput = new EditText(a);
        qqInput.setHint("QQ 号（5~12 位数字）");
        qqInput.setTextSize(14);
        qqInput.setSingleLine(true);
        qqInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        qqInput.setText(client.qq());
        qqRow.addView(qqInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        sendBtn = new Button(a);
        sendBtn.setText("获取验证码");
        sendBtn.setTextSize(12);
        sendBtn.setAllCaps(false);
        sendBtn.setMinHeight(0);
        sendBtn.setMinimumHeight(0);
        sendBtn.setPadding(dp(10), dp(4), dp(10), dp(4));
        sendBtn.setOnClickListener(v -> sendCode());
        qqRow.addView(sendBtn);
        authBox.addView(qqRow);

        codeInput = new EditText(a);
        codeInput.setHint("6 位验证码");
        codeInput.setTextSize(14);
        codeInput.setSingleLine(true);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter caps input at six characters, so both the auto-submit check and login see
        // either a full code or a short one.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Typing the sixth digit in login mode submits at once. Register mode still needs
                // the action button, and the busy check prevents a second submit while one is
                // pending.
                if (mode == MODE_LOGIN && s.length() == 6 && !busy) login();
            }
        });
        authBox.addView(codeInput);

        actionBtn = bigAction(a, "登录", true);
        actionBtn.setOnClickListener(v -> login());
        LayoutParams abp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(46));
        abp.topMargin = dp(6);
        authBox.addView(actionBtn, abp);

        TextView back = new TextView(a);
        back.setText("返回");
        back.setTextColor(C_HINT);
        back.setTextSize(12);
        back.setGravity(Gravity.CENTER);
        back.setPadding(0, dp(10), 0, dp(2));
        back.setOnClickListener(v -> showIntro());
        authBox.addView(back);
        addView(authBox);

        // 已登录：账号 + 切换账号
        accountBox = new LinearLayout(a);
        accountBox.setOrientation(HORIZONTAL);
        accountBox.setGravity(Gravity.CENTER_VERTICAL);
        accountLabel = new TextView(a);
        accountLabel.setTextColor(C_HINT);
        accountLabel.setTextSize(12);
        accountBox.addView(accountLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView switchBtn = new TextView(a);
        switchBtn.setText("切换账号");
        switchBtn.setTextColor(C_ACCENT);
        switchBtn.setTextSize(12);
        switchBtn.setPadding(dp(8), dp(4), 0, dp(4));
        switchBtn.setOnClickListener(v -> {
            // The token is read before clearSession so it can still be revoked afterwards. The
            // revoke result is not awaited.
            String oldToken = client.token();
            client.clearSession();
            if (!oldToken.isEmpty()) client.revokeToken(oldToken);
            gen++; // a refresh still pending belongs to the old account
            me = null;
            codeInput.setText("");
            status("");
            updateLoginState();
        });
        accountBox.addView(switchBtn);
        addView(accountBox);

        status = new TextView(a);
        status.setTextColor(C_HINT);
        status.setTextSize(12);
        status.setPadding(0, dp(3), 0, dp(4));
        status.setVisibility(GONE);
        addView(status);

        buildCards(a);
        buildActions(a);
        buildActiveOrders(a);
        buildFooter(a);
    }

    /**
     * The supply and balance cards share one row at weights 2 and 1 with zero widths. The supply
     * card therefore gets two thirds of the width left after the 8 dp margin. Both cards stay
     * hidden until renderMe runs.
     */
    private void buildCards(MainActivity a) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(HORIZONTAL);

        buildSupplyCard(a);
        buildBalanceCard(a);

        // 左宽（2）右窄（1）
        LayoutParams sp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 2f);
        LayoutParams bp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        bp.leftMargin = dp(8);
        row.addView(supplyCard, sp);
        row.addView(balanceCard, bp);

        LayoutParams rp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(8);
        addView(row, rp);

        // 默认未登录隐藏
        supplyCard.setVisibility(GONE);
        balanceCard.setVisibility(GONE);
    }

    private void buildBalanceCard(MainActivity a) {
        balanceCard = card(a, false);

        balanceLabel = new TextView(a);
        balanceLabel.setText("可用积分");
        balanceLabel.setTextColor(C_HINT);
        balanceLabel.setTextSize(12);
        balanceCard.addView(balanceLabel);

        balanceValue = new TextView(a);
        balanceValue.setTextColor(CARD_TEXT);
        balanceValue.setTypeface(Typeface.DEFAULT_BOLD);
        balanceValue.setTextSize(20);
        balanceValue.setText("—");
        LayoutParams vp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        vp.topMargin = dp(2);
        balanceCard.addView(balanceValue, vp);

        balanceSub = new TextView(a);
        balanceSub.setTextColor(C_HINT);
        balanceSub.setTextSize(10);
        LayoutParams subp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subp.topMargin = dp(2);
        balanceCard.addView(balanceSub, subp);

        // 占位把充值按钮顶到底（卡片高度由左卡撑开，右侧 stretch 填满）
        View spacer = new View(a);
        balanceCard.addView(spacer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        rechargeBtn = new TextView(a);
        rechargeBtn.setText("充值");
        rechargeBtn.setTextSize(12);
        rechargeBtn.setTypeface(Typeface.DEFAULT_BOLD);
        rechargeBtn.setTextColor(0xFFFFFFFF);
        rechargeBtn.setGravity(Gravity.CENTER);
        GradientDrawable chrg = new GradientDrawable();
        chrg.setColor(C_RED);
        chrg.setCornerRadius(dp(6));
        rechargeBtn.setBackground(chrg);
        // Passes the snapshot's QQ, or an empty string when no snapshot exists, and hands the
        // dialog a quiet refresh as its callback.
        rechargeBtn.setOnClickListener(v -> BossRechargeDialog.show((MainActivity) getContext(),
                me == null ? "" : me.qq, () -> refreshAll(false)));
        LayoutParams chp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(34));
        chp.topMargin = dp(8);
        balanceCard.addView(rechargeBtn, chp);
    }

    private void buildSupplyCard(MainActivity a) {
        supplyCard = card(a, false);

        // 标题行：小点 + "平台状态（时段）"
        LinearLayout titleRow = new LinearLayout(a);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        supplyDot = new View(a);
        titleRow.addView(supplyDot, new LayoutParams(dp(8), dp(8)));
        supplyTitle = new TextView(a);
        supplyTitle.setTextColor(CARD_TEXT);
        supplyTitle.setTypeface(Typeface.DEFAULT_BOLD);
        supplyTitle.setTextSize(13);
        LayoutParams stp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        stp.leftMargin = dp(8);
        titleRow.addView(supplyTitle, stp);
        supplyCard.addView(titleRow);

        supplyQty = new TextView(a);
        supplyQty.setTextColor(CARD_MUTED);
        supplyQty.setTextSize(12);
        LayoutParams qp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        qp.topMargin = dp(4);
        qp.leftMargin = dp(16); // 对齐标题文字
        supplyCard.addView(supplyQty, qp);

        // 库存条 + 右端"剩余 / 总量"
        supplyTrack = new LinearLayout(a);
        supplyTrack.setOrientation(HORIZONTAL);
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setColor(CARD_TRACK);
        trackBg.setCornerRadius(dp(3));
        supplyTrack.setBackground(trackBg);
        supplyFill = new View(a);
        GradientDrawable fillBg = new GradientDrawable();
        fillBg.setColor(C_OK);
        fillBg.setCornerRadius(dp(3));
        supplyFill.setBackground(fillBg);
        // Fill and gap split the track by weight, starting at 0 and 100 so the bar begins empty.
        // applyAvailability later sets them to p and 100 − p.
        supplyFill.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 0f));
        supplyTrack.addView(supplyFill);
        supplyGap = new View(a);
        supplyGap.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 100f));
        supplyTrack.addView(supplyGap);

        LinearLayout stockRow = new LinearLayout(a);
        stockRow.setOrientation(HORIZONTAL);
        stockRow.setGravity(Gravity.CENTER_VERTICAL);
        stockRow.addView(supplyTrack, new LayoutParams(0, dp(6), 1f));
        supplyRemain = new TextView(a);
        supplyRemain.setTextColor(CARD_MUTED);
        supplyRemain.setTextSize(11);
        supplyRemain.setVisibility(GONE);
        LayoutParams rmp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rmp.leftMargin = dp(8);
        stockRow.addView(supplyRemain, rmp);
        LayoutParams stp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        stp2.topMargin = dp(8);
        supplyCard.addView(stockRow, stp2);

        consHint = new TextView(a);
        consHint.setText("付费积分下单已开启");
        consHint.setTextColor(0xFF5B9BFF);
        consHint.setTextSize(11);
        consHint.setTypeface(Typeface.DEFAULT_BOLD);
        consHint.setVisibility(GONE);
        LayoutParams chp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        chp.topMargin = dp(4);
        supplyCard.addView(consHint, chp);

        orderBtn = new TextView(a);
        orderBtn.setText("下单");
        orderBtn.setTextSize(12);
        orderBtn.setTextColor(0xFFFFFFFF);
        orderBtn.setTypeface(Typeface.DEFAULT_BOLD);
        orderBtn.setGravity(Gravity.CENTER);
        GradientDrawable ob = new GradientDrawable();
        ob.setColor(C_ACCENT);
        ob.setCornerRadius(dp(6));
        orderBtn.setBackground(ob);
        orderBtn.setOnClickListener(v -> openOrder());
        LayoutParams obp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(34));
        obp.topMargin = dp(8);
        supplyCard.addView(orderBtn, obp);

        lackHint = new TextView(a);
        lackHint.setTextColor(C_ERR);
        lackHint.setTextSize(11);
        lackHint.setPadding(0, dp(6), 0, 0);
        lackHint.setVisibility(GONE);
        supplyCard.addView(lackHint);

        // The bar stays hidden until availability data carries quantities.
        supplyTrack.setVisibility(GONE);
    }

    /**
     * Two equal-width buttons with an 8 dp gap. The transfer button goes through openLink, which
     * does nothing until an account snapshot exists.
     */
    private void buildActions(MainActivity a) {
        actionRow = new LinearLayout(a);
        actionRow.setOrientation(HORIZONTAL);
        TextView hist = bigAction(a, "历史订单", false);
        hist.setOnClickListener(v -> BossHistoryDialog.show((MainActivity) getContext()));
        TextView xfer = bigAction(a, "转积分", false);
        xfer.setOnClickListener(v -> openLink(false));

        LayoutParams hp = new LayoutParams(0, dp(42), 1f);
        LayoutParams xp = new LayoutParams(0, dp(42), 1f);
        xp.leftMargin = dp(8);
        actionRow.addView(hist, hp);
        actionRow.addView(xfer, xp);
        LayoutParams rp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(10);
        addView(actionRow, rp);
    }

    private void buildActiveOrders(MainActivity a) {
        activeBox = new LinearLayout(a);
        activeBox.setOrientation(VERTICAL);
        activeBox.setVisibility(GONE);
        TextView t = new TextView(a);
        t.setText("进行中订单");
        t.setTextColor(CARD_TEXT);
        t.setTextSize(14);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        activeBox.addView(t);
        activeList = new LinearLayout(a);
        activeList.setOrientation(VERTICAL);
        LayoutParams alp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        alp.topMargin = dp(4);
        activeBox.addView(activeList, alp);
        LayoutParams bp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(12);
        addView(activeBox, bp);
    }

    // --- 底部：按当前选中区服显示对应群号（默认 123 区） ---

    private void buildFooter(MainActivity a) {
        // The footer's first child is the group line that updateFooter rewrites, and the contact
        // line after it is fixed.
        footer = new LinearLayout(a);
        footer.setOrientation(VERTICAL);
        footer.setPadding(0, dp(14), 0, 0);
        TextView group = new TextView(a);
        group.setTextColor(0xFF6B7A90);
        group.setTextSize(11);
        group.setLineSpacing(dp(2), 1);
        footer.addView(group);
        TextView contact = new TextView(a);
        contact.setText("充值问题联系 QQ：100000001");
        contact.setTextColor(0xFF6B7A90);
        contact.setTextSize(11);
        contact.setPadding(0, dp(4), 0, 0);
        footer.addView(contact);
        addView(footer);
        updateFooter();
    }

    /**
     * Reads the group line as child 0, so the child order set in buildFooter must be kept. The
     * guard covers any call before the footer exists. Any zone other than 4 and 5 shows the
     * merged-zone line.
     */
    private void updateFooter() {
        if (footer == null || footer.getChildCount() == 0) return;
        TextView group = (TextView) footer.getChildAt(0);
        String z = client.zone();
        if ("4".equals(z)) group.setText("boss4区 群号：100000004");
        else if ("5".equals(z)) group.setText("boss5区 群号：100000005");
        else group.setText("boss123区 群号：100000123");
    }

    // --- 区服切换 / 模式切换 ---

    private void switchZone(String newZone) {
        // Stores the zone in the client first, so the refresh below and its availability request
        // capture the new zone. Clearing me makes openOrder and openLink do nothing until fresh
        // data for this zone arrives.
        if (newZone.equals(client.zone())) return;
        client.setZone(newZone);
        paintZones();
        updateFooter();
        me = null; // 旧区的数据作废
        if (client.hasToken()) {
            refreshAll(true); // 已登录 → 重拉新区数据
        } else {
            status("已切换到 " + BossSiteClient.zoneLabel(newZone) + "，登录后生效", C_HINT);
        }
    }

    /**
     * Linear lookup in ZONES. A zone not found maps to position 0.
     */
    private int zoneIndex(String zone) {
        for (int i = 0; i < BossSiteClient.ZONES.length; i++) {
            if (BossSiteClient.ZONES[i].equals(zone)) return i;
        }
        return 0;
    }

    /**
     * Keeps the spinner in step with the client's zone after data arrives. setSelection runs only
     * when the position differs, and because code never sets zoneUserPick, the selection event it
     * triggers is ignored.
     */
    private void paintZones() {
        if (zoneSpinner == null) return;
        int sel = zoneIndex(client.zone());
        if (zoneSpinner.getSelectedItemPosition() != sel) {
            boolean prev = zoneInit;
            zoneInit = false;
            zoneSpinner.setSelection(sel); // 程序回填
            zoneInit = prev;
        }
    }

    /**
     * Returns from the code form to the intro buttons, clearing status and hiding the keyboard.
     */
    private void showIntro() {
        mode = MODE_NONE;
        introBox.setVisibility(VISIBLE);
        authBox.setVisibility(GONE);
        status("");
        hideKeyboard();
    }

    /**
     * The title carries the current zone label. Incrementing countGen stops a countdown left from
     * an earlier form, so the send button is reset and enabled straight away.
     */
    private void switchMode(int newMode) {
        mode = newMode;
        introBox.setVisibility(GONE);
        authBox.setVisibility(VISIBLE);
        status("");
        boolean reg = newMode == MODE_REGISTER;
        authTitle.setText(reg ? "注册新账户（" + BossSiteClient.zoneLabel(client.zone()) + "）"
                : "账号登录（" + BossSiteClient.zoneLabel(client.zone()) + "）");
        actionBtn.setText(reg ? "注册" : "登录");
        sendBtn.setText("获取验证码");
        sendBtn.setEnabled(true);
        countGen++;
        codeInput.setText("");
    }

    /**
     * Validates with validQq before any request. On success the button stays disabled and a
     * 60-second countdown takes over, while on failure it is enabled again at once.
     */
    private void sendCode() {
        final String qq = qqInput.getText().toString().trim();
        if (!validQq(qq)) { status("请输入 5~12 位 QQ 号", C_ERR); return; }
        busy = true;
        sendBtn.setEnabled(false);
        status("正在发送验证码…", C_HINT);
        client.sendCode(qq, new BossSiteClient.Result<String>() {
            @Override public void ok(String purpose) {
                busy = false;
                status("验证码已发送到 " + qq + "@qq.com 邮箱，请查看", C_OK);
                countdown(60);
            }
            @Override public void fail(String msg, int httpCode, String code) {
                busy = false;
                sendBtn.setEnabled(true);
                status("发送失败：" + friendly(code, msg), C_ERR);
            }
        });
    }

    private void countdown(int sec) {
        // Each countdown takes a fresh token from countGen. An older chain sees the mismatch on
        // its next tick and stops, so only one timer ever drives the button.
        final int myGen = ++countGen;
        countdownTick(sec, myGen);
    }

    /**
     * Example: countdown(60) shows 60s, then 59s a second later, down to 1s. The tick with sec 0
     * restores the label and enables the button, 60 seconds after the start.
     */
    private void countdownTick(final int sec, final int myGen) {
        if (myGen != countGen) return;
        if (sec <= 0) { sendBtn.setText("获取验证码"); sendBtn.setEnabled(true); return; }
        sendBtn.setText("重新发送（" + sec + "s）");
        ui.postDelayed(() -> countdownTick(sec - 1, myGen), 1000);
    }

    /**
     * Serves both login and registration with the same client call; only the wording differs. The
     * referral code from referralCode goes with every attempt.
     */
    private void login() {
        final String qq = qqInput.getText().toString().trim();
        final String code = codeInput.getText().toString().trim();
        final boolean register = mode == MODE_REGISTER;
        if (!validQq(qq)) { status("请输入 5~12 位 QQ 号", C_ERR); return; }
        if (code.length() != 6) { status("请输入 6 位验证码", C_ERR); return; }
        busy = true;
        actionBtn.setEnabled(false);
        actionBtn.setAlpha(0.6f);
        status(register ? "正在注册…" : "正在登录…", C_HINT);
        client.login(qq, code, referralCode(), new BossSiteClient.Result<String>() {
            @Override public void ok(String token) {
                busy = false;
                actionBtn.setEnabled(true);
                actionBtn.setAlpha(1f);
                // Saving the session first makes hasToken true, so updateLoginState hides the form
                // and resets mode before refreshAll loads the account.
                client.saveSession(token, qq);
                codeInput.setText("");
                hideKeyboard();
                status(register ? "注册成功，正在开通当前区服…" : "", C_OK);
                updateLoginState();
                refreshAll(true);
            }

            @Override public void fail(String msg, int httpCode, String code) {
                busy = false;
                actionBtn.setEnabled(true);
                actionBtn.setAlpha(1f);
                status((register ? "注册失败：" : "登录失败：") + friendly(code, msg), C_ERR);
            }
        });
    }

    private boolean validQq(String qq) {
        // First digit 1–9, then 4 to 11 more digits, giving 5 to 12 in total. Example: 10001
        // passes, while 01234 and 1234 fail.
        return qq.matches("^[1-9][0-9]{4,11}$");
    }

    /** 读推广码：优先 files 目录下的 boss_referral.txt，兜底 assets/boss_referral.txt；都没有返回 ""。 */
    private String referralCode() {
        try {
            File f = new File(getContext().getFilesDir(), "boss_referral.txt");
            if (f.exists()) {
                // Reads at most 256 bytes in a single read. A read that yields no bytes falls
                // through to the assets copy, and so does any I/O error.
                byte[] b = new byte[(int) Math.min(f.length(), 256)];
                try (FileInputStream in = new FileInputStream(f)) {
                    int n = in.read(b);
                    if (n > 0) return new String(b, 0, n, "UTF-8").trim();
                }
            }
        } catch (Exception ignored) { }
        // Reads the asset fully in 256-byte chunks. A missing asset or a failed read returns the
        // empty string.
        try (InputStream in = getContext().getAssets().open("boss_referral.txt")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), "UTF-8").trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    // --- 数据刷新（回调校验 gen，切区/登出后迟到回包作废） ---

    private void refreshAll(boolean showStatus) {
        // Captures a new generation and the zone at request time. On success it stores and paints
        // the account, and only then starts the availability and order loads, passing the same
        // generation so they are voided along with it.
        if (!client.hasToken()) return;
        final int myGen = ++gen;
        final String reqZone = client.zone();
        if (showStatus) status("正在刷新…", C_HINT);
        client.fetchMe(client.token(), new BossSiteClient.Result<BossSiteClient.Me>() {
            @Override public void ok(BossSiteClient.Me data) {
                // Success is dropped if a newer refresh started, the panel was hidden, or the zone
                // changed while the request was out.
                if (myGen != gen || !shown || !reqZone.equals(client.zone())) return;
                me = data;
                paintZones();
                updateFooter();
                renderMe(data);
                // Clears the status only if it still shows this method's own progress text. Any
                // message written meanwhile by another action stays.
                if ("正在刷新…".contentEquals(status.getText())) status("");
                loadAvailability(myGen);
                loadActiveOrders(myGen);
            }

            @Override public void fail(String msg, int httpCode, String code) {
                // Failures skip the zone test. A 401 ends the session locally and says whether
                // another device replaced it or it expired; other errors keep the login and only
                // report.
                if (myGen != gen || !shown) return;
                if (httpCode == 401) {
                    client.clearSession();
                    me = null;
                    updateLoginState();
                    status("SESSION_REPLACED".equals(code)
                            ? "账号已在其他设备登录登录器，当前已下线"
                            : "登录已过期，请重新登录", C_ERR);
                } else {
                    status("刷新失败：" + friendly(code, msg), C_ERR);
                }
            }
        });
    }

    private static boolean isConsignment(BossSiteClient.Me m) {
        // Consignment mode applies only when the platform itself cannot take orders but
        // consignment can, at a positive lowest price. A null snapshot never counts.
        return m != null && !m.availability.canOrder && m.consignment.canOrder && m.consignment.lowestPrice > 0;
    }

    /**
     * Shows the logged-in sections and derives the balance card, supply status, order button and
     * shortage hint from one snapshot. In consignment mode the large figure is paid points, and
     * the subtitle shows only gift points.
     */
    private void renderMe(BossSiteClient.Me m) {
        accountLabel.setText("已登录 QQ " + m.qq
                + (m.serverName.isEmpty() ? "" : " · " + m.serverName)
                + (m.zoneActivated ? "" : " · 该区未开通，首次下单自动开通"));
        balanceCard.setVisibility(VISIBLE);
        supplyCard.setVisibility(VISIBLE);
        actionRow.setVisibility(VISIBLE);
        footer.setVisibility(VISIBLE);

        boolean cons = isConsignment(m);
        balanceLabel.setText(cons ? "付费积分" : "可用积分");
        balanceValue.setText(String.valueOf(cons ? m.points.paidAvailable : m.points.available));
        balanceSub.setText(cons
                ? "赠金 " + m.points.giftRemaining + "（不可用于第三方）"
                : "付费积分 " + m.points.paidAvailable + " · 赠金 " + m.points.giftRemaining);

        // 平台状态：灯色 + 时段 + 状态文案
        supplyDot.setBackground(dot(m.availability.canOrder ? "success" : "danger"));
        supplyTitle.setText("平台状态（" + currentSlot() + "）");
        String avail = m.availability.canOrder ? "平台：可立即接单"
                : (m.availability.statusText.isEmpty()
                ? "平台：今日库存已售罄" : "平台：" + m.availability.statusText);
        supplyQty.setText(avail);
        supplyQty.setTextColor(m.availability.canOrder ? CARD_MUTED : C_ERR);

        consHint.setVisibility(cons ? VISIBLE : GONE);
        consHint.setText(cons && !m.consignment.statusText.isEmpty()
                ? "付费积分下单已开启 · " + m.consignment.statusText : "付费积分下单已开启");

        boolean pendingOk = m.concurrency.active < m.concurrency.max;              // 同时进行中订单未达上限
        // A non-positive base price counts as affordable. Example: base 80 with 50 available gives
        // false, and the button text becomes a top-up prompt; base 0 gives true.
        boolean balOk = m.pricing.basePrice <= 0 || m.points.available >= m.pricing.basePrice;
        boolean canPlace;
        String btnText;
        if (cons) {
            boolean payLow = m.consignment.lowestPrice > 0;
            boolean consignOk = payLow && m.points.paidAvailable >= m.consignment.lowestPrice;
            canPlace = consignOk && pendingOk;
            btnText = consignOk ? "付费积分下单" : "付费积分不足（去充值）";
        } else if (!m.availability.canOrder) {
            canPlace = false;
            btnText = "暂不可下单";
        } else {
            canPlace = balOk && pendingOk;
            btnText = balOk ? "下单" : "积分不足（去充值）";
        }
        orderBtn.setText(btnText);
        // The button stays enabled even when ordering is blocked; only its alpha drops to 0.6. A
        // tap therefore still reaches openOrder, whose gates show the reason or a top-up dialog.
        orderBtn.setEnabled(true);
        orderBtn.setAlpha(canPlace ? 1f : 0.6f);

        // The hint reports the first blocking reason. In consignment mode it checks paid points,
        // then the concurrent-order limit. Otherwise it checks platform closed, then balance, then
        // the limit. The hint is hidden when nothing blocks.
        if (cons) {
            boolean paidOk = m.consignment.lowestPrice > 0 && m.points.paidAvailable >= m.consignment.lowestPrice;
            if (!paidOk) {
                lackHint.setVisibility(VISIBLE);
                lackHint.setText("付费积分不足：代售需要 " + m.consignment.lowestPrice + "，当前付费 "
                        + m.points.paidAvailable + "（可点按钮充值/转积分）");
            } else if (!pendingOk) {
                lackHint.setVisibility(VISIBLE);
                lackHint.setText("同时进行中订单已达上限（" + m.concurrency.active + "/" + m.concurrency.max + "），请等待完成");
            } else {
                lackHint.setVisibility(GONE);
            }
            return;
        }
        if (!m.availability.canOrder) {
            lackHint.setVisibility(VISIBLE);
            lackHint.setText("平台当前不可下单，等待放量或库存恢复");
            return;
        }
        if (!balOk) {
            lackHint.setVisibility(VISIBLE);
            lackHint.setText("积分不足：需要 " + m.pricing.basePrice + "，当前 " + m.points.available + "（可点充值）");
            return;
        }
        if (!pendingOk) {
            lackHint.setVisibility(VISIBLE);
            lackHint.setText("同时进行中订单已达上限（" + m.concurrency.active + "/" + m.concurrency.max + "），请等待完成");
            return;
        }
        lackHint.setVisibility(GONE);
    }

    private void loadAvailability(int myGen) {
        // Captures the zone at call time so an answer for a zone already left is dropped. A
        // failure leaves the previous supply display untouched.
        final String reqZone = client.zone();
        client.fetchPublicAvailability(reqZone, new BossSiteClient.Result<BossSiteClient.Supply>() {
            @Override public void ok(BossSiteClient.Supply data) {
                if (myGen != gen || !shown || !reqZone.equals(client.zone())) return;
                applyAvailability(data);
            }

            @Override public void fail(String msg, int httpCode, String code) { /* 补充信息失败不影响已登录主流程 */ }
        });
    }

    private void applyAvailability(BossSiteClient.Supply data) {
        // Draws the bar only when quantities are allowed and both totals are present. Otherwise it
        // hides the bar and shows the title text, or nothing when the title is empty.
        if (data.showQuantity && data.total != null && data.remaining != null) {
            supplyTrack.setVisibility(VISIBLE);
            // Clamps the percent to 0–100 and uses it as weights. Example: 25 gives fill 25, gap
            // 75 and the warning color, since 25 is at least 10 but not above 30. 130 becomes 100
            // and green, and 5 is red.
            int p = Math.max(0, Math.min(100, data.percent));
            LayoutParams fp = (LayoutParams) supplyFill.getLayoutParams();
            fp.weight = p;
            supplyFill.setLayoutParams(fp);
            LayoutParams gp = (LayoutParams) supplyGap.getLayoutParams();
            gp.weight = 100 - p;
            supplyGap.setLayoutParams(gp);
            int color = p > 30 ? C_OK : (p >= 10 ? C_WARN : C_ERR);
            GradientDrawable fb = new GradientDrawable();
            fb.setColor(color);
            fb.setCornerRadius(dp(3));
            supplyFill.setBackground(fb);
            supplyRemain.setText(data.remaining + " / " + data.total);
            supplyRemain.setVisibility(VISIBLE);
        } else {
            supplyTrack.setVisibility(GONE);
            supplyRemain.setText(data.title);
            supplyRemain.setVisibility(data.title.isEmpty() ? GONE : VISIBLE);
        }
    }

    private void loadActiveOrders(int myGen) {
        // Requests the first page of up to 20 orders (limit 20, offset 0). A failure keeps
        // whatever list is already shown.
        client.listOrders(client.token(), 20, 0, new BossSiteClient.Result<BossSiteClient.OrderPage>() {
            @Override public void ok(BossSiteClient.OrderPage data) {
                if (myGen != gen || !shown) return;
                renderActive(data);
            }

            @Override public void fail(String msg, int httpCode, String code) { /* 补充信息失败不影响已登录主流程 */ }
        });
    }

    private void renderActive(BossSiteClient.OrderPage page) {
        // Rebuilds the list from scratch and skips terminal orders. The section hides when nothing
        // remains, even if the page held finished orders.
        activeList.removeAllViews();
        int active = 0;
        for (BossSiteClient.Order o : page.items) {
            if (o.terminal) continue;
            active++;
            activeList.addView(activeCard(o));
        }
        activeBox.setVisibility(active > 0 ? VISIBLE : GONE);
    }

    /**
     * One card per open order: a heading with id, channel, room, dungeon and source, an optional
     * cancel link, and a stage line. The final layout params add a 6 dp top margin between cards.
     */
    private LinearLayout activeCard(final BossSiteClient.Order o) {
        LinearLayout card = card(getContext(), false);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        card.setLayoutParams(lp);

        LinearLayout top = new LinearLayout(getContext());
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView head = new TextView(getContext());
        // Shows the name alone, or name-difficulty when a difficulty is set. A null or empty name
        // drops the part together with its separator.
        String dungeon = o.dungeonName != null && !o.dungeonName.isEmpty()
                ? o.dungeonName + (o.difficulty == null || o.difficulty.isEmpty() ? "" : "-" + o.difficulty) : "";
        head.setText("订单 " + o.orderId + " · " + o.channel + "频 " + o.roomNo + "房"
                + (dungeon.isEmpty() ? "" : " · " + dungeon) + " · " + sourceText(o));
        head.setTextColor(CARD_TEXT);
        head.setTextSize(13);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        top.addView(head, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (o.canCancel) {
            TextView cancelBtn = new TextView(getContext());
            cancelBtn.setText("取消订单");
            cancelBtn.setTextColor(C_ERR);
            cancelBtn.setTextSize(12);
            cancelBtn.setPadding(dp(8), dp(2), 0, dp(2));
            cancelBtn.setOnClickListener(v -> confirmCancel(o));
            top.addView(cancelBtn);
        }
        card.addView(top);

        TextView stage = new TextView(getContext());
        stage.setText(o.stageText.isEmpty() ? o.status : o.stageText);
        // Cancellable orders get a bold warning-colored stage line. When stageText is empty, the
        // raw status is shown instead.
        stage.setTextColor(o.canCancel ? C_WARN : CARD_MUTED);
        stage.setTextSize(12);
        if (o.canCancel) stage.setTypeface(Typeface.DEFAULT_BOLD);
        stage.setPadding(0, dp(4), 0, 0);
        card.addView(stage);

        LayoutParams clp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(6);
        card.setLayoutParams(clp);
        return card;
    }

    static String sourceText(BossSiteClient.Order o) {
        // Anything not marked consignment, including a null order, counts as platform. A
        // consignment price of 0 or less omits the amount.
        if (o == null || !"consignment".equals(o.fulfillmentSource)) return "平台";
        return o.consignmentPrice > 0 ? "代售 " + o.consignmentPrice + "分" : "代售";
    }

    static String entryText(String entry) {
        // Maps known entry keys to display labels and returns unknown keys unchanged; null gives
        // an empty string.
        if (entry == null) return "";
        switch (entry) {
            case "launcher": return "登录器";
            case "web": return "网页";
            case "qq_bot": return "QQ群";
            case "game_chat": return "游戏内";
            default: return entry;
        }
    }

    private void confirmCancel(final BossSiteClient.Order o) {
        // The cancel request runs only from the confirm button. Success and failure both trigger a
        // quiet refresh so the list matches the server, and the not-cancellable code gets its own
        // message.
        NiceDialog.create(getContext())
                .title("取消订单")
                .message("确认取消订单 " + o.orderId + "？预占积分会立即释放。")
                .positive("取消订单", () -> client.cancelOrder(client.token(), o.orderId,
                        new BossSiteClient.Result<BossSiteClient.Order>() {
                            @Override public void ok(BossSiteClient.Order data) {
                                toast("订单已取消");
                                refreshAll(false);
                            }

                            @Override public void fail(String msg, int httpCode, String code) {
                                toast("ORDER_NOT_CANCELLABLE".equals(code)
                                        ? "Boss 号已拿到房主，不能再取消"
                                        : "取消失败：" + friendly(code, msg));
                                refreshAll(false);
                            }
                        }))
                .negative("再等等", null)
                .create().show();
    }

    private void openOrder() {
        // Ignores taps without a snapshot or while busy. The consignment path refetches the
        // account and repaints before gating, so the price it checks is current; the platform path
        // gates on the cached snapshot.
        if (me == null || busy) return;
        if (!isConsignment(me)) {
            openOrderWithGate();
            return;
        }
        busy = true;
        client.fetchMe(client.token(), new BossSiteClient.Result<BossSiteClient.Me>() {
            @Override public void ok(BossSiteClient.Me data) {
                busy = false;
                me = data;
                renderMe(data);
                openOrderWithGate();
            }

            @Override public void fail(String msg, int httpCode, String code) {
                busy = false;
                // A 401 here logs out through handleAuthFail, the same handling refreshAll
                // applies.
                if (httpCode == 401) { handleAuthFail(code); return; }
                status("获取最新价格失败：" + friendly(code, msg), C_ERR);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure. Only when all pass does the order dialog
     * open, with a quiet refresh as its callback.
     */
    private void openOrderWithGate() {
        if (me == null) return;
        if (isConsignment(me)) {
            if (me.consignment.lowestPrice <= 0) {
                status("代售暂不可下单，请刷新", C_ERR);
                return;
            }
            // Example: 30 paid points against a lowest price of 50 opens the top-up dialog instead
            // of the order.
            if (me.points.paidAvailable < me.consignment.lowestPrice) {
                offerTopUp("付费积分不足",
                        "代售单只能使用充值/寄售付费积分。\n当前付费积分 " + me.points.paidAvailable
                                + "，当前每单 " + me.consignment.lowestPrice + " 积分。"
                                + "\n可以去官网充值，或从其他区 0 手续费转入。");
                return;
            }
        } else {
            if (!me.availability.canOrder) {
                status(me.availability.statusText.isEmpty() ? "当前平台不可下单" : me.availability.statusText, C_ERR);
                refreshAll(false); // 主动刷新一次状态
                return;
            }
            if (me.pricing.basePrice > 0 && me.points.available < me.pricing.basePrice) {
                offerTopUp("可用积分不足",
                        "平台下单需要 " + me.pricing.basePrice + " 分（当前可用 " + me.points.available
                                + "）。\n可以去官网充值，或从其他区 0 手续费转入。");
                return;
            }
            // Example: active 2 with max 2 blocks the order, while active 1 with max 2 passes.
            if (me.concurrency.active >= me.concurrency.max) {
                status("同时进行中订单已达上限，请等待完成", C_ERR);
                return;
            }
        }
        BossOrderDialog.show((MainActivity) getContext(), me, () -> refreshAll(false));
    }

    /**
     * The positive choice opens the recharge dialog and the negative one the transfer link. Both
     * read me when tapped, not when the dialog was built.
     */
    private void offerTopUp(String title, String body) {
        NiceDialog.create(getContext())
                .title(title)
                .message(body)
                .positive("去充值", () -> BossRechargeDialog.show((MainActivity) getContext(),
                        me == null ? "" : me.qq, () -> refreshAll(false)))
                .negative("转积分", () -> openLink(false))
                .create().show();
    }

    // --- 动作 ---

    private void handleAuthFail(String code) {
        // Mirrors the 401 branch of refreshAll: it drops the local session, clears the snapshot
        // and hides the data sections.
        client.clearSession();
        me = null;
        updateLoginState();
        status("SESSION_REPLACED".equals(code)
                ? "账号已在其他设备登录登录器，当前已下线"
                : "登录已过期，请重新登录", C_ERR);
    }

    /**
     * Opens the recharge or transfer link from the snapshot in an external viewer. With no
     * snapshot it does nothing, a missing or empty link shows a toast, and a launch error is
     * reported the same way.
     */
    private void openLink(boolean recharge) {
        if (me == null) return;
        String url = recharge ? me.links.recharge : me.links.transfer;
        if (url == null || url.isEmpty()) {
            toast(recharge ? "暂无充值链接" : "暂无转区链接");
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            toast("无法打开浏览器：" + e.getMessage());
        }
    }

    // --- 视图切换 ---

    private void updateLoginState() {
        // When logged in, the account row shows, the intro and form hide, and mode resets. When
        // logged out, the intro or the form shows according to mode, every data section hides and
        // me is cleared. The data sections return only through renderMe.
        boolean logged = client.hasToken();
        introBox.setVisibility(logged || mode != MODE_NONE ? GONE : VISIBLE);
        authBox.setVisibility(logged || mode == MODE_NONE ? GONE : VISIBLE);
        accountBox.setVisibility(logged ? VISIBLE : GONE);
        if (logged) {
            mode = MODE_NONE;
        } else {
            me = null;
            balanceCard.setVisibility(GONE);
            supplyCard.setVisibility(GONE);
            actionRow.setVisibility(GONE);
            activeBox.setVisibility(GONE);
            footer.setVisibility(GONE);
        }
    }

    // --- 样式小构件 ---

    private LinearLayout card(Context ctx, boolean addToRoot) {
        // Rounded, bordered vertical container with full-width default params and an 8 dp top
        // margin. Callers that add it with their own params replace those.
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD_BG);
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), CARD_BORDER);
        card.setBackground(bg);
        LayoutParams cp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cp.topMargin = dp(8);
        card.setLayoutParams(cp);
        if (addToRoot) addView(card);
        return card;
    }

    /**
     * Primary buttons are filled with the accent color and use white text. Others use the track
     * color with a border and light text.
     */
    private TextView bigAction(Context ctx, String text, boolean primary) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(15);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setClickable(true);
        t.setFocusable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        if (primary) {
            bg.setColor(C_ACCENT);
            t.setTextColor(0xFFFFFFFF);
        } else {
            bg.setColor(CARD_TRACK);
            bg.setStroke(dp(1), CARD_BORDER);
            t.setTextColor(CARD_TEXT);
        }
        t.setBackground(bg);
        return t;
    }

    private LayoutParams bigLp(int topMargin) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(48));
        lp.topMargin = topMargin;
        return lp;
    }

    /**
     * Round status dot. Any state other than the two named ones falls back to the error color.
     */
    private GradientDrawable dot(String state) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor("success".equals(state) ? C_OK : ("warning".equals(state) ? C_WARN : C_ERR));
        return d;
    }

    /** 当前北京时间所属时段（仅作标签展示）。 */
    private String currentSlot() {
        // Reads the hour in Asia/Shanghai, whatever the device zone. Example: hour 7 gives the
        // first slot, hours 8 and 17 the middle one, and hour 18 the last.
        int h = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.HOUR_OF_DAY);
        if (h < 8) return "00:00~08:00";
        if (h < 18) return "08:00~18:00";
        return "18:00~24:00";
    }

    // --- 工具 ---

    private String friendly(String code, String msg) {
        // Known codes map to fixed texts, except RATE_LIMITED, which keeps the server text when
        // there is one. Unknown or null codes fall back to the server message, or to a generic
        // retry text when it is empty.
        if (code == null) code = "";
        switch (code) {
            case "INVALID_QQ": return "QQ 号格式不正确";
            case "INVALID_CODE": return "验证码错误或已过期";
            case "RATE_LIMITED": return msg.isEmpty() ? "发送过于频繁" : msg;
            case "INVALID_LAUNCHER_APP": return "登录器标识未授权";
            case "SERVICE_UNAVAILABLE": return "服务维护中，请稍后重试";
            case "UNAUTHORIZED": return "登录已失效，请重新登录";
            case "SESSION_REPLACED": return "账号已在其他设备登录登录器，当前已下线";
        }
        return msg == null || msg.isEmpty() ? "请求失败，请稍后重试" : msg;
    }

    private void status(String s) { status(s, C_HINT); }

    private void status(String s, int color) {
        status.setText(s);
        status.setTextColor(color);
        // An empty string hides the line so it takes no space.
        status.setVisibility(s.isEmpty() ? GONE : VISIBLE);
    }

    private void toast(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    private void hideKeyboard() {
        try {
            // Uses this panel's window token. Any error is ignored.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception ignored) { }
    }

    private int dp(int v) {
        // Rounds dp to pixels with the display density. Example: at density 2.75, dp(8) gives 22.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
