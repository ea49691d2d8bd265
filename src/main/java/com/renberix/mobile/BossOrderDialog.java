/*
 * Shows a modal order form for a boss run: the user picks a channel and room, optionally a room
 * password, and pays with points either on the platform's own listing or, when that is sold out,
 * at the consignment price. show builds the content and footer, and the dialog state is derived
 * from the /me snapshot through applyModeFromMe. confirm validates the input, asks for
 * confirmation and hands off to submit, which sends the order with a request id that is reused for
 * identical retries. A successful order locks the form behind a mask and starts a
 * self-rescheduling poll. The poll ends when the order reaches a terminal status, or when the
 * dialog is dismissed, which also stops it. Form values live in static fields, so they persist
 * across dialog instances for the life of the process.
 */
package com.renberix.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

/**
 * BossOrderDialog — Boss 战下单弹窗（平台第一方下单 + 平台售罄时按代售当前单价下单）。
 *
 * <p>表单、锁定遮罩 + 状态轮询 + 取消订单。请求走 {@link BossSiteClient}；
 * 模式由 {@code /me} 的 {@code availability.canOrder} 与 {@code consignment} 决定。
 */
public class BossOrderDialog {

    /**
     * Whether the room has a password, kept static so the next dialog opens with the same choice;
     * written by the checkbox and by submit, which sets it only when a non-empty password was
     * actually sent.
     */
    private static boolean sHasPassword;

    // ── 颜色 ──
    private static final int C_CARD_BG = 0xFF1A2029;
    private static final int C_TEXT    = 0xFFE6EDF7;
    private static final int C_HINT    = 0xFF8FA3BF;
    private static final int C_BORDER  = 0xFF2A3441;
    private static final int C_ACCENT  = 0xFF2A6FD6;
    private static final int C_OK      = 0xFF66BB6A;
    private static final int C_WARN    = 0xFFE6A23C;
    private static final int C_ERR     = 0xFFFF6B6B;

    /**
     * Delay between a poll response and the next request, so the effective period is 1.6 s plus
     * request latency.
     */
    private static final long POLL_MS = 1600;

    private final Activity activity;
    /**
     * Main-thread handler used only to post delayed polls, which lets stopPolling clear it
     * wholesale with removeCallbacksAndMessages(null).
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final BossSiteClient client;
    /**
     * Optional callback run after any server-side change (order placed, cancelled, finished, price
     * or availability changed); every call site null-checks it.
     */
    private final Runnable onChanged;

    /**
     * Latest /me snapshot; it may be null, and every read below falls back to 0, "-" or the
     * client's own zone in that case.
     */
    private BossSiteClient.Me me;
    private boolean consignmentMode;
    /**
     * Holds the consignment lowest price in consignment mode, otherwise the platform base price;
     * it is sent with every order either way.
     */
    private long consignmentPrice;
    private BossSiteClient.Order activeOrder;   // 非空 = 处于单锁定模式
    private boolean busy;                       // 下单/取消请求进行中（防连点）
    /**
     * True between startPolling and stopPolling; schedule checks it, so a poll response arriving
     * after stop does not queue another poll.
     */
    private boolean polling;

    private Dialog dialog;
    private NiceDialog builder;

    // widgets
    private TextView modeInfo;
    private Spinner channelSpinner;
    private EditText roomInput;
    private CheckBox passwordCheck;
    private EditText passwordInput;
    private TextView costValue;
    private TextView submitBtn;      // 单按钮：确认下单 ↔ 取消订单
    private TextView status;
    private FrameLayout orderWrap;   // 内容区，用于叠加遮罩
    private View overlay;            // 锁定遮罩（单执行中显示）
    private TextView maskText;

    /**
     * Private because instances are only created through show, which must also attach the builder
     * and dialog before any render method runs.
     */
    private BossOrderDialog(Activity activity, BossSiteClient.Me me,
                            Runnable onChanged) {
        this.activity = activity;
        this.me = me;
        this.onChanged = onChanged;
        // Each dialog gets its own client instance; token and zone are read from it at request
        // time rather than cached here.
        this.client = new BossSiteClient(activity);
        applyModeFromMe();
    }

    /**
     * Consignment is chosen only when the platform cannot take the order, consignment can, and a
     * positive lowest price exists. For example, canOrder false, consignment.canOrder true and
     * lowestPrice 120 gives consignment mode, but the same values with lowestPrice 0 fall back to
     * platform mode.
     */
    private static boolean isConsignment(BossSiteClient.Me me) {
        return me != null && !me.availability.canOrder
                && me.consignment.canOrder
                && me.consignment.lowestPrice > 0;
    }

