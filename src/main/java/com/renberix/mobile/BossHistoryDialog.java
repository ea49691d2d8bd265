/*
 * Shows a paged list of orders from BossSiteClient inside a NiceDialog. show() builds the view
 * tree, opens the dialog, then calls load(0). Each load clears the rows, shows a loading tip and
 * asks the client for PAGE orders from an offset. On success the callback commits offset and
 * total, adds one card per order, and updates the counter and the dimming of the arrows. The prev
 * and next clicks call load with offset minus or plus PAGE. offset and total change only on
 * success, so a failed load keeps the last good paging.
 */
package com.renberix.mobile;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** BOSS 历史订单：原生列表 + 分页。 */
public class BossHistoryDialog {

    /**
     * Page size for each request and the step used by prev and next.
     */
    private static final int PAGE = 20;
    private static final int C_TEXT = 0xFFE6EDF7, C_HINT = 0xFF8FA3BF, C_CARD_BG = 0xFF1A2029;
    private static final int C_BORDER = 0xFF2A3441, C_ACCENT = 0xFF2A6FD6;
    private static final int C_OK = 0xFF66BB6A, C_ERR = 0xFFFF6B6B, C_WARN = 0xFFE6A23C;

    private final Activity activity;
    private final BossSiteClient client;

    private LinearLayout listRows;
    private TextView pageInfo, prev, next;
    /**
     * Offset of the page on screen and the server-reported total; both stay 0 until the first
     * successful load.
     */
    private int offset, total;

    private BossHistoryDialog(Activity a) {
        activity = a;
        client = new BossSiteClient(a);
    }

    public static void show(Activity activity) {
        BossHistoryDialog d = new BossHistoryDialog(activity);
        LinearLayout root = d.build();
        NiceDialog.create(activity)
                .title("历史订单 · " + BossSiteClient.zoneLabel(d.client.zone()))
                .closable(true).maxHeight(0.9f).content(root).create().show();
        // load needs build() to have run first, because it and its callback write to listRows,
        // prev, next and pageInfo.
        d.load(0);
    }

    private LinearLayout build() {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(4), dp(2), dp(4), dp(2));
        listRows = new LinearLayout(activity);
        listRows.setOrientation(LinearLayout.VERTICAL);
        col.addView(listRows, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout pager = new LinearLayout(activity);
        pager.setOrientation(LinearLayout.HORIZONTAL);
        pager.setGravity(Gravity.CENTER_VERTICAL);
        pager.setPadding(0, dp(10), 0, 0);
        prev = pagerBtn("上一页");
        // Keeps offset non-negative. Clicks while dimmed simply do nothing; the button is never
        // disabled.
        prev.setOnClickListener(v -> { if (offset >= PAGE) load(offset - PAGE); });
        pageInfo = new TextView(activity);
        pageInfo.setTextColor(C_HINT);
        pageInfo.setTextSize(12);
        pageInfo.setGravity(Gravity.CENTER);
        pageInfo.setText("—");
        next = pagerBtn("下一页");
        // Advances only when another page exists; e.g. offset 20 and total 41 give 40 < 41, so
        // offset 40 is loaded.
        next.setOnClickListener(v -> { if (offset + PAGE < total) load(offset + PAGE); });
        pager.addView(prev, new LinearLayout.LayoutParams(dp(72), dp(34)));
        // Zero width with weight 1 lets the counter fill the space between the two fixed 72dp
        // buttons.
        pager.addView(pageInfo, new LinearLayout.LayoutParams(0, dp(34), 1f));
        pager.addView(next, new LinearLayout.LayoutParams(dp(72), dp(34)));
        col.addView(pager);
        return col;
    }

