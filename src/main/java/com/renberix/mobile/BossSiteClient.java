/*
 * Provides a client for a per-zone HTTP JSON API covering verification-code login, logout, the
 * account summary and launcher orders, plus an unauthenticated supply read from a per-zone host,
 * and turns each response into the plain records declared below. Public methods build their
 * request data on the calling thread and then run the network work on one shared single-thread
 * executor, so requests run one at a time in submission order. Results and failures are posted
 * back to the main looper through done and fail. The session token, QQ id and selected zone live
 * in private SharedPreferences, and the zone is read again for every request URL.
 */
package com.renberix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher ↔ BOSS site API client.
 *
 * <p>Every request goes to {@code GATEWAY/<zone>/api/open/v1} and always carries
 * {@code X-Launcher-App: bddt_android}. Callbacks run on the main thread.
 */
public class BossSiteClient {

    // ---- records -----------------------------------------------------------

    public static class Points {
        /**
         * Filled by parseMe from the "points" object; when that object is missing, every field
         * stays 0.
         */
        public long available, held, settled, paidAvailable, giftRemaining;
    }

    public static class Pricing {
        /**
         * Read with the lenient optLong, so a numeric string such as "120" is accepted and
         * anything unparsable becomes 0.
         */
        public long basePrice, estimatedPrice;
        public String rule = "";
        public boolean mogold;
    }

    public static class Availability {
        public boolean canOrder;
        public int readySlots;
        public String statusText = "";
    }

    public static class Consignment {
        public boolean canOrder;
        public long lowestPrice;
        public String statusText = "";
    }

    public static class Concurrency {
        /**
         * The default max of 2 matches the fallback parseMe uses when max_launcher_orders is
         * absent, so a missing section and a missing field give the same limit.
         */
        public int active, max = 2;
    }

    public static class Links {
        public String recharge = "", transfer = "";
    }

    public static class Me {
        /**
         * ZONES[0] is only the value of a freshly built Me; parseMe overwrites it with the
         * response's "zone", or "" when that key is absent.
         */
        public String zone = ZONES[0], serverName = "", qq = "";
        public boolean zoneActivated;
        /** 我的邀请码；未分配时为空 */
        public String referralCode = "";
        /**
         * The nested records are created eagerly and are never null, so callers can read them
         * directly; parseMe only overwrites a record when its section is present.
         */
        public Points points = new Points();
        public Pricing pricing = new Pricing();
        public Availability availability = new Availability();
        public Consignment consignment = new Consignment();
        public Concurrency concurrency = new Concurrency();
        public Links links = new Links();
    }

    public static class Order {
        public String orderId = "";
        public int channel, roomNo;
        public String status = "", stage = "", stageText = "";
        public String entryChannel = "";
        /**
         * "platform" is also the fallback parseOrder applies when fulfillment_source is missing.
         */
        public String fulfillmentSource = "platform";
        public long consignmentPrice, heldPoints, settledPoints;
        public boolean canCancel, terminal;
        public String dungeonName = "", difficulty = "";
        public String failureCode = "", failureMessage = "";
        public String createdAt = "", finishedAt = "";
    }

    public static class OrderPage {
        public List<Order> items = new ArrayList<>();
        /**
         * The limit of 20 applies only to a fresh page; listOrders replaces it with the echoed
         * limit or the requested one.
         */
        public int total, limit = 20, offset;
    }

    /** 公开 GET /api/v1/public/boss-availability，无需登录。 */
    public static class Supply {
        /**
         * Holds the server's supply_state string when one is sent, unknown values included;
         * otherwise one of READY, WAITING, SOLD_OUT or FAULT from deriveState, possibly replaced
         * by WINDOW_FULL.
         */
        public String state = "LOADING";   // supply_state, or derived from the raw fields
        public String title = "读取中";
        public String desc = "";
        public String tone = "info";
        public String level = "low";
        /**
         * Boxed so that "no valid count" (null) stays distinct from a real 0; showQuantity depends
         * on both being non-null.
         */
        public Integer total, remaining;
        /**
         * Ranges from 0 to 100; it is 0 whenever the quantity is hidden or total is 0.
         */
        public int percent;
        public boolean showQuantity;
    }

