/*
 * Wraps HTTP calls to two back ends: a per-zone site API for QQ-code login, the product catalogue,
 * payment notices and intent lookups, and a fixed shop API for channels, prices, orders and
 * payment status. Every public call hands its request to one single-thread executor, so requests
 * run one at a time in submission order. raw performs each request and turns HTTP 400 and above
 * into ApiException; site prefixes the zone base, while shop also checks the response envelope.
 * Outcomes reach the caller's Result on the main thread through done and fail. Per-zone tokens and
 * QQ ids are kept in private SharedPreferences.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Recharge/shop transport; results are delivered on the main thread. */
public class BossRechargeClient {
    /**
     * Carries the HTTP status, or 200 when the transport succeeded but the payload was rejected,
     * plus the server error code, which is empty when none was given.
     */
    static class ApiException extends Exception {
        final int status; final String code;
        ApiException(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }
    /**
     * fail receives status 0 and an empty code for anything that is not an ApiException, such as
     * I/O errors or unparsable JSON.
     */
    public interface Result<T> { void ok(T data); void fail(String message, int httpStatus, String code); }
    private static final String PREFS = "boss_recharge";
    public static final String SHOP_BASE = "https://catfk.com";
    private final SharedPreferences prefs;
    /**
     * A single worker means a slow request delays every call queued after it.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    public BossRechargeClient(Context context) { prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    /**
     * A missing key yields an empty string rather than null, which is what hasToken tests.
     */
    public String token(String zone) { String value = prefs.getString("token_" + zone, null); return value == null ? "" : value; }
    public boolean hasToken(String zone) { return !token(zone).isEmpty(); }
    public String qq(String zone) { String value = prefs.getString("qq_" + zone, null); return value == null ? "" : value; }
    public void saveSession(String zone, String token, String qq) { prefs.edit().putString("token_" + zone, token).putString("qq_" + zone, qq).apply(); }
    /**
     * Only the token is removed, so qq(zone) still returns the last saved id after logout.
     */
    public void clearSession(String zone) { prefs.edit().remove("token_" + zone).apply(); }
    public String base(String zone) { return "https://" + BossSiteClient.zoneHost(zone) + "/api/v1"; }

    public void sendCode(String zone, String qq, Result<String> cb) {
        // Exceptions from put are swallowed, so the request is sent with whatever fields were set.
        JSONObject body = new JSONObject(); try { body.put("qq_id", qq); body.put("purpose", "login"); } catch (Exception ignored) {}
        // Network and parsing errors are reported with a network-error prefix before the exception
        // message.
        pool.execute(() -> { try { site("POST", zone, "/auth/code", null, body); done(cb, "sent"); } catch (ApiException e) { fail(cb, e); } catch (Exception e) { fail(cb, "网络异常：" + e.getMessage(), 0, ""); } });
    }

    public void login(String zone, String qq, String code, Result<String> cb) {
        JSONObject body = new JSONObject(); try { body.put("qq_id", qq); body.put("verification_code", code); } catch (Exception ignored) {}
        // The token is read after unwrap, so it may sit under data, under result, or at the top
        // level; an empty token is reported as a failure with status 200.
        pool.execute(() -> { try { String token = unwrap(site("POST", zone, "/auth/login", null, body)).optString("token", ""); if (token.isEmpty()) throw new ApiException(200, "", "登录响应里没有 token"); done(cb, token); } catch (ApiException e) { fail(cb, e); } catch (Exception e) { fail(cb, "网络异常：" + e.getMessage(), 0, ""); } });
    }

    public void fetchCatalog(String zone, String token, Result<JSONObject> cb) {
        pool.execute(() -> { try { done(cb, unwrap(site("GET", zone, "/recharge/products", token, null))); } catch (ApiException e) { fail(cb, e); } catch (Exception e) { fail(cb, "网络异常：" + e.getMessage(), 0, ""); } });
    }