    private TextView pagerBtn(String text) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextSize(12);
        t.setTextColor(C_TEXT);
        t.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF232B36);
        bg.setCornerRadius(dp(6));
        t.setBackground(bg);
        return t;
    }

    private void load(int newOffset) {
        listRows.removeAllViews();
        listRows.addView(tip("加载中…", C_HINT));
        client.listOrders(client.token(), PAGE, newOffset, new BossSiteClient.Result<BossSiteClient.OrderPage>() {
            @Override public void ok(BossSiteClient.OrderPage page) {
                // newOffset becomes the current offset only here, so a failed request leaves
                // paging at the last good page.
                offset = newOffset;
                total = page.total;
                listRows.removeAllViews();
                if (page.items.isEmpty()) {
                    listRows.addView(tip(newOffset == 0 ? "暂无订单" : "本页没有更多数据", C_HINT));
                } else {
                    for (BossSiteClient.Order o : page.items) listRows.addView(row(o));
                }
                // E.g. offset 20, 15 items and total 35 show "共 35 条 · 21-35"; total 0 shows
                // "0-0".
                int shownFrom = total == 0 ? 0 : offset + 1;
                int shownTo = Math.min(offset + page.items.size(), total);
                pageInfo.setText("共 " + total + " 条 · " + shownFrom + "-" + shownTo);
                // Alpha is only a visual cue; the click guards enforce the real bounds.
                prev.setAlpha(offset > 0 ? 1f : 0.4f);
                next.setAlpha(offset + PAGE < total ? 1f : 0.4f);
            }
            // offset, total and pageInfo keep their previous values. A null message shows only the
            // prefix; code and requestId are not displayed.
            @Override public void fail(String message, int code, String requestId) {
                listRows.removeAllViews();
                listRows.addView(tip("加载失败：" + (message == null ? "" : message), C_ERR));
            }
        });
    }

    private LinearLayout row(BossSiteClient.Order o) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(C_CARD_BG);
        bg.setCornerRadius(dp(8));
        bg.setStroke(dp(1), C_BORDER);
        item.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(6);
        item.setLayoutParams(lp);

        // 第一行：频道房间 + 副本(难度) + 状态
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = new TextView(activity);
        // The dungeon name gets "-difficulty" appended when present and is empty without a name.
        // E.g. channel 3, room 12, name X, difficulty Y gives "3频 12房 · X-Y"; roomNo 0 falls back
        // to the order id.
        String dungeon = (o.dungeonName == null || o.dungeonName.isEmpty()) ? ""
                : o.dungeonName + (o.difficulty == null || o.difficulty.isEmpty() ? "" : "-" + o.difficulty);
        t.setText((o.channel > 0 ? o.channel + "频 " : "") + (o.roomNo > 0 ? o.roomNo + "房" : "订单 " + o.orderId)
                + (dungeon.isEmpty() ? "" : " · " + dungeon));
        t.setTextColor(C_TEXT);
        t.setTextSize(13);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView st = new TextView(activity);
        st.setText(statusText(o));
        st.setTextColor(statusColor(o));
        st.setTextSize(12);
        head.addView(st);
        item.addView(head);

        // 第二行：订单号 + 积分 + 来源 + 入口 + 时间（+ 失败原因）
        TextView meta = new TextView(activity);
        // Succeeded orders show settledPoints; other orders show heldPoints only when it is
        // positive.
        String pts = "succeeded".equals(o.status) ? "实扣 " + o.settledPoints
                : (o.heldPoints > 0 ? "预占 " + o.heldPoints : "");
        String ch = entryText(o.entryChannel);
        meta.setText("订单 " + o.orderId + (pts.isEmpty() ? "" : " · " + pts) + " · " + sourceText(o)
                + (ch.isEmpty() ? "" : " · " + ch) + " · " + time(o.createdAt)
                + ((o.failureMessage == null || o.failureMessage.isEmpty()) ? "" : "\n失败原因：" + o.failureMessage));
        meta.setTextColor(C_HINT);
        meta.setTextSize(11);
        meta.setPadding(0, dp(3), 0, 0);
        item.addView(meta);
        return item;
    }

    /**
     * Any source other than "consignment", null included, is labelled as the platform. The price
     * is shown only when positive.
     */
    private static String sourceText(BossSiteClient.Order o) {
        if ("consignment".equals(o.fulfillmentSource)) {
            return o.consignmentPrice > 0 ? "代售 " + o.consignmentPrice + "分" : "代售";
        }
        return "平台";
    }

    /**
     * Null gives "" so the caller omits the separator; unknown codes are shown raw.
     */
    private static String entryText(String ch) {
        if (ch == null) return "";
        switch (ch) {
            case "game_chat": return "游戏内";
            case "qq_bot": return "QQ群";
            case "launcher": return "登录器";
            case "web": return "网页";
            default: return ch;
        }
    }

    /**
     * Terminal orders map known status codes to labels and pass unknown codes through.
     * Non-terminal orders prefer stageText and fall back to the raw status.
     */
    private String statusText(BossSiteClient.Order o) {
        if (o.terminal) {
            switch (o.status) {
                case "succeeded": return "已成功";
                case "failed": return "失败";
                case "cancelled": return "已取消";
                case "system_error": return "系统错误";
                case "manual_review": return "待确认";
                default: return o.status;
            }
        }
        return o.stageText.isEmpty() ? o.status : o.stageText;
    }

    /**
     * Status is checked before terminal, so "failed" shows red even if not terminal. Other
     * terminal states such as manual_review use the plain text colour; in-progress ones use the
     * warning colour.
     */
    private int statusColor(BossSiteClient.Order o) {
        if ("succeeded".equals(o.status)) return C_OK;
        if ("failed".equals(o.status) || "system_error".equals(o.status)) return C_ERR;
        if ("cancelled".equals(o.status)) return C_HINT;
        return o.terminal ? C_TEXT : C_WARN;
    }

    private TextView tip(String text, int color) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(13);
        t.setPadding(0, dp(12), 0, dp(4));
        return t;
    }

    /**
     * Replaces T with a space, cuts at the first '.' and then at the first '+', and caps the
     * result at 16 characters. A "yyyy-MM-dd HH:mm:ss" string of 19 characters therefore keeps
     * only date, hours and minutes; the cap also drops a trailing Z.
     */
    private String time(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        String s = iso.replace('T', ' ');
        int dot = s.indexOf('.');
        if (dot > 0) s = s.substring(0, dot);
        int plus = s.indexOf('+');
        if (plus > 0) s = s.substring(0, plus);
        return s.length() > 16 ? s.substring(0, 16) : s;
    }

    /**
     * Rounds to the nearest pixel; e.g. at density 2.75, dp(6) is 16.5, which becomes 17.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