    public static class ApiException extends Exception {
        public final int status;
        public final String code;
        public final String body; // raw response body (e.g. for 409 current_price)
        /**
         * Lets a caller that overrides failDetail retry with the server's price after a conflict
         * without parsing the body again.
         */
        public final long currentPrice; // parsed from body, 0 if absent

        ApiException(int status, String code, String message) { this(status, code, message, null); }
        ApiException(int status, String code, String message, String body) {
            super(message);
            this.status = status;
            // Normalised to "" so callers can compare the code without a null check.
            this.code = code != null ? code : "";
            this.body = body;
            long cp = 0L;
            if (body != null && !body.trim().isEmpty()) {
                // A body that is not a JSON object, or one without current_price, leaves
                // currentPrice at 0.
                try { cp = new JSONObject(body).optLong("current_price", 0L); } catch (Exception ignored) {}
            }
            this.currentPrice = cp;
        }
    }

    /** Main-thread callback. failDetail() receives the full ApiException so callers can read
     *  {@code e.status}, {@code e.code} and {@code e.currentPrice}. */
    public interface Result<T> {
        void ok(T value);
        void fail(String message, int status, String code);
        /**
         * Only ApiException paths call failDetail. Network and parse errors go straight to fail
         * with status 0 and code "", so an override of failDetail alone does not see them.
         */
        default void failDetail(ApiException e) { fail(e.getMessage(), e.status, e.code); }
    }

    // ---- zones ------------------------------------------------------------

    public static final String APP = "bddt_android";
    public static final String GATEWAY = "https://boss.site.example";
    /**
     * ZONES[0] is both the default and the fallback whenever a stored or supplied zone is not one
     * of these three strings.
     */
    public static final String[] ZONES = {"123", "4", "5"};

    public static String zoneLabel(String zone) {
        // Any value other than "4" or "5", null included, gets the ZONES[0] label.
        return "4".equals(zone) ? "4 区" : "5".equals(zone) ? "5 区" : "1-3 合区";
    }

    /** Per-zone host, used by the public availability read. */
    public static String zoneHost(String zone) {
        // Uses the same normalisation as zoneLabel, so an unknown zone such as "7" is sent to the
        // "123" host.
        String code = ("4".equals(zone) || "5".equals(zone)) ? zone : "123";
        return "boss" + code + ".site.example";
    }

    // ---- state ------------------------------------------------------------

    private static final String PREFS = "boss_site";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_QQ = "qq";
    private static final String KEY_ZONE = "zone";

    private final SharedPreferences prefs;
    /**
     * Because there is one worker thread, a slow request can hold up later ones for as long as its
     * connect and read timeouts allow.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so the client can be constructed on any thread and callbacks still
     * arrive on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public BossSiteClient(Context context) {
        // Uses the application context, so the client does not keep the passed context, such as an
        // Activity, alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing token is returned as "", which lets hasToken test emptiness instead of null.
     */
    public String token() { String t = prefs.getString(KEY_TOKEN, null); return t == null ? "" : t; }
    public boolean hasToken() { return !token().isEmpty(); }
    public String qq() { String q = prefs.getString(KEY_QQ, null); return q == null ? "" : q; }