    /**
     * Recomputes the mode and the price together so they never disagree; it is called from the
     * constructor and again from applyMe whenever a fresh /me arrives.
     */
    private void applyModeFromMe() {
        consignmentMode = isConsignment(me);
        consignmentPrice = consignmentMode
                ? me.consignment.lowestPrice
                : (me == null ? 0L : me.pricing.basePrice);
    }

    /** 入口：按登录后下发的可用性打开弹窗。 */
    public static void show(Activity activity, BossSiteClient.Me me, Runnable onChanged) {
        // Order matters: buildContent and buildFooter create every widget before create(), and
        // updateTitle needs h.builder set, so title and price are rendered only after the dialog
        // exists.
        BossOrderDialog h = new BossOrderDialog(activity, me, onChanged);
        h.builder = NiceDialog.create(activity)
                .title("Boss 战下单")
                .closable(true)
                .maxHeight(0.90f)
                .content(h.buildContent())
                .footer(h.buildFooter());
        h.dialog = h.builder.create();
        // Dismissing the dialog cancels any pending delayed poll, so polling never outlives the
        // window.
        h.dialog.setOnDismissListener(dlg -> h.stopPolling());
        h.dialog.show();
        h.updateTitle();
        h.renderMode();
        h.renderPrice();
    }

    // ── 构建内容 ───────────────────────────────────────────

    private FrameLayout buildContent() {
        // The content is a FrameLayout so the lock mask can be stacked as a second child over the
        // form column.
        orderWrap = new FrameLayout(activity);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(4), dp(2), dp(4), dp(2));

        // 模式说明
        modeInfo = new TextView(activity);
        modeInfo.setTextSize(12);
        modeInfo.setLineSpacing(dp(2), 1f);
        col.addView(modeInfo);

