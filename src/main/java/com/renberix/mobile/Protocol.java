/*
 * Logs in to a game platform and turns the result into a page address in two blocking HTTP steps.
 * login posts the credentials as JSON to the endpoint registered for the platform and parses the
 * reply into a LoginResult. resolveGameUrl then requests the returned game URL and reports where
 * its redirects ended. Neither method throws: failures come back as ok=false with a message, or as
 * null.
 */
package com.renberix.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 平台登录：按平台把账号、密码、区服发到登录接口，取回游戏地址；再跟随跳转得到真实游戏页。
 */
public class Protocol {

    /**
     * The defaults stand for failure, ok false with empty strings, which is what an unknown
     * platform gets back.
     */
    public static class LoginResult {
        public boolean ok;
        public String gameUrl = "";
        public String message = "";
    }

    /** Login endpoint per platform name (Account.platform). */
    private static final Map<String, String> LOGIN_URLS = new HashMap<>();
    static {
        LOGIN_URLS.put(LocalAccounts.PLATFORM, "https://login.platform.example/api/login");
    }

    public static LoginResult login(String platform, String user, String pass, String serverId) {
        LoginResult r = new LoginResult();
        // An unknown platform returns before any connection is opened.
        String endpoint = LOGIN_URLS.get(platform);
        if (endpoint == null) {
            r.message = "不支持的平台：" + platform;
            return r;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("user", user);
            body.put("password", pass);
            body.put("server_id", serverId);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            // The declared length is the UTF-8 byte count, not the character count, so a non-ASCII
            // password still matches it.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) { out.write(bytes); }
            int status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, since getInputStream
            // throws for them.
            String raw = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            conn.disconnect();
            JSONObject resp;
            try { resp = new JSONObject(raw); } catch (Exception e) { resp = new JSONObject(); }
            // Success needs both a status below 400 and a JSON ok of true. A 200 with
            // {"ok":false,"message":"x"} gives ok false and message x, while a 500 with a non-JSON
            // body gives message "HTTP 500".
            r.ok = status < 400 && resp.optBoolean("ok", false);
            r.gameUrl = resp.optString("game_url", "");
            r.message = resp.optString("message", r.ok ? "" : "HTTP " + status);
        } catch (Exception e) {
            r.ok = false;
            r.message = "网络异常：" + e.getMessage();
        }
        return r;
    }

    /** Follow the game URL's redirects; the final page URL, or null when it fails. */
    public static String resolveGameUrl(String gameUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(gameUrl).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            int status = conn.getResponseCode();
            // This is read after getResponseCode, so it is the address the redirects ended at.
            String finalUrl = conn.getURL().toString();
            conn.disconnect();
            // A final status outside 200–299, such as 404, yields null just as an exception does.
            return status >= 200 && status < 300 ? finalUrl : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(InputStream stream) throws Exception {
        // getErrorStream can return null when there is no body, which becomes an empty string
        // here.
        if (stream == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int n;
        while ((n = stream.read(chunk)) > 0) buffer.write(chunk, 0, n);
        stream.close();
        // Decoding the whole buffer at once keeps a multi-byte character split across two chunks
        // intact.
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