    public void saveSession(String token, String qq) {
        // apply() persists asynchronously, but token() and qq() on the same preferences see the
        // new values at once.
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_QQ, qq).apply();
    }

    /**
     * Removes only the token; qq() and the stored zone keep their values.
     */
    public void clearSession() { prefs.edit().remove(KEY_TOKEN).apply(); }

    public String zone() {
        String z = prefs.getString(KEY_ZONE, ZONES[0]);
        // Guards against any stored string outside ZONES; for example, a stored "6" is read back
        // as ZONES[0].
        boolean valid = ZONES[1].equals(z) || ZONES[2].equals(z) || ZONES[0].equals(z);
        return valid ? z : ZONES[0];
    }

    public void setZone(String zone) {
        // A zone outside ZONES is ignored, and the previous choice is kept.
        if (ZONES[1].equals(zone) || ZONES[2].equals(zone) || ZONES[0].equals(zone)) {
            prefs.edit().putString(KEY_ZONE, zone).apply();
        }
    }

    /**
     * Called inside request on the worker thread, so a request already queued before setZone goes
     * to the newly selected zone.
     */
    public String baseUrl() { return GATEWAY + "/" + zone() + "/api/open/v1"; }

    // ---- auth -------------------------------------------------------------

    public void sendCode(String qqId, Result<String> cb) {
        JSONObject body = new JSONObject();
        // put only fails on invalid names or values, so the body is complete in practice.
        try { body.put("qq_id", qqId); } catch (Exception ignored) {}
        pool.execute(() -> {
            try {
                // Passes no token, so no Authorization header is sent; the response body is
                // discarded and the callback gets the constant "sent".
                post("/auth/send-code", null, body);
                done(cb, "sent");
            } catch (ApiException e) {
                fail(cb, e);
            } catch (Exception e) {
                // IO, timeout and JSON parse errors all end up here, with status 0, an empty code
                // and a prefixed message.
                fail(cb, "网络异常：" + e.getMessage(), 0, "");
            }
        });
    }

    public void login(String qqId, String code, String referralCode, Result<String> cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("qq_id", qqId);
            body.put("verification_code", code);
            // The referral code is only sent when non-empty, so null and "" both leave the field
            // out.
            if (referralCode != null && !referralCode.isEmpty()) {
                body.put("referral_code", referralCode);
            }
        } catch (Exception ignored) {}
        pool.execute(() -> {
            try {
                JSONObject resp = post("/auth/login", null, body);
                String token = resp.optString("token", "");
                if (token.isEmpty()) {
                    // A success response without a token is reported as a failure with status 200
                    // and an empty code. The token is not saved here; the caller must call
                    // saveSession.
                    throw new ApiException(HttpURLConnection.HTTP_OK, "", "登录响应里没有 token");
                }
                done(cb, token);
            } catch (ApiException e) {
                fail(cb, e);
            } catch (Exception e) {
                fail(cb, "网络异常：" + e.getMessage(), 0, "");
            }
        });
    }

    public void logout(Result<String> cb) {
        // The token is read on the calling thread before queuing, so a clearSession made right
        // after still lets the old token be logged out.
        String token = token();
        pool.execute(() -> {
            try {
                // With no stored token the request is skipped, yet the callback still receives
                // "ok". Local preferences are not cleared here.
                if (!token.isEmpty()) post("/auth/logout", token, new JSONObject());
            } catch (Exception ignored) {
                // Reported as ok even if the request fails.
            }
            done(cb, "ok");
        });
    }

    /**
     * Best-effort server-side logout for the given token; failures are ignored.
     */
    public void revokeToken(String token) {
        // Null or empty tokens return at once without queuing any work.
        if (token == null || token.isEmpty()) return;
        pool.execute(() -> {
            try {
                post("/auth/logout", token, new JSONObject());
            } catch (Exception ignored) {
                // best-effort
            }
        });
    }

    // ---- data -------------------------------------------------------------

    public void fetchMe(String token, Result<Me> cb) {
        pool.execute(() -> {
            try {
                // Takes the token as an argument instead of reading preferences, so a caller can
                // use a token it has not yet saved.
                JSONObject resp = get("/me", token);
                done(cb, parseMe(resp));
            } catch (ApiException e) {
                fail(cb, e);
            } catch (Exception e) {
                fail(cb, "网络异常：" + e.getMessage(), 0, "");
            }
        });
    }

    public void createOrder(String token, int channel, int roomNo, String roomPwd,
                            String requestId, Result<Order> cb) {
        // Passes a null mode, which selects the platform flow; the expected price of 0 is then
        // never sent.
        createOrder(token, channel, roomNo, roomPwd, requestId, /*mode*/null, /*expected*/0L, cb);
    }

    /**
     * mode="consignment" 时附带 fulfillment_mode 与 expectedPrice；其他取值走平台流程。
     */
    public void createOrder(String token, int channel, int roomNo, String roomPwd,
                            String requestId, String fulfillmentMode, long expectedPrice,
                            Result<Order> cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("channel", channel);
            body.put("room_no", roomNo);
            // A null password is sent as an empty string, so the field is always present.
            body.put("room_password", roomPwd != null ? roomPwd : "");
            body.put("request_id", requestId);
            // Only the exact string "consignment" adds the extra fields; for example,
            // "Consignment" or null follows the platform flow.
            if ("consignment".equals(fulfillmentMode)) {
                body.put("fulfillment_mode", "consignment");
                body.put("expected_price", expectedPrice);
            }
        } catch (Exception ignored) {}
        pool.execute(() -> {
            try {
                JSONObject resp = post("/orders", token, body);
                done(cb, parseOrder(resp));
            } catch (ApiException e) {
                fail(cb, e); // includes 409 price-changed (e.currentPrice)
            } catch (Exception e) {
                fail(cb, "网络异常：" + e.getMessage(), 0, "");
            }
        });
    }

    public void getOrder(String token, String orderId, Result<Order> cb) {
        pool.execute(() -> {
            try {
                // orderId is appended to the path exactly as given.
                JSONObject resp = get("/orders/" + orderId, token);
                done(cb, parseOrder(resp));
            } catch (ApiException e) {
                fail(cb, e);
            } catch (Exception e) {
                fail(cb, "网络异常：" + e.getMessage(), 0, "");
            }
        });
    }

    public void cancelOrder(String token, String orderId, Result<Order> cb) {
        pool.execute(() -> {
            try {
                // Posts an empty JSON object so a request body and Content-Type are still sent;
                // the response is parsed as the updated order.
                JSONObject resp = post("/orders/" + orderId + "/cancel", token, new JSONObject());
                done(cb, parseOrder(resp));
            } catch (ApiException e) {
                fail(cb, e);
            } catch (Exception e) {
                fail(cb, "网络异常：" + e.getMessage(), 0, "");
            }
        });
    }

    /** 当前账号的订单，按 limit/offset 分页。 */
    public void listOrders(String token, int limit, int offset, Result<OrderPage> cb) {
        // The query is built on the calling thread; limit and offset are sent as given, without
        // range checks.
        String query = "/orders?limit=" + limit + "&offset=" + offset;
        pool.execute(() -> {
            try {
                JSONObject resp = get(query, token);
                OrderPage page = new OrderPage();
                page.total = resp.optInt("total", 0);
                // Values echoed by the server take priority; the requested limit and offset are
                // used only when the response omits them.
                page.limit = resp.optInt("limit", limit);
                page.offset = resp.optInt("offset", offset);
                JSONArray arr = resp.optJSONArray("items");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject row = arr.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, so items can be shorter
                        // than the array.
                        if (row != null) page.items.add(parseOrder(row));
                    }
                }
                done(cb, page);
            } catch (ApiException e) {
                fail(cb, e);
            } catch (Exception e) {
                fail(cb, "网络异常：" + e.getMessage(), 0, "");
            }
        });
    }

    /** 公开供给读取，无需登录。 */
    public void fetchPublicAvailability(String zone, Result<Supply> cb) {
        // Goes to the per-zone host instead of GATEWAY and bypasses baseUrl, so the stored zone
        // setting has no effect here.
        String url = "https://" + zoneHost(zone) + "/api/v1/public/boss-availability";
        pool.execute(() -> {
            try {
                // A null token means no Authorization header, which matches this endpoint needing
                // no login.
                JSONObject resp = requestUrl(url, null);
                done(cb, parseAvailability(resp));
            } catch (ApiException e) {
                fail(cb, e);
            } catch (Exception e) {
                fail(cb, "网络异常：" + e.getMessage(), 0, "");
            }
        });
    }

    private JSONObject requestUrl(String url, String token) throws Exception {
        // Unlike request, this uses HttpURLConnection's default GET, shorter timeouts, no
        // User-Agent and no HTML check. Its errors carry an empty code and no body, so
        // currentPrice is 0.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(12_000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-Launcher-App", APP);
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        int status = conn.getResponseCode();
        // Reads the error stream for statuses of 400 and above, because getInputStream would throw
        // for those.
        String raw = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
        conn.disconnect();
        if (status >= 400) throw new ApiException(status, "", "HTTP " + status);
        // An empty body becomes an empty object, which parseAvailability turns into a derived
        // state, normally WAITING.
        return raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
    }

    /**
     * True only for a present, numeric, non-negative, whole, finite value: 3 passes, while 3.5,
     * -1, NaN and the string "3" do not.
     */
    private static boolean isCount(JSONObject object, String field) {
        if (object == null || !object.has(field) || object.isNull(field)) return false;
        Object value = object.opt(field);
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return number >= 0 && number == Math.floor(number) && !Double.isInfinite(number);
    }

    private static Integer countOrNull(JSONObject object, String field) {
        // Narrows the value to int after isCount has vetted it, and returns null for anything that
        // fails the check.
        return isCount(object, field) ? (int) optLong(object, field) : null;
    }

    /**
     * Used only when the server sends no supply_state, and chooses between two field layouts by
     * admission_mode.
     */
    private static String deriveState(JSONObject object) {
        if ("instant_v1".equals(object.optString("admission_mode", ""))) {
            String status = object.optString("admission_status", "");
            // READY needs both an AVAILABLE status and a positive count; AVAILABLE with
            // available_orders 0 falls through to WAITING.
            if ("AVAILABLE".equals(status) && isCount(object, "available_orders")
                    && optLong(object, "available_orders") > 0L) {
                return "READY";
            }
            if ("EXHAUSTED".equals(status)) return "SOLD_OUT";
            if ("OFFLINE".equals(status) || "offline".equals(object.optString("service_health", ""))) {
                return "FAULT";
            }
            return "WAITING";
        }

        // The capacity fields count only when capacity_ready is true and system_remaining is a
        // valid count. For example, AVAILABLE with system_remaining 0 is neither READY nor
        // SOLD_OUT, so it falls through to the health check.
        if (object.optBoolean("capacity_ready", false) && isCount(object, "system_remaining")) {
            String status = object.optString("authoritative_status", "");
            if ("AVAILABLE".equals(status) && optLong(object, "system_remaining") > 0L) {
                return "READY";
            }
            if ("EXHAUSTED".equals(status) || "DEFICIT".equals(status)) {
                return "SOLD_OUT";
            }
        }
        // Anything not matched above becomes FAULT when service_health is "offline", and WAITING
        // otherwise.
        return "offline".equals(object.optString("service_health", "")) ? "FAULT" : "WAITING";
    }

    private static Supply parseAvailability(JSONObject object) {
        Supply supply = new Supply();
        if (object == null) {
            supply.state = "LOADING";
            supply.title = "读取中";
            supply.tone = "info";
            return supply;
        }
        // A server-supplied supply_state wins over any derivation from raw fields.
        String state = object.optString("supply_state", "");
        if (state.isEmpty()) state = deriveState(object);
        JSONObject quota = object.optJSONObject("timed_release_quota");
        boolean timed = quota != null && quota.optBoolean("enabled", false);
        // The window's figures are used only when both current_limit and occupied are valid
        // counts.
        boolean windowValid = timed && isCount(quota, "current_limit") && isCount(quota, "occupied");
        // A full release window overrides any state except SOLD_OUT and FAULT, even a server-sent
        // READY.
        if (timed && quota.optBoolean("current_full", false)
                && !"SOLD_OUT".equals(state) && !"FAULT".equals(state)) {
            state = "WINDOW_FULL";
        }
        // The total comes from the window limit when the window is valid. It is null for a timed
        // quota with bad figures, and daily_total otherwise.
        Integer total = windowValid ? Integer.valueOf((int) optLong(quota, "current_limit"))
                : timed ? null : countOrNull(object, "daily_total");
        // Remaining always starts from daily_remaining, even when the total comes from the window.
        Integer remaining = countOrNull(object, "daily_remaining");
        if ("SOLD_OUT".equals(state) && total != null) {
            // A sold-out state forces remaining to 0 whenever there is a total, whatever the
            // server's remaining count says.
            remaining = 0;
        } else if (total != null && remaining != null && windowValid) {
            // Clamps remaining to the free window slots: a limit of 50, 45 occupied and
            // daily_remaining 20 gives min(20, 5) = 5, never below 0.
            remaining = Math.max(0, Math.min(remaining,
                    total - (int) optLong(quota, "occupied")));
        }
        supply.state = state;
        supply.total = total;
        supply.remaining = remaining;
        // Keep the empty 0/0 for WAITING/timed capacity so the row can hold its
        // height; only FAULT and cold LOADING intentionally hide it.
        supply.showQuantity = !"FAULT".equals(state) && !"LOADING".equals(state)
                && total != null && remaining != null && (total > 0 || timed);
        // For example, remaining 5 of total 50 gives 10; the cap of 100 applies when remaining
        // exceeds total outside a valid window.
        supply.percent = supply.showQuantity && total != null && total > 0
                ? Math.min(100, (int) Math.round(remaining * 100.0 / total)) : 0;
        // Above 30 is high, 10 to 30 is medium and below 10 is low; a hidden quantity has percent
        // 0 and so is low.
        supply.level = supply.percent > 30 ? "high" : supply.percent >= 10 ? "medium" : "low";
        // A server state outside these cases keeps its own string but gets the LOADING title and
        // tone.
        switch (state) {
            case "READY":
                supply.title = "可下单"; supply.tone = "success"; break;
            case "WAITING":
                supply.title = "等待放量"; supply.tone = "warning"; break;
            case "WINDOW_FULL":
                supply.title = "本时段已满"; supply.tone = "warning"; break;
            case "SOLD_OUT":
                supply.title = "今日已售罄"; supply.tone = "info"; break;
            case "FAULT":
                supply.title = "服务异常"; supply.tone = "danger"; break;
            default:
                supply.title = "读取中"; supply.tone = "info"; break;
        }
        // The description is the server's status_text verbatim, or "" when absent.
        supply.desc = object.optString("status_text", "");
        return supply;
    }

    // ---- parsing ----------------------------------------------------------

    private static Me parseMe(JSONObject o) {
        Me me = new Me();
        // An absent zone gives "", not ZONES[0].
        me.zone = o.optString("zone", "");
        me.serverName = o.optString("server_name", "");
        me.qq = o.optString("qq_id", "");
        me.zoneActivated = o.optBoolean("zone_activated", false);
        me.referralCode = o.optString("referral_code", "");
        JSONObject points = o.optJSONObject("points");
        if (points != null) {
            me.points.settled = optLong(points, "settled");
            me.points.held = optLong(points, "held");
            me.points.available = optLong(points, "available");
            // Falls back to available only when the key is absent; a present but unparsable value
            // becomes 0.
            me.points.paidAvailable = points.has("paid_available")
                    ? optLong(points, "paid_available") : me.points.available;
            me.points.giftRemaining = optLong(points, "gift_remaining");
        }
        JSONObject pricing = o.optJSONObject("pricing");
        if (pricing != null) {
            me.pricing.basePrice = optLong(pricing, "base_price");
            me.pricing.estimatedPrice = optLong(pricing, "estimated_price");
            me.pricing.rule = pricing.optString("estimated_rule", "");
            me.pricing.mogold = pricing.optBoolean("is_mogold", false);
        }
        JSONObject avail = o.optJSONObject("availability");
        if (avail != null) {
            me.availability.canOrder = avail.optBoolean("can_order", false);
            me.availability.readySlots = avail.optInt("ready_slots", 0);
            me.availability.statusText = avail.optString("status_text", "");
        }
        JSONObject cons = o.optJSONObject("consignment");
        if (cons != null) {
            me.consignment.canOrder = cons.optBoolean("can_order", false);
            me.consignment.lowestPrice = optLong(cons, "lowest_price");
            me.consignment.statusText = cons.optString("status_text", "");
        }
        JSONObject conc = o.optJSONObject("concurrency");
        if (conc != null) {
            me.concurrency.active = conc.optInt("active_launcher_orders", 0);
            // Missing fields fall back to 0 active and the default limit of 2.
            me.concurrency.max = conc.optInt("max_launcher_orders", 2);
        }
        JSONObject links = o.optJSONObject("links");
        if (links != null) {
            me.links.recharge = links.optString("recharge_url", "");
            me.links.transfer = links.optString("transfer_url", "");
        }
        return me;
    }

    /** lenient long reader: accepts numbers or numeric strings, 0 otherwise. */
    private static long optLong(JSONObject o, String key) {
        // Numbers are truncated by longValue (3.9 becomes 3), numeric strings are parsed ("42"
        // becomes 42), and anything else, including a missing key read as "null", yields 0.
        Object v = o.opt(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.parseLong(String.valueOf(v)); } catch (Exception e) { return 0L; }
    }

    private static Order parseOrder(JSONObject o) {
        Order order = new Order();
        // Falls back to "0" when order_id is missing.
        order.orderId = o.optString("order_id", String.valueOf(o.optLong("order_id", 0L)));
        order.channel = o.optInt("channel", 0);
        order.roomNo = o.optInt("room_no", 0);
        order.status = o.optString("status", "");
        order.terminal = o.optBoolean("is_terminal", false);
        order.canCancel = o.optBoolean("can_cancel", false);
        order.stage = o.optString("stage", "");
        order.stageText = o.optString("stage_text", "");
        order.entryChannel = o.optString("entry_channel", "");
        // A missing source defaults to "platform", the same as a new Order.
        order.fulfillmentSource = o.optString("fulfillment_source", "platform");
        order.consignmentPrice = optLong(o, "consignment_price");
        order.heldPoints = optLong(o, "held_points");
        order.settledPoints = optLong(o, "settled_points");
        order.dungeonName = o.optString("dungeon_name", "");
        order.difficulty = o.optString("difficulty", "");
        order.failureCode = o.optString("failure_code", "");
        order.failureMessage = o.optString("failure_message", "");
        order.createdAt = o.optString("created_at", "");
        order.finishedAt = o.optString("finished_at", "");
        return order;
    }

    // ---- http -------------------------------------------------------------

    private JSONObject get(String path, String token) throws Exception {
        // Passing a null body means request writes no output and sends no Content-Type.
        return request("GET", path, token, null);
    }

    private JSONObject post(String path, String token, JSONObject body) throws Exception {
        return request("POST", path, token, body);
    }

    private JSONObject request(String method, String path, String token, JSONObject body)
            throws Exception {
        // Paths start with "/", so they append directly to baseUrl, which is read from preferences
        // at this moment.
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(20_000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-Launcher-App", APP);
        // Every gateway request carries the same fixed browser-style User-Agent; requestUrl does
        // not send it.
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) "
                        + "Chrome/120 Mobile Safari/537.36");
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            // setDoOutput must come before getOutputStream, and fixed-length streaming sends a
            // Content-Length without buffering the body internally.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The length comes from the UTF-8 bytes rather than the string length, so Chinese text
            // in the body is counted correctly.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
        }

        // getResponseCode sends the request if nothing has been sent yet, as with GET, and waits
        // for the status line.
        int status = conn.getResponseCode();
        String raw = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
        // The content type is read before disconnect, because the connection is closed right
        // after.
        String contentType = conn.getContentType();
        conn.disconnect();

        if (status >= 400) {
            // Prefer the site's `message` field, then `error`, then a fallback.
            // `body` lets callers read extra fields (e.g. current_price on a 409).
            String code = "";
            String message = "HTTP " + status;
            try {
                // An empty or non-JSON error body makes this constructor throw, which keeps the
                // "HTTP <status>" message and an empty code.
                JSONObject err = new JSONObject(raw);
                code = err.optString("error_code", "");
                String msg = err.optString("message", "");
                String errField = err.optString("error", "");
                if (!msg.isEmpty()) message = msg;
                else if (!errField.isEmpty()) message = errField;
            } catch (Exception ignored) {
                // body wasn't JSON
            }
            throw new ApiException(status, code, message, raw);
        }
        // A success status that returns an HTML page is still reported as a failure, carrying that
        // 2xx status.
        if (contentType != null && contentType.startsWith("text/html")) {
            throw new ApiException(status, "", "接口路径不存在（返回了网页）");
        }
        // An empty success body becomes an empty object, so callers' opt reads fall back to their
        // defaults.
        if (raw == null || raw.trim().isEmpty()) return new JSONObject();
        return new JSONObject(raw);
    }

    private static String read(InputStream stream) throws Exception {
        // getErrorStream can return null when an error has no body; that case reads as "".
        if (stream == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int count;
        while ((count = stream.read(chunk)) > 0) buffer.write(chunk, 0, count);
        stream.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- callback marshalling --------------------------------------------

    private <T> void done(Result<T> cb, T value) {
        // A null callback is skipped, but the request has already run; the value is delivered on
        // the main thread.
        if (cb != null) ui.post(() -> cb.ok(value));
    }

    private <T> void fail(Result<T> cb, ApiException e) {
        // Calls failDetail so overrides receive the whole exception, including body and
        // currentPrice.
        if (cb != null) ui.post(() -> cb.failDetail(e));
    }

    private <T> void fail(Result<T> cb, String message, int status, String code) {
        // Used for errors that are not an ApiException, so only message, status and code reach the
        // callback.
        if (cb != null) ui.post(() -> cb.fail(message, status, code));
    }
}
