/*
 * Builds a rounded dark card dialog through a fluent builder. Each setter only stores a value and
 * returns the builder. create() then reads every stored value at once and assembles a header row,
 * a height-capped scrolling body, an optional footer and a right-aligned button row. Setters
 * called after create() affect only dialogs built later, except titleText, which also updates the
 * title view of the most recent create(). All sizes go through dp, so they scale with screen
 * density.
 */
package com.renberix.mobile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 深色卡片弹窗构建器：标题（可带关闭按钮）、可滚动内容区、底部区与两个按钮。
 * 点按钮先关闭弹窗，再执行其动作；动作为 null 时只关闭。
 */
public class NiceDialog {

    /** Button action, run after the dialog is dismissed. */
    public interface Action { void run(); }

    /**
     * Colours by role: C_BG fills the card and C_BORDER outlines the card and the secondary
     * button. C_TEXT colours the title, message and secondary button text, and C_HINT the close
     * glyph. C_ACCENT fills the primary button and C_BTN the secondary one.
     */
    private static final int C_BG = 0xFF1A2029;
    private static final int C_BORDER = 0xFF2A3441;
    private static final int C_TEXT = 0xFFE6EDF7;
    private static final int C_HINT = 0xFF8FA3BF;
    private static final int C_ACCENT = 0xFF2A6FD6;
    private static final int C_BTN = 0xFF232B36;

    private final Context ctx;
    /**
     * Starts empty rather than null, so create() sets empty text when title() was never called.
     * message stays null unless set, and null means no message view is added.
     */
    private String title = "";
    private String message;
    private boolean closable;
    /**
     * Zero by default; any value of zero or below leaves the scroll area without a height cap.
     */
    private float maxHeight;
    private View content, footer;
    private String positiveText, negativeText;
    private Action positiveAction, negativeAction;
    /**
     * Set by each create() call and null before the first one, so titleText before create() only
     * stores the title.
     */
    private TextView titleView;

    private NiceDialog(Context ctx) { this.ctx = ctx; }

    public static NiceDialog create(Context ctx) { return new NiceDialog(ctx); }

    public NiceDialog title(String t) { title = t; return this; }
    public NiceDialog closable(boolean c) { closable = c; return this; }
    /** Fraction of the screen height the scrolling content may take. */
    public NiceDialog maxHeight(float fraction) { maxHeight = fraction; return this; }
    public NiceDialog content(View v) { content = v; return this; }
    public NiceDialog footer(View v) { footer = v; return this; }
    public NiceDialog message(String m) { message = m; return this; }
    /**
     * A null text leaves the button out even when an action is given; a null action gives a button
     * that only dismisses.
     */
    public NiceDialog positive(String text, Action a) { positiveText = text; positiveAction = a; return this; }
    public NiceDialog negative(String text, Action a) { negativeText = text; negativeAction = a; return this; }

    /** Change the title of a dialog already built. */
    public void titleText(String t) {
        // The field is updated too, so a later create() builds with the new title.
        title = t;
        if (titleView != null) titleView.setText(t);
    }

    public Dialog create() {
        Dialog dialog = new Dialog(ctx);
        // Android requires window features to be requested before content is set, so this comes
        // before setContentView below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(C_BG);
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), C_BORDER);
        card.setBackground(bg);

        // 标题行：标题 + 可选关闭按钮
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(ctx);
        titleView.setText(title);
        titleView.setTextColor(C_TEXT);
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take all the width left over, which pushes the
        // close glyph to the end of the row.
        head.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (closable) {
            TextView close = new TextView(ctx);
            close.setText("✕");
            close.setTextColor(C_HINT);
            close.setTextSize(16);
            close.setPadding(dp(12), dp(4), dp(4), dp(4));
            // The close glyph dismisses without running either button action.
            close.setOnClickListener(v -> dialog.dismiss());
            head.addView(close);
        }
        card.addView(head);

        // 内容区：消息 + 内容，超过 maxHeight 时在内部滚动
        final int limit = maxHeight > 0
                ? Math.round(ctx.getResources().getDisplayMetrics().heightPixels * maxHeight) : 0;
        // limit is fixed in pixels when create() runs. With a 2000 px tall screen and
        // maxHeight(0.6f) it is 1200; it is 0 when no fraction was set.
        ScrollView scroll = new ScrollView(ctx) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // AT_MOST replaces whatever height the parent offered. Short content keeps its own
                // height, and taller content is held to limit and scrolls; with limit 0 the
                // parent's spec is kept.
                if (limit > 0) heightSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        if (message != null) {
            TextView msg = new TextView(ctx);
            msg.setText(message);
            msg.setTextColor(C_TEXT);
            msg.setTextSize(14);
            msg.setLineSpacing(dp(3), 1f);
            msg.setPadding(0, dp(10), 0, dp(6));
            body.addView(msg);
        }
        if (content != null) body.addView(content);
        // A ScrollView takes a single direct child, which is why message and content are wrapped
        // in body first.
        scroll.addView(body);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(6);
        card.addView(scroll, sp);

        // The footer is added outside the scroll view, so it stays visible while the body scrolls.
        if (footer != null) card.addView(footer);

        if (positiveText != null || negativeText != null) {
            LinearLayout buttons = new LinearLayout(ctx);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(0, dp(12), 0, 0);
            // Negative is added first, so with END gravity the pair sits at the right with the
            // positive button last.
            if (negativeText != null) buttons.addView(button(dialog, negativeText, negativeAction, false));
            if (positiveText != null) buttons.addView(button(dialog, positiveText, positiveAction, true));
            card.addView(buttons);
        }

        dialog.setContentView(card);
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window background leaves only the card's rounded drawable visible
            // around its corners.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is 92% of the screen, capped at 560 dp. A 1080 px screen at density 3
            // gives min(994, 1680) = 994 px; a 2560 px screen at density 2 gives min(2355, 1120) =
            // 1120 px.
            int width = Math.min(Math.round(ctx.getResources().getDisplayMetrics().widthPixels * 0.92f), dp(560));
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private TextView button(Dialog dialog, String text, Action action, boolean primary) {
        TextView b = new TextView(ctx);
        b.setText(text);
        b.setTextSize(14);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(16), 0, dp(16), 0);
        b.setMinWidth(dp(72));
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
        b.setOnClickListener(v -> {
            dialog.dismiss();
            if (action != null) action.run();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
        lp.leftMargin = dp(8);
        b.setLayoutParams(lp);
        return b;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, which Math.round makes 39.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
