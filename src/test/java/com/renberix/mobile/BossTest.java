/*
 * Drives the BOSS panel through Robolectric by clicking views by their visible text and waiting
 * for text to appear. Account and order state is set up directly over the site API: register signs
 * a new QQ in with its mailed code, topUp buys 1000 paid points in a zone, and order places an
 * order outside the UI. Every test takes a fresh QQ from newQq and opens the panel through panel,
 * so each starts from its own account.
 */
package com.renberix.mobile;

import static com.renberix.mobile.Ui.api;
import static com.renberix.mobile.Ui.clickInDialog;
import static com.renberix.mobile.Ui.click;
import static com.renberix.mobile.Ui.clickable;
import static com.renberix.mobile.Ui.dialog;
import static com.renberix.mobile.Ui.field;
import static com.renberix.mobile.Ui.find;
import static com.renberix.mobile.Ui.idle;
import static com.renberix.mobile.Ui.mailedCode;
import static com.renberix.mobile.Ui.newQq;
import static com.renberix.mobile.Ui.startingWith;
import static com.renberix.mobile.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The BOSS panel, orders, history, recharge and the transfer link, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BossTest {
    /**
     * The zone is appended as a path segment; zone "4", for example, gives requests under
     * 4/api/open/v1.
     */
    private static final String SITE = "https://boss.site.example/";

    private static JSONObject body(Object... kv) {
        JSONObject o = new JSONObject();
        // Arguments alternate key and value, e.g. body("qq_id", "1", "purpose", "login"). A
        // non-String key, an odd count or a JSONException from put all surface as an
        // AssertionError.
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception e) { throw new AssertionError(e); }
        return o;
    }

    /** A new QQ registered on the site with its mailed code; its token. */
    private static String register(String zone, String qq) throws Exception {
        // The code must be requested first so that mailedCode has one for this QQ. The login reply
        // carries the token at its top level.
        api("POST", SITE + zone + "/api/open/v1/auth/send-code", null, body("qq_id", qq));
        return api("POST", SITE + zone + "/api/open/v1/auth/login", null,
                body("qq_id", qq, "verification_code", mailedCode(qq))).getString("token");
    }

    /** 1000 paid points through the recharge API and the shop; the test pays through the shop stand-in. */
    private static void topUp(String zone, String qq) throws Exception {
        // Recharge uses a per-zone host and its own login, whose token sits under data, separate
        // from the session that register returns.
        String base = "https://boss" + zone + ".site.example/api/v1";
        api("POST", base + "/auth/code", null, body("qq_id", qq, "purpose", "login"));
        String token = api("POST", base + "/auth/login", null, body("qq_id", qq, "verification_code", mailedCode(qq)))
                .getJSONObject("data").getString("token");
        // The product catalogue supplies the shop token for the purchase and the postpay permit
        // sent with the paid notice.
        JSONObject cat = api("GET", base + "/recharge/products", token, null).getJSONObject("data");
        String trade = api("POST", "https://catfk.com/shopApi/Pay/order", null, body("token", cat.getString("shop_token"),
                "goods_key", "boss-1000", "quantity", 1, "channel_id", 3)).getJSONObject("data").getString("trade_no");
        // The trade is paid before /recharge/paid reports it with product p1000 and total_cents
        // 1000.
        pay(trade);
        String intent = api("POST", base + "/recharge/paid", token, body("trade_no", trade, "product_id", "p1000",
                "channel_id", 3, "total_cents", 1000, "permit", cat.getString("postpay_permit")))
                .getJSONObject("data").getString("id");
        api("GET", base + "/recharge/intents/" + intent, token, null);
    }

    private static void pay(String trade) throws Exception {
        api("POST", "https://catfk.com/stub/paid", null, body("trade_no", trade));
    }

    private static String order(String zone, String token, int room, JSONObject extra) throws Exception {
        // Defaults to channel 1 with an empty room password and a new random request_id per call.
        // Keys in extra overwrite these, since put replaces existing keys.
        JSONObject b = body("channel", 1, "room_no", room, "room_password", "", "request_id", "r" + Math.random());
        for (java.util.Iterator<String> k = extra.keys(); k.hasNext(); ) {
            String key = k.next();
            b.put(key, extra.get(key));
        }
        return api("POST", SITE + zone + "/api/open/v1/orders", token, b).getString("order_id");
    }

    /** Fill the room in the order form, submit and confirm. */
    private static void submit(View form, String room, String button) {
        field(form, "请输入房间号").setText(room);
        // The same label is clicked twice: once in the form, then in the confirmation dialog it
        // opens.
        click(form, button);
        clickInDialog(button);
    }

    /** The recharge dialog's own tasks queued on the main looper: its polls, once the code countdown is over. */
    private static int queuedRechargeTasks() throws Exception {
        // Walks the main looper's pending messages through the private MessageQueue.mMessages head
        // and the Message.next links. It counts callbacks whose class name starts with
        // BossRechargeDialog's, which also matches its nested classes.
        Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(BossRechargeDialog.class.getName())) n++;
        }
        return n;
    }

    /** The app with the BOSS panel open, signed in as this QQ in this zone. */
    private static MainActivity panel(String zone, String qq, String token) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BossSiteClient client = new BossSiteClient(a);
        client.setZone(zone);
        // Without a token the panel opens signed out, and there is no wait for the account line.
        if (token != null) client.saveSession(token, qq);
        find(a.getWindow().getDecorView(), "BOSS").performClick();
        if (token != null) waitFor("the account", () -> startingWith(dialog(), "已登录 QQ " + qq) != null);
        return a;
    }

    @Test
    public void registerWithMailedCodeShowsTheAccountAndAnExpiredSessionAsksForLoginAgain() throws Exception {
        String qq = newQq();
        MainActivity a = panel("123", qq, null);
        find(dialog(), "注册新账户").performClick();
        field(dialog(), "QQ 号（5~12 位数字）").setText(qq);
        find(dialog(), "获取验证码").performClick();
        waitFor("the code mail", () -> startingWith(dialog(), "验证码已发送到 " + qq) != null);
        field(dialog(), "6 位验证码").setText(mailedCode(qq));
        find(dialog(), "注册").performClick();
        waitFor("the account", () -> startingWith(dialog(), "已登录 QQ " + qq + " · 怀旧服 1-3 合区") != null);
        // A newly registered account starts with 0 paid points and 1000 bonus.
        waitFor("the balance", () -> find(dialog(), "付费积分 0 · 赠金 1000") != null);
        assertTrue(find(dialog(), "1000") != null);
        assertTrue(find(dialog(), "平台：可立即接单") != null);
        waitFor("the supply", () -> startingWith(dialog(), "平台状态（") != null
                && find(dialog(), "下单") != null);

        // Saving a token the site does not know and then refreshing must drop the panel back to
        // the login entry.
        new BossSiteClient(a).saveSession("expired-token", qq);
        find(dialog(), "刷新").performClick();
        waitFor("the login entry", () -> find(dialog(), "登录已过期，请重新登录") != null);
        assertTrue(find(dialog(), "注册新账户") != null);
    }

    @Test
    public void platformOrderPollsToSuccessDuplicatesAreRefusedAndAnActiveOrderIsCancelled() throws Exception {
        String qq = newQq(), token = register("4", qq);
        panel("4", qq, token);
        View boss = dialog();
        find(boss, "下单").performClick();
        View form = dialog();
        submit(form, "2345", "确认下单");
        // A cancel confirmation still open when the order ends cancels nothing.
        waitFor("the cancel button", () -> clickable(form, "取消订单") != null);
        click(form, "取消订单");
        // The confirmation is captured now, so the click after the order succeeds goes to this
        // dialog and not to whatever is on top then.
        View confirm = dialog();
        waitFor("the order to succeed", () -> find(form, "开 Boss 成功：远古龙巢-英雄，实扣 300 积分") != null);
        click(confirm, "取消订单");

        // Another order holds room 777: the same room is refused, then the panel cancels the held one.
        String held = order("4", token, 777, new JSONObject());
        submit(form, "777", "确认下单");
        waitFor("the duplicate", () -> find(form, "该频道房间已有进行中的订单，请勿重复下单") != null);

        find(boss, "刷新").performClick();
        waitFor("the active order", () -> startingWith(boss, "订单 " + held + " · 1频 777房") != null);
        find(boss, "取消订单").performClick();
        click(dialog(), "取消订单");
        // The cancel is checked both by the toast and by the order's status on the site.
        waitFor("the cancel", () -> "订单已取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("cancelled", api("GET", SITE + "4/api/open/v1/orders/" + held, token, null).getString("status"));
    }

    @Test
    public void concurrencyLimitGatesOrdersAndALoginElsewhereEndsTheSession() throws Exception {
        String qq = newQq(), token = register("4", qq);
        panel("4", qq, token);
        View boss = dialog();
        find(boss, "下单").performClick();
        View form = dialog();
        // Two orders start elsewhere while the form is open.
        order("4", token, 601, new JSONObject());
        order("4", token, 602, new JSONObject());
        // With two orders already running, the third from the form hits the limit, and the panel
        // shows the count 2/2.
        submit(form, "603", "确认下单");
        waitFor("the limit", () -> find(form, "同时进行中订单已达上限，请等待完成") != null);
        waitFor("the panel's gate", () -> find(boss, "同时进行中订单已达上限（2/2），请等待完成") != null);

        // Logging the same QQ in again issues a new session on the site, so the panel's saved
        // session ends on the next refresh.
        register("4", qq);
        find(boss, "刷新").performClick();
        waitFor("the replaced session", () -> find(boss, "账号已在其他设备登录登录器，当前已下线") != null);
        assertTrue(find(boss, "已有账号登录") != null);
    }

    @Test
    public void consignmentOrderMeetsAPriceChangeAndGoesThroughAtTheNewPrice() throws Exception {
        String qq = newQq(), token = register("5", qq);
        // Both accounts get 1000 paid points, so either can pay for a consignment order.
        topUp("5", qq);
        String other = newQq(), otherToken = register("5", other);
        topUp("5", other);

        panel("5", qq, token);
        long price = api("GET", SITE + "5/api/open/v1/me", token, null).getJSONObject("consignment").getLong("lowest_price");
        find(dialog(), "付费积分下单").performClick();
        waitFor("the order form", () -> find(dialog(), "确认付费积分下单") != null);
        View form = dialog();

        // Someone else takes the cheapest listing first.
        order("5", otherToken, 3457, body("fulfillment_mode", "consignment", "expected_price", price));
        // Read again after the other order, the lowest price must have risen for the form's old
        // price to be stale.
        long now = api("GET", SITE + "5/api/open/v1/me", token, null).getJSONObject("consignment").getLong("lowest_price");
        assertTrue(now > price);

        submit(form, "3456", "确认付费积分下单");
        // The form was opened at the old price, so the panel asks before ordering at the new one.
        waitFor("the price change", () -> find(dialog(), "代售最低价已变为 " + now + " 积分，是否按新价继续下单？") != null);
        clickInDialog("按新价下单");
        waitFor("the order to succeed", () -> find(form, "开 Boss 成功：远古龙巢-英雄，实扣 " + now + " 积分") != null);
        // Only the new price is charged: if it were 320, then 1000 - 320 = 680 paid points would
        // remain.
        assertEquals(1000 - now, api("GET", SITE + "5/api/open/v1/me", token, null)
                .getJSONObject("points").getLong("paid_available"));
    }

    @Test
    public void historyPagesForwardAndBack() throws Exception {
        String qq = newQq(), token = register("123", qq);
        // Each order is cancelled at once, so all 21 end up finished and none stays in progress.
        for (int i = 0; i < 21; i++) {
            String id = order("123", token, 5000 + i, new JSONObject());
            api("POST", SITE + "123/api/open/v1/orders/" + id + "/cancel", token, new JSONObject());
        }
        panel("123", qq, token);
        find(dialog(), "历史订单").performClick();
        View history = dialog();
        // Pages hold 20, so 21 orders give 1-20 on page one and 21-21 on page two.
        waitFor("page one", () -> find(history, "共 21 条 · 1-20") != null);
        find(history, "下一页").performClick();
        waitFor("page two", () -> find(history, "共 21 条 · 21-21") != null);
        // Room 5000 was ordered first and is the one on page two, so the list runs newest first.
        assertTrue(find(history, "1频 5000房 · 远古龙巢-英雄") != null);
        find(history, "上一页").performClick();
        waitFor("page one again", () -> find(history, "共 21 条 · 1-20") != null);
    }

    @Test
    public void rechargeLogsInQuotesOpensThePayPageAndPollsUntilPaid() throws Exception {
        String qq = newQq(), token = register("4", qq);
        MainActivity a = panel("4", qq, token);
        View boss = dialog();
        find(boss, "充值").performClick();
        View recharge = dialog();
        find(recharge, "获取验证码").performClick();
        waitFor("the code mail", () -> find(recharge, "验证码已发送到 " + qq + "@qq.com 邮箱") != null);
        field(recharge, "6 位验证码").setText(mailedCode(qq));
        find(recharge, "登录官网账号").performClick();
        waitFor("the quote", () -> find(recharge, "选择面额后点击下方按钮付款") != null
                && find(recharge, "应付金额：¥1.00") != null);
        // Picking the 500 point tier replaces the ¥1.00 default quote with ¥5.00.
        find(recharge, "¥5.00\n500 积分").performClick();
        waitFor("the new quote", () -> find(recharge, "应付金额：¥5.00") != null);

        find(recharge, "去支付宝付款").performClick();
        waitFor("the pay page", () -> find(recharge, "等待付款…（付款后自动到账，可点下方查询）") != null);
        Intent browser = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        // The pay URL ends in the trade number, which is handed to pay() later to complete the
        // payment.
        assertTrue(url, url.startsWith("https://catfk.com/pay/T"));
        // A minute of polling without payment must leave the waiting text. It also outlasts the
        // code countdown, so only poll tasks are counted below.
        idle(60_000);
        assertTrue("still unpaid", find(recharge, "等待付款…（付款后自动到账，可点下方查询）") != null);
        // Manual checks while polling runs start no second loop.
        click(recharge, "已付款？点此查询到账状态");
        click(recharge, "已付款？点此查询到账状态");
        // The pause and the idle let both manual checks complete; exactly one queued recharge task
        // then means they started no second poll loop.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queuedRechargeTasks());

        pay(url.substring("https://catfk.com/pay/".length()));
        waitFor("the credit", () -> find(recharge, "充值成功，已到账 500 积分") != null);
        // The BOSS panel refreshes its balance too: 500 paid points on top of the 1000 bonus.
        waitFor("the new balance", () -> find(boss, "付费积分 500 · 赠金 1000") != null);
    }

    @Test
    public void transferLinkOpensInTheBrowser() throws Exception {
        String qq = newQq(), token = register("5", qq);
        MainActivity a = panel("5", qq, token);
        find(dialog(), "转积分").performClick();
        // The transfer page is the zone's path on the site, opened as a browser intent.
        assertEquals("https://boss.site.example/5/transfer", shadowOf(a.getApplication()).getNextStartedActivity().getDataString());

        // Without paid points the consignment button offers a top-up or a transfer.
        find(dialog(), "付费积分不足（去充值）").performClick();
        waitFor("the offer", () -> find(dialog(), "付费积分不足") != null);
        click(dialog(), "转积分");
        // The offer's 转积分 opens the same transfer page.
        assertEquals("https://boss.site.example/5/transfer", shadowOf(a.getApplication()).getNextStartedActivity().getDataString());
    }
}
