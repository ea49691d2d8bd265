package com.renberix.mobile;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本地回环网关：http://127.0.0.1:<port>/p/<scheme>/<host[:port]>/<path>?<query>
 * 转发到 <scheme>://<host>/<path>?<query>，原样回传状态、类型与内容；
 * HTML 回包在文档顶部插入页面垫片（assets/ddt_shim.js）。
 */
public class LocalGateway {
    private static final Pattern TARGET = Pattern.compile("^/p/(https?)/([^/?]+)(/[^ ]*)?$");
    private static final Pattern HEAD = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE);

    private final String shimTag;
    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public LocalGateway(Context ctx) throws Exception {
        String shim;
        try (InputStream in = ctx.getAssets().open("ddt_shim.js")) {
            shim = new String(readAll(in), StandardCharsets.UTF_8);
        }
        shimTag = "<script>" + shim + "</script>";
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "gateway");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    public void close() {
        try { server.close(); } catch (Exception ignored) {}
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                pool.execute(() -> handle(s));
            } catch (Exception e) {
                // closed
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] request = readLine(in).split(" ");
            if (request.length < 2) return;
            String method = request[0];
            String contentType = null;
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-length")) length = Integer.parseInt(value);
                else if (name.equals("content-type")) contentType = value;
            }
            byte[] body = new byte[length];
            for (int off = 0; off < length; ) {
                int n = in.read(body, off, length - off);
                if (n < 0) break;
                off += n;
            }
            Matcher m = TARGET.matcher(request[1]);
            if (!m.find()) {
                reply(out, 404, "text/plain; charset=utf-8", "not a /p/ path".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String url = m.group(1) + "://" + m.group(2) + (m.group(3) == null ? "/" : m.group(3));
            try {
                relay(out, method, url, contentType, body);
            } catch (Exception e) {
                reply(out, 502, "text/plain; charset=utf-8",
                        ("gateway: " + url + " failed: " + e).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // client went away
        }
    }

    private void relay(OutputStream out, String method, String url, String contentType, byte[] body)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(20_000);
        if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
        if (body.length > 0 || "POST".equals(method)) {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream up = conn.getOutputStream()) { up.write(body); }
        }
        int status = conn.getResponseCode();
        InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] data = is == null ? new byte[0] : readAll(is);
        String type = conn.getContentType();
        conn.disconnect();
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/html")) data = inject(data);
        reply(out, status, type == null ? "application/octet-stream" : type, data);
    }

    /** The shim goes right after <head>, or first in the document when there is none. */
    private byte[] inject(byte[] html) {
        String page = new String(html, StandardCharsets.UTF_8);
        Matcher m = HEAD.matcher(page);
        int at = m.find() ? m.end() : 0;
        return (page.substring(0, at) + shimTag + page.substring(at)).getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(OutputStream out, int status, String type, byte[] data) throws Exception {
        String head = "HTTP/1.1 " + status + " " + (status < 400 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + data.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') line.write(c);
        return line.toString("ISO-8859-1");
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        in.close();
        return buffer.toByteArray();
    }
}