    public void notifyPaid(String zone, String token, String tradeNo, String productId, int channelId, long totalCents, String permit, boolean close, Result<JSONObject> cb) {
        // The unpaid flag is only added when close is true and is otherwise absent; totalCents is
        // an integer amount, so 6.00 is sent as 600.
        JSONObject body = new JSONObject(); try { body.put("trade_no", tradeNo); body.put("product_id", productId); body.put("channel_id", channelId); body.put("total_cents", totalCents); body.put("permit", permit); if (close) body.put("unpaid", true); } catch (Exception ignored) {}
        pool.execute(() -> { try { done(cb, unwrap(site("POST", zone, "/recharge/paid", token, body))); } catch (ApiException e) { fail(cb, e); } catch (Exception e) { fail(cb, "网络异常：" + e.getMessage(), 0, ""); } });
    }

    public void getIntent(String zone, String token, String tradeNo, Result<JSONObject> cb) { pool.execute(() -> { try { done(cb, unwrap(site("GET", zone, "/recharge/intents/" + tradeNo, token, null))); } catch (ApiException e) { fail(cb, e); } catch (Exception e) { fail(cb, "网络异常：" + e.getMessage(), 0, ""); } }); }

    /**
     * Shop calls carry the token in the JSON body rather than an Authorization header, and the
     * data must be a JSONArray or the call fails.
     */
    public void shopChannels(String token, Result<JSONArray> cb) { JSONObject body = new JSONObject(); try { body.put("token", token); } catch (Exception ignored) {} pool.execute(() -> { try { Object data = shop("/shopApi/Shop/getUserChannel", body); if (!(data instanceof JSONArray)) throw new ApiException(200, "", "支付通道无法确认"); done(cb, (JSONArray) data); } catch (ApiException e) { fail(cb, e); } catch (Exception e) { fail(cb, "网络异常：" + e.getMessage(), 0, ""); } }); }
    /**
     * Quantity is fixed at 1 and the coupon code is always empty.
     */
    public void shopPrice(String token, String goodsKey, int channelId, Result<JSONObject> cb) { JSONObject body = new JSONObject(); try { body.put("token", token); body.put("goods_key", goodsKey); body.put("quantity", 1); body.put("channel_id", channelId); body.put("coupon_code", ""); } catch (Exception ignored) {} pool.execute(() -> { try { Object data = shop("/shopApi/Shop/getGoodsPrice", body); if (!(data instanceof JSONObject)) throw new ApiException(200, "", "报价无法确认"); done(cb, (JSONObject) data); } catch (ApiException e) { fail(cb, e); } catch (Exception e) { fail(cb, "网络异常：" + e.getMessage(), 0, ""); } }); }
    /**
     * Besides the pricing fields, the order sends the contact and query password, with an empty
     * card selection and empty extend object.
     */
    public void createShopOrder(String token, String goodsKey, String contact, String password, int channelId, Result<JSONObject> cb) { JSONObject body = new JSONObject(); try { body.put("token", token); body.put("goods_key", goodsKey); body.put("quantity", 1); body.put("channel_id", channelId); body.put("coupon_code", ""); body.put("contact", contact); body.put("query_password", password); body.put("select_cards_ids", new JSONArray()); body.put("extend", new JSONObject()); } catch (Exception ignored) {} pool.execute(() -> { try { Object data = shop("/shopApi/Pay/order", body); if (!(data instanceof JSONObject)) throw new ApiException(200, "", "云猫下单结果无法确认"); done(cb, (JSONObject) data); } catch (ApiException e) { fail(cb, e); } catch (Exception e) { fail(cb, "网络异常：" + e.getMessage(), 0, ""); } }); }
    /**
     * Calls raw directly instead of shop, because a pending order comes back with code 0, which
     * shop would treat as an error. Code 0 with "not pay" maps to pending and code 1 with
     * "success" to paid; anything else fails, and a missing code defaults to -1 so it fails too.
     */
    public void shopStatus(String tradeNo, Result<String> cb) { JSONObject body = new JSONObject(); try { body.put("trade_no", tradeNo); } catch (Exception ignored) {} pool.execute(() -> { try { JSONObject raw = raw(SHOP_BASE + "/shopApi/Pay/query", "POST", null, body); int code = raw.optInt("code", -1); String msg = raw.optString("msg", ""); if (code == 0 && "not pay".equals(msg)) done(cb, "pending"); else if (code == 1 && "success".equals(msg)) done(cb, "paid"); else throw new ApiException(200, "", msg.isEmpty() ? "付款状态暂未确认" : msg); } catch (ApiException e) { fail(cb, e); } catch (Exception e) { fail(cb, "网络异常：" + e.getMessage(), 0, ""); } }); }
    private JSONObject site(String method, String zone, String path, String token, JSONObject body) throws Exception { return raw(base(zone) + path, method, token, body); }
    /**
     * A missing code defaults to 0, so only an explicit 1 counts as success. The error text falls
     * back from msg to message to a generic text, and a null or JSON-null data field is also
     * treated as failure.
     */
    private Object shop(String path, JSONObject body) throws Exception { JSONObject raw = raw(SHOP_BASE + path, "POST", null, body); int code = raw.optInt("code", 0); if (code != 1) { String msg = raw.optString("msg", ""); if (msg.isEmpty()) msg = raw.optString("message", ""); throw new ApiException(200, "", msg.isEmpty() ? "云猫未返回可确认结果" : msg); } Object data = raw.opt("data"); if (data == null || data == JSONObject.NULL) throw new ApiException(200, "", "云猫未返回可确认结果"); return data; }