        // 预计消耗
        LinearLayout costRow = new LinearLayout(activity);
        costRow.setOrientation(LinearLayout.HORIZONTAL);
        costRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView costLabel = new TextView(activity);
        costLabel.setText("预计消耗");
        costLabel.setTextColor(C_HINT);
        costLabel.setTextSize(13);
        costRow.addView(costLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        costValue = new TextView(activity);
        costValue.setTextColor(C_TEXT);
        costValue.setTypeface(Typeface.DEFAULT_BOLD);
        costValue.setTextSize(16);
        costValue.setText("—");
        costRow.addView(costValue);
        col.addView(costRow);

        // 频道
        LinearLayout chRow = new LinearLayout(activity);
        chRow.setOrientation(LinearLayout.HORIZONTAL);
        chRow.setGravity(Gravity.CENTER_VERTICAL);
        chRow.addView(label("频道"));
        channelSpinner = new Spinner(activity);
        String[] chArr = {"1 频道", "2 频道", "3 频道"};
        ArrayAdapter<String> ad = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, chArr);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpinner.setAdapter(ad);
        // Clamps the remembered channel into the three adapter positions. For example, a stored 5
        // gives min(2, 4) = 2, the third item, and a stored 0 gives max(0, -1) = 0, the first.
        channelSpinner.setSelection(Math.max(0, Math.min(2, sChannel - 1)));
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Writes back to the static immediately, so the channel is remembered even if no
                // order is placed.
                sChannel = pos + 1;
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        chRow.addView(channelSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams chLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chLp.topMargin = dp(8);
        col.addView(chRow, chLp);

        // 房间号
        LinearLayout roomRow = new LinearLayout(activity);
        roomRow.setOrientation(LinearLayout.HORIZONTAL);
        roomRow.setGravity(Gravity.CENTER_VERTICAL);
        roomRow.addView(label("房间号"));
        roomInput = new EditText(activity);
        roomInput.setHint("请输入房间号");
        roomInput.setTextSize(14);
        roomInput.setSingleLine(true);
        // Digits only, and the filter below caps input at 5 characters, so the largest value
        // (99999) always fits the int parse in confirm.
        roomInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        roomInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        roomInput.setText(sRoom);
        roomInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Stores the trimmed text so the next dialog instance restores it.
            @Override public void afterTextChanged(Editable e) { sRoom = e.toString().trim(); }
        });
        roomRow.addView(roomInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams rmLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rmLp.topMargin = dp(4);
        col.addView(roomRow, rmLp);

        // 房间有密码
        passwordCheck = new CheckBox(activity);
        passwordCheck.setText("房间有密码");
        passwordCheck.setTextColor(C_TEXT);
        passwordCheck.setTextSize(13);
        // The initial state is set before the listener is attached; the listener touches
        // passwordInput, which is only created further down, so the reverse order would hit a null
        // field.
        passwordCheck.setChecked(sHasPassword);
        passwordCheck.setOnCheckedChangeListener((b, checked) -> {
            sHasPassword = checked;
            passwordInput.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        LinearLayout.LayoutParams pcLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pcLp.topMargin = dp(2);
        col.addView(passwordCheck, pcLp);

        passwordInput = new EditText(activity);
        passwordInput.setHint("请输入房间密码");
        passwordInput.setTextSize(14);
        passwordInput.setSingleLine(true);
        // The visible-password variation shows the room password in plain text instead of masking
        // it.
        passwordInput.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        passwordInput.setText(sPassword);
        passwordInput.setVisibility(sHasPassword ? View.VISIBLE : View.GONE);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable e) { sPassword = e.toString().trim(); }
        });
        col.addView(passwordInput);

        orderWrap.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 锁定遮罩（覆盖整个内容区，阻止改输入）
        FrameLayout mask = new FrameLayout(activity);
        // Translucent black, so the locked form stays faintly visible under the stage text.
        mask.setBackgroundColor(0xCC000000);
        maskText = new TextView(activity);
        maskText.setText("订单执行中…");
        maskText.setTextColor(Color.WHITE);
        maskText.setTextSize(15);
        maskText.setTypeface(Typeface.DEFAULT_BOLD);
        maskText.setGravity(Gravity.CENTER);
        maskText.setPadding(dp(16), 0, dp(16), 0);
        mask.addView(maskText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        mask.setClickable(true); // 吞掉触摸，底层表单不可点
        // Hidden until applyActive shows it for an active order; clearActive hides it again.
        mask.setVisibility(View.GONE);
        orderWrap.addView(mask, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = mask;

        return orderWrap;
    }

    private LinearLayout buildFooter() {
        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(0, dp(6), 0, 0);

        status = new TextView(activity);
        status.setTextColor(C_HINT);
        status.setTextSize(12);
        status.setVisibility(View.GONE);
        footer.addView(status);

        submitBtn = new TextView(activity);
        submitBtn.setText("确认下单");
        submitBtn.setTextSize(16);
        submitBtn.setTypeface(Typeface.DEFAULT_BOLD);
        submitBtn.setGravity(Gravity.CENTER);
        submitBtn.setTextColor(Color.WHITE);
        GradientDrawable sn = new GradientDrawable();
        sn.setColor(C_ACCENT);
        sn.setCornerRadius(dp(8));
        GradientDrawable sp = new GradientDrawable();
        sp.setColor(0xFF245FB8);
        sp.setCornerRadius(dp(8));
        StateListDrawable sBg = new StateListDrawable();
        // StateListDrawable uses the first matching state set, so the pressed shade must be added
        // before the empty set, which matches every state.
        sBg.addState(new int[]{android.R.attr.state_pressed}, sp);
        sBg.addState(new int[]{}, sn);
        submitBtn.setBackground(sBg);
        submitBtn.setClickable(true);
        // One button serves both actions: while an order is active it cancels, otherwise it starts
        // the confirm flow.
        submitBtn.setOnClickListener(v -> {
            if (activeOrder != null) cancelActive();
            else confirm();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        lp.topMargin = dp(4);
        footer.addView(submitBtn, lp);

        return footer;
    }

    // ── 辅助 ─────────────────────────────────────────────

    private TextView label(String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(C_HINT);
        tv.setTextSize(13);
        tv.setPadding(0, 0, dp(10), 0);
        // The fixed minimum width keeps the channel and room inputs starting at the same x
        // position.
        tv.setMinWidth(dp(60));
        return tv;
    }

    /**
     * Returns early until show has assigned the builder, because the title is set through it.
     */
    private void updateTitle() {
        if (builder == null) return;
        String zone = BossSiteClient.zoneLabel(me == null ? client.zone() : me.zone);
        // Consignment orders can only spend paid points, so the title shows paidAvailable in that
        // mode and the general available balance otherwise.
        long points = me == null ? 0 : (consignmentMode ? me.points.paidAvailable : me.points.available);
        // Picks the availability suffix: "sold out" in consignment mode, "no queue" when the
        // platform can order, else the server's status text, else a generic "cannot order yet".
        String canText = consignmentMode
                ? "平台售罄"
                : ((me != null && me.availability.canOrder) ? "无需排队"
                : ((me != null && !me.availability.statusText.isEmpty())
                ? me.availability.statusText : "暂不可下单"));
        builder.titleText("Boss 战下单（" + zone + " · "
                + (consignmentMode ? "付费积分 " : "积分 ") + points
                + (canText.isEmpty() ? "" : " · " + canText) + "）");
    }

    private void renderMode() {
        if (modeInfo == null) return;
        if (consignmentMode) {
            modeInfo.setText("代售履约：当前每单 " + consignmentPrice
                    + " 积分\n仅限充值/寄售付费积分，当前付费积分 "
                    + (me == null ? 0 : me.points.paidAvailable));
            modeInfo.setTextColor(C_WARN);
            modeInfo.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            long base = me == null ? 0 : me.pricing.basePrice;
            long est = me == null ? base : me.pricing.estimatedPrice;
            modeInfo.setText("平台第一方：预估实扣 " + est + " 分（按 " + base + " 分预占）");
            modeInfo.setTextColor(C_HINT);
            modeInfo.setTypeface(Typeface.DEFAULT);
        }
        // While an order is locked, the button label belongs to updateButton, so a mode refresh
        // must not overwrite it.
        if (activeOrder == null) {
            submitBtn.setText(consignmentMode ? "确认付费积分下单" : "确认下单");
        }
    }

    /**
     * Entry point for a fresh /me; it re-derives the mode and price and then redraws the title,
     * the mode text and the cost row.
     */
    private void applyMe(BossSiteClient.Me latest) {
        me = latest;
        applyModeFromMe();
        updateTitle();
        renderMode();
        renderPrice();
    }

    /**
     * Only the number is highlighted. For example, platform base 100 with an estimate of 80
     * renders "100 积分（预估实扣 80）" with "100" bold and accent-coloured, while consignment price 150
     * renders "150 积分/单". A non-positive price shows a dash.
     */
    private void renderPrice() {
        long base = consignmentMode ? consignmentPrice : (me == null ? 0 : me.pricing.basePrice);
        long est = me == null ? 0 : me.pricing.estimatedPrice;
        if (base <= 0) { costValue.setText("—"); return; }
        String baseTxt = String.valueOf(base);
        String suffix = consignmentMode ? " 积分/单" : " 积分";
        if (!consignmentMode && est > 0 && est != base)
            suffix += "（预估实扣 " + est + "）";
        SpannableStringBuilder sb = new SpannableStringBuilder(baseTxt + suffix);
        sb.setSpan(new ForegroundColorSpan(C_ACCENT), 0, baseTxt.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, baseTxt.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        costValue.setText(sb);
    }

    // ── 下单流程 ────────────────────────────────────────

    private void confirm() {
        // busy blocks double taps while a request is in flight, and an active order means the
        // button is in cancel mode anyway.
        if (busy || activeOrder != null) return;
        int ch = channelSpinner.getSelectedItemPosition() + 1;
        int room;
        // An empty or non-numeric room makes parseInt throw, which is reported as an invalid room
        // number.
        try { room = Integer.parseInt(roomInput.getText().toString().trim()); }
        catch (Exception ignore) { setStatus("请输入正确的房间号", C_ERR); return; }
        if (room <= 0) { setStatus("请输入正确的房间号", C_ERR); return; }

        if (consignmentMode) {
            if (consignmentPrice <= 0) {
                setStatus("代售价格无效，请关闭后重新打开", C_ERR);
                return;
            }
            // The balance checks run only when /me is known; with a null snapshot the order goes
            // straight to the server, which reports a shortfall as an error code.
            if (me != null && me.points.paidAvailable < consignmentPrice) {
                setStatus("付费积分不足：代售需要 " + consignmentPrice
                        + "，当前付费 " + me.points.paidAvailable, C_ERR);
                offerTopUp("付费积分不足",
                        "代售单只能使用充值/寄售付费积分。\n当前付费积分 "
                        + me.points.paidAvailable + "，当前每单 " + consignmentPrice
                        + " 积分。\n可以去官网充值，或从其他区 0 手续费转入。");
                return;
            }
        } else if (me != null && me.points.available < me.pricing.basePrice) {
            setStatus("可用积分不足，请先充值或从其他区转入", C_ERR);
            offerTopUp("可用积分不足",
                    "平台下单需要 " + me.pricing.basePrice + " 分（当前可用 "
                    + me.points.available + "）。\n可以去官网充值，或从其他区 0 手续费转入。");
            return;
        }

        boolean hasPwd = passwordCheck.isChecked();
        // An unchecked box always sends an empty password, even if text remains in the hidden
        // field.
        String pwd = hasPwd ? passwordInput.getText().toString().trim() : "";

        String costText;
        if (consignmentMode) {
            costText = "代售单价 " + consignmentPrice + " 积分/单，仅扣除付费积分。";
        } else {
            // String.valueOf takes the boxed long or the "-" placeholder as an Object, so a
            // missing /me still yields readable text.
            String base = String.valueOf(me == null ? "-" : me.pricing.basePrice);
            String est = String.valueOf(me == null ? "-" : me.pricing.estimatedPrice);
            costText = "基础价 " + base + " 积分（预估实扣 " + est + "）。";
        }
        // Nothing is sent until the user presses the positive button; the channel, room and
        // password captured above are the values submitted.
        NiceDialog.create(activity)
                .title(consignmentMode ? "确认付费积分下单" : "确认下单")
                .message("将下单到 " + BossSiteClient.zoneLabel(client.zone())
                        + " · " + ch + " 频 " + room + " 房"
                        + (hasPwd && !pwd.isEmpty() ? "（含密码）" : "")
                        + "。\n" + costText
                        + "\n取消或失败会全额释放预占。确认继续？")
                .positive(consignmentMode ? "确认付费积分下单" : "确认下单",
                        () -> submit(ch, room, pwd))
                .negative("取消", null)
                .create().show();
    }

    private void submit(int ch, int room, String pwd) {
        // Identifies the exact request. For example, zone Z, channel 2, room 1234, no password on
        // the platform gives "Z|2|1234||p", and a consignment order at price 150 ends with "c150".
        // It always contains "|", so resetting requestFingerprint to "" guarantees a new requestId
        // on the next submit.
        String fingerprint = client.zone() + "|" + ch + "|" + room + "|" + pwd + "|"
                + (consignmentMode ? "c" + consignmentPrice : "p");
        if (!fingerprint.equals(requestFingerprint)) {
            requestFingerprint = fingerprint;
            // A new id is minted only when the fingerprint changes, so resending an unchanged form
            // reuses the same id and the server can treat it as the same request.
            requestId = UUID.randomUUID().toString();
        }

        // 把输入回写进静态缓存，下次打开直接回显。
        sChannel = ch;
        sRoom = String.valueOf(room);
        sPassword = pwd;
        // A checked box with an empty password is stored as "no password".
        sHasPassword = !pwd.isEmpty();

        busy = true;
        // The button is only dimmed here; the busy flag is what actually blocks confirm and
        // cancelActive until a callback clears it.
        submitBtn.setAlpha(0.6f);
        setStatus(consignmentMode ? "正在提交代售单…" : "正在提交订单…", C_HINT);
        client.createOrder(client.token(), ch, room, pwd, requestId,
                consignmentMode ? "consignment" : null,
                consignmentPrice,
                new BossSiteClient.Result<BossSiteClient.Order>() {
                    @Override public void ok(BossSiteClient.Order o) {
                        busy = false; submitBtn.setAlpha(1f);
                        // Clearing both after success ensures the next order, even for the same
                        // room, gets a fresh id.
                        requestFingerprint = "";
                        requestId = "";
                        activeOrder = o;
                        // Locks the form before polling starts, so the mask and button reflect the
                        // order at once.
                        applyActive(o);
                        Toast.makeText(activity,
                                consignmentMode ? "代售订单已受理，等待 Boss 号进房" : "已下单，Boss 号正在前往房间",
                                Toast.LENGTH_SHORT).show();
                        if (onChanged != null) onChanged.run();
                        startPolling();
                    }
                    @Override public void fail(String msg, int status, String code) {
                        busy = false; submitBtn.setAlpha(1f);
                        setStatus("下单失败：" + friendly(code, msg), C_ERR);
                    }
                    // Structured failures carry a status and code and are dispatched in
                    // handleSubmitError; plain failures only show a friendly message.
                    @Override public void failDetail(BossSiteClient.ApiException err) {
                        busy = false; submitBtn.setAlpha(1f);
                        handleSubmitError(err, ch, room, pwd);
                    }
                });
    }

    private void handleSubmitError(BossSiteClient.ApiException err, int ch, int room, String pwd) {
        // 401 ends the session: it is cleared locally and the dialog is closed, and
        // SESSION_REPLACED gets its own message.
        if (err.status == 401) {
            client.clearSession();
            setStatus("SESSION_REPLACED".equals(err.code) ? "账号已在其他设备登录登录器，当前已下线" : "登录已失效，请重新登录", C_ERR);
            if (dialog != null) dialog.dismiss();
            return;
        }
        // Status 0 keeps requestFingerprint and requestId untouched, so pressing confirm again
        // with the same input resends under the same id.
        if (err.status == 0) {
            setStatus("下单请求超时，可原样重试", C_ERR);
            return;
        }
        switch (err.code) {
            case "CONSIGNMENT_PAID_ONLY":
                // Resetting only the fingerprint still forces a fresh id next time, since "" never
                // matches a real fingerprint.
                requestFingerprint = "";
                setStatus("代售单仅支持付费积分（活动赠金不可用）", C_ERR);
                offerTopUp("付费积分不足",
                        "代售单只能使用充值/寄售付费积分。\n当前付费积分 "
                        + (me == null ? 0 : me.points.paidAvailable)
                        + (consignmentPrice > 0 ? "，当前每单 " + consignmentPrice + " 积分。" : "。")
                        + "\n可以去官网充值，或从其他区 0 手续费转入。");
                break;
            case "CONSIGNMENT_PRICE_CHANGED": {
                // The server supplies the current price. If it is not positive there is nothing to
                // offer, so the user is told to refresh instead.
                long newPrice = err.currentPrice;
                requestFingerprint = "";
                requestId = "";
                if (onChanged != null) onChanged.run();
                if (newPrice <= 0) {
                    setStatus("代售价格已变动，请刷新后重试", C_ERR);
                    break;
                }
                NiceDialog.create(activity)
                        .title("代售价格已变动")
                        .message("代售最低价已变为 " + newPrice + " 积分，是否按新价继续下单？")
                        .positive("按新价下单", () -> {
                            // Accepting adopts the new price locally and redraws before
                            // resubmitting; the new price changes the fingerprint, so the resend
                            // carries a new id.
                            consignmentPrice = newPrice;
                            renderPrice();
                            renderMode();
                            submit(ch, room, pwd);
                        })
                        .negative("放弃", () -> setStatus("已放弃按新价下单", C_HINT))
                        .create().show();
                break;
            }
            case "CONSIGNMENT_FIRST_PARTY_AVAILABLE":
                requestFingerprint = "";
                requestId = "";
                setStatus("平台已恢复接单，已切回平台下单模式", C_OK);
                // Reloads /me so applyMe recomputes the mode; a failed fetch is ignored, leaving
                // the dialog in its previous mode.
                client.fetchMe(client.token(), new BossSiteClient.Result<BossSiteClient.Me>() {
                    @Override public void ok(BossSiteClient.Me me) {
                        applyMe(me);
                        if (onChanged != null) onChanged.run();
                    }
                    @Override public void fail(String m, int s, String c) {}
                });
                break;
            case "INSUFFICIENT_POINTS":
                requestFingerprint = "";
                setStatus("积分不足：平台单需要 " + (me == null ? 0 : me.pricing.basePrice) + " 分", C_ERR);
                offerTopUp("可用积分不足",
                        "平台下单需要 " + (me == null ? 0 : me.pricing.basePrice)
                        + " 分（当前可用 " + (me == null ? 0 : me.points.available)
                        + "）。\n可以去官网充值，或从其他区 0 手续费转入。");
                break;
            // The room already has an order in progress, so onChanged runs to let the caller
            // refresh its view of open orders.
            case "DUPLICATE_ROOM_ORDER":
                requestFingerprint = "";
                setStatus("该频道房间已有进行中的订单，请勿重复下单", C_ERR);
                if (onChanged != null) onChanged.run();
                break;
            // All of these are capacity or availability refusals, so they share one path: a mapped
            // message and an onChanged refresh.
            case "CONSIGNMENT_UNAVAILABLE":
            case "CONSIGNMENT_CLOSED":
            case "CONSIGNMENT_SUBSCRIPTION_ENABLED":
            case "CONSIGNMENT_FULFILLMENT_UNAVAILABLE":
            case "BOSS_CAPACITY_EXHAUSTED":
            case "LAUNCHER_CONCURRENCY_EXCEEDED":
                requestFingerprint = "";
                setStatus(friendly(err.code, err.getMessage()), C_ERR);
                if (onChanged != null) onChanged.run();
                break;
            // The server rejected the id itself, so both fields are cleared and the next submit
            // always starts a new request.
            case "IDEMPOTENCY_CONFLICT":
                requestFingerprint = "";
                requestId = "";
                setStatus(err.getMessage(), C_ERR);
                break;
            default:
                requestFingerprint = "";
                setStatus("下单失败：" + friendly(err.code, err.getMessage()), C_ERR);
                break;
        }
    }

    /** 积分不足时：弹窗询问去充值还是转积分。 */
    private void offerTopUp(String title, String message) {
        // Positive opens the recharge dialog, passing an empty qq when /me is missing; negative
        // opens the transfer link in a browser.
        NiceDialog.create(activity)
                .title(title)
                .message(message)
                .positive("去充值", () -> BossRechargeDialog.show(activity,
                        me == null ? "" : me.qq, () -> {
                            if (onChanged != null) onChanged.run();
                        }))
                .negative("转积分", this::openTransferLink)
                .create().show();
    }

    /** 用浏览器打开 /me 下发的 links.transfer 转区链接。 */
    private void openTransferLink() {
        String url = me == null ? "" : me.links.transfer;
        // No link in /me, or no /me at all, shows a toast instead of launching an empty intent.
        if (url == null || url.isEmpty()) {
            Toast.makeText(activity, "暂无转区链接", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the browser open in its own task; the catch covers a device that has
            // no handler for the URL.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(in);
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开浏览器：" + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // ── 单锁定 / 轮询 / 取消 ───────────────────────────

    private void applyActive(BossSiteClient.Order o) {
        // Entering locked mode: the mask covers the form, the inputs are disabled, and the mask
        // shows the server's stage text or a default.
        overlay.setVisibility(View.VISIBLE);
        setFieldsEnabled(false);
        maskText.setText(o.stageText.isEmpty() ? "订单执行中…" : o.stageText);
        updateButton(o);
    }

    /**
     * Three button states: cancellable shows "cancel order" at full opacity; not cancellable but
     * still running shows a dimmed "taken over" label whose click cancelActive rejects; terminal
     * returns to "confirm order".
     */
    private void updateButton(BossSiteClient.Order o) {
        if (o.canCancel) {
            submitBtn.setText("取消订单");
            submitBtn.setAlpha(1f);
        } else if (!o.terminal) {
            submitBtn.setText("Boss 号已接管");
            submitBtn.setAlpha(0.55f);
        } else {
            submitBtn.setText("确认下单");
            submitBtn.setAlpha(1f);
        }
    }

    private void setFieldsEnabled(boolean on) {
        channelSpinner.setEnabled(on);
        roomInput.setEnabled(on);
        passwordCheck.setEnabled(on);
        passwordInput.setEnabled(on);
        // Disabled inputs are also faded to 0.6 so the lock is visible even where the mask is
        // translucent.
        float a = on ? 1f : 0.6f;
        channelSpinner.setAlpha(a);
        roomInput.setAlpha(a);
        passwordCheck.setAlpha(a);
        passwordInput.setAlpha(a);
    }

    /**
     * Leaving locked mode. Clearing the fingerprint makes the next order use a new request id; it
     * does not stop polling, so callers that need that call stopPolling first.
     */
    private void clearActive() {
        activeOrder = null;
        overlay.setVisibility(View.GONE);
        setFieldsEnabled(true);
        submitBtn.setText("确认下单");
        submitBtn.setAlpha(1f);
        requestFingerprint = "";
    }

    /**
     * Cancellation is refused locally when the last known order state says it is no longer
     * cancellable, without contacting the server.
     */
    private void cancelActive() {
        if (activeOrder == null || busy) return;
        if (!activeOrder.canCancel) {
            setStatus("Boss 号已成为房主，无法取消", C_ERR);
            return;
        }
        NiceDialog.create(activity)
                .title("取消订单")
                .message("确认取消订单 " + activeOrder.orderId + "？取消后预占积分会立即释放。")
                .positive("取消订单", this::doCancel)
                .negative("再等等", null)
                .create().show();
    }

    private void doCancel() {
        // The order may have ended while the confirmation was open; clearActive has then run.
        if (activeOrder == null) return;
        busy = true;
        setStatus("正在取消…", C_HINT);
        // The order id is read at call time from the order locked in by submit or the latest poll.
        client.cancelOrder(client.token(), activeOrder.orderId,
                new BossSiteClient.Result<BossSiteClient.Order>() {
                    @Override public void ok(BossSiteClient.Order o) {
                        busy = false;
                        clearActive();
                        setStatus("订单已取消，积分已释放", C_HINT);
                        Toast.makeText(activity, "订单已取消", Toast.LENGTH_SHORT).show();
                        if (onChanged != null) onChanged.run();
                    }
                    @Override public void fail(String msg, int status, String code) {
                        busy = false;
                        // The server says cancellation is too late, so one immediate poll
                        // refreshes the order state and button.
                        if ("ORDER_NOT_CANCELLABLE".equals(code)) {
                            setStatus("Boss 号已成为房主，无法取消", C_ERR);
                            pollOnce();
                        } else {
                            setStatus("取消失败：" + friendly(code, msg), C_ERR);
                        }
                    }
                });
    }

    // ── 轮询 ─────────────────────────────────────────────

    private void startPolling() {
        // The first poll runs immediately; later ones are chained by schedule from each response.
        polling = true;
        pollOnce();
    }

    private void stopPolling() {
        polling = false;
        ui.removeCallbacksAndMessages(null);
    }

    /**
     * Each response replaces activeOrder, so canCancel and terminal always come from the latest
     * server state. The next poll is scheduled only after a response, so at most one request per
     * chain is in flight.
     */
    private void pollOnce() {
        if (activeOrder == null) return;
        client.getOrder(client.token(), activeOrder.orderId,
                new BossSiteClient.Result<BossSiteClient.Order>() {
                    @Override public void ok(BossSiteClient.Order o) {
                        activeOrder = o;
                        maskText.setText(o.stageText.isEmpty() ? "订单执行中…" : o.stageText);
                        updateButton(o);
                        setStatus(o.stageText.isEmpty() ? "订单执行中…" : o.stageText,
                                o.terminal ? ("succeeded".equals(o.status) ? C_OK : C_ERR) : C_WARN);
                        if (o.terminal) {
                            stopPolling();
                            finishOrder(o);
                        } else {
                            schedule();
                        }
                    }
                    @Override public void fail(String msg, int status, String code) {
                        // A missing order cannot recover, so tracking stops; any other error, such
                        // as a timeout, retries after POLL_MS.
                        if ("ORDER_NOT_FOUND".equals(code)) {
                            stopPolling();
                            clearActive();
                            setStatus("订单不存在，已停止跟踪", C_ERR);
                            if (onChanged != null) onChanged.run();
                        } else {
                            schedule(); // 其他错误：稍后继续轮询
                        }
                    }
                });
    }

    /**
     * Builds the result line. For example, dungeonName "A" with difficulty "B" shows "A-B", an
     * empty difficulty shows just "A", and an empty name omits the part after the colon.
     */
    private void finishOrder(BossSiteClient.Order o) {
        if ("succeeded".equals(o.status)) {
            String dn = (o.dungeonName == null || o.dungeonName.isEmpty()) ? ""
                    : (o.dungeonName + (o.difficulty == null || o.difficulty.isEmpty()
                    ? "" : "-" + o.difficulty));
            setStatus("开 Boss 成功" + (dn.isEmpty() ? "" : "：" + dn)
                    + "，实扣 " + o.settledPoints + " 积分", C_OK);
            Toast.makeText(activity, "开 Boss 成功", Toast.LENGTH_SHORT).show();
        } else if ("cancelled".equals(o.status)) {
            setStatus("订单已取消，未扣积分", C_HINT);
        } else {
            setStatus(o.failureMessage.isEmpty() ? "订单未成功，未扣积分" : o.failureMessage, C_ERR);
        }
        // Whatever the outcome, the form is unlocked and the caller is notified so balances can
        // refresh.
        clearActive();
        if (onChanged != null) onChanged.run();
    }

    private void schedule() {
        // Checking polling here is what lets stopPolling end a chain whose request is already in
        // flight.
        if (!polling) return;
        ui.postDelayed(this::pollOnce, POLL_MS);
    }

    // ── 文案 / 工具 ───────────────────────────────────────

    private String friendly(String code, String fallback) {
        // Maps server error codes to user-facing text. RATE_LIMITED passes the server message
        // through as is, and unknown codes use the server message or, if that is empty, a generic
        // retry hint.
        if (code == null) code = "";
        switch (code) {
            case "INSUFFICIENT_POINTS": return "积分不足，请先充值或跨区转入";
            case "DUPLICATE_ROOM_ORDER": return "该房间已有进行中订单";
            case "CONSIGNMENT_PAID_ONLY": return "代售单仅支持付费积分（赠金不可用）";
            case "CONSIGNMENT_PRICE_CHANGED": return "代售价格已变动，请确认新价格";
            case "CONSIGNMENT_FIRST_PARTY_AVAILABLE": return "平台已恢复接单，请按平台单下单";
            case "CONSIGNMENT_FULFILLMENT_UNAVAILABLE": return "代售暂时无法履约，请稍后重试";
            case "CONSIGNMENT_UNAVAILABLE": return "当前无可用的代售号";
            case "CONSIGNMENT_CLOSED": return "代售已关闭，请等待平台放量";
            case "CONSIGNMENT_SUBSCRIPTION_ENABLED": return "当前已切换为平台订阅，请稍后重试";
            case "BOSS_CAPACITY_EXHAUSTED": return "Boss 号暂忙或今日库存已售罄";
            case "LAUNCHER_CONCURRENCY_EXCEEDED": return "同时进行中订单已达上限，请等待完成";
            case "IDEMPOTENCY_CONFLICT": return "下单请求冲突，请重新提交";
            case "ORDER_NOT_FOUND": return "订单不存在";
            case "ORDER_NOT_CANCELLABLE": return "Boss 号已成为房主，无法取消";
            case "RATE_LIMITED": return fallback;
            case "INVALID_PARAMS": return "频道或房间号不合法";
            case "UNAUTHORIZED": return "登录已失效，请重新登录";
            case "SESSION_REPLACED": return "账号已在其他设备登录登录器";
            case "SERVICE_UNAVAILABLE": return "服务维护中，请稍后重试";
            default: return (fallback == null || fallback.isEmpty()) ? "请求失败，请稍后重试" : fallback;
        }
    }

    private void setStatus(String text, int color) {
        status.setText(text);
        status.setTextColor(color);
        // An empty text hides the status line instead of leaving a blank gap.
        status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Converts density-independent pixels to pixels. For example, at density 2.75, dp(46) =
     * round(126.5) = 127.
     */
    private int dp(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Static form cache shared by all dialog instances: the channel is 1-based, the room and
     * password are the trimmed text last entered or submitted.
     */
    private static int sChannel = 1;
    private static String sRoom = "";
    private static String sPassword = "";

    // 同一份表单/同一笔代售请求只复用一个 requestId；改表单或接受新价才换。
    private String requestFingerprint = "";
    /**
     * Idempotency key sent with createOrder; it stays empty until submit first computes a
     * fingerprint.
     */
    private String requestId = "";

}