    private JSONObject raw(String url, String method, String token, JSONObject body) throws Exception {
        // Connect and read timeouts are 15 s and 20 s. The fixed streaming length is the UTF-8
        // byte count, so a body of 10 ASCII and 2 Chinese characters declares 16 bytes.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("X-Launcher-App", "bddt_android"); c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36"); if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token); if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8"); byte[] data = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(data.length); OutputStream out = c.getOutputStream(); out.write(data); out.close(); }
        // Status 400 and above reads the error stream; read returns an empty string if that stream
        // is null.
        int code = c.getResponseCode(); String text = read(code >= 400 ? c.getErrorStream() : c.getInputStream()); c.disconnect();
        // The message prefers the server's message, then error, and otherwise stays as e.g. "HTTP
        // 404"; a non-JSON error body keeps that fallback and an empty server code.
        if (code >= 400) { String serverCode = ""; String message = "HTTP " + code; try { JSONObject error = new JSONObject(text); serverCode = error.optString("error_code", ""); String serverMessage = error.optString("message", ""); if (serverMessage.isEmpty()) serverMessage = error.optString("error", ""); if (!serverMessage.isEmpty()) message = serverMessage; } catch (Exception ignored) {} throw new ApiException(code, serverCode, message); }
        // An empty 2xx body becomes an empty object, while a non-JSON body throws and reaches
        // callers as a network error.
        return text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /**
     * Prefers the data object, then result, else the response itself: {"data":{"token":"x"}} gives
     * {"token":"x"}, and {"token":"x"} is returned unchanged. A data value that is an array rather
     * than an object is passed over.
     */
    private static JSONObject unwrap(JSONObject raw) { if (raw == null) return new JSONObject(); JSONObject data = raw.optJSONObject("data"); if (data != null) return data; data = raw.optJSONObject("result"); return data != null ? data : raw; }

    /**
     * InputStream.read returns -1 at end of stream, which ends the loop; the collected bytes are
     * decoded as UTF-8 only after the whole body is read.
     */
    private static String read(InputStream in) throws Exception { if (in == null) return ""; ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[16384]; int n; while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n); in.close(); return new String(out.toByteArray(), StandardCharsets.UTF_8); }
    /**
     * Posting to the main looper lets callbacks touch views directly; a null callback silently
     * drops the result.
     */
    private <T> void done(Result<T> cb, T value) { if (cb != null) ui.post(() -> cb.ok(value)); }
    private <T> void fail(Result<T> cb, ApiException e) { fail(cb, e.getMessage(), e.status, e.code); }
    private <T> void fail(Result<T> cb, String message, int status, String code) { if (cb != null) ui.post(() -> cb.fail(message, status, code)); }

    /**
     * Plain holder for a response body with its status, server code and message; code and message
     * start as empty strings rather than null.
     */
    public static class Wrap {
        public JSONObject body;
        public int status;
        public String code = "";
        public String message = "";
    }
}
