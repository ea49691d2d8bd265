// Stand-in server program: one process serving HTTPS on 127.0.0.1:443 for the servers the app talks to
// that can't be had here, routed by host name (stubs/hosts maps each name to 127.0.0.1):
//   login.platform.example, game.platform.example  the game platform's login and game servers (a plain
//                                                  stand-in: a login check and a game page with a
//                                                  stand-in <ruffle-player>)
//   boss.site.example                              the BOSS site's open API (a plain stand-in that keeps
//                                                  accounts, points and orders)
//   boss123/boss4/boss5.site.example               per-zone public availability and recharge API
//   catfk.com                                      the pay shop (billing: answers "not pay" always; only
//                                                  test code marks a trade paid, through /stub/paid)
//   hf-mirror.com, huggingface.co                  model mirrors serving generated model bytes
// Mail the real site would send (verification codes) is written to the log file instead.
// Run: java -cp json.jar stubs/StubServer.java <keystore.p12> <log file>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one HTTPS listener whose route method parses each exchange into a Req, picks a handler by
 * the Host header without its port, and turns a thrown Fail into a JSON error with the Fail's
 * status, or any other Throwable into a 500. All state lives in static in-memory maps and lists,
 * so it is lost when the process stops. Platform, Boss and Shop guard that state by locking on
 * their own class, and Boss.zoneHost calls into Shop while holding the Boss lock. The calls must
 * come in order. The game page needs a ticket from a platform login. Most BOSS paths need a bearer
 * token from /auth/login, which needs a code sent first. Recharge points arrive only after
 * products, a shop order, /stub/paid, recharge/paid and then an intent read.
 */
public class StubServer {
    static PrintWriter log;
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        log = new PrintWriter(new FileWriter(args[1], true), true);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 100);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::route);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("stand-in server listening on https://127.0.0.1:443");
    }

    static void log(String line) {
        log.println(OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_LOCAL_TIME) + " " + line);
    }

    // ── plumbing ─────────────────────────────────────────────

    static final class Req {
        final HttpExchange ex;
        final String host, method, path;
        final Map<String, String> query = new HashMap<>();
        final byte[] raw;
        JSONObject body = new JSONObject();

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            raw = ex.getRequestBody().readAllBytes();
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) body = new JSONObject(text);
        }

        String header(String name) { String v = ex.getRequestHeaders().getFirst(name); return v == null ? "" : v; }

        String bearer() {
            String a = header("Authorization");
            return a.startsWith("Bearer ") ? a.substring(7) : "";
        }
    }

    /** Thrown by handlers for an error answer. */
    static final class Fail extends Exception {
        final int status;
        final JSONObject body;
        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.body = new JSONObject().put("error_code", code).put("message", message);
        }
        Fail with(String key, Object value) { body.put(key, value); return this; }
    }

    static void route(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            switch (r.host) {
                case "login.platform.example": Platform.login(r); break;
                case "game.platform.example": Platform.game(r); break;
                case "boss.site.example": Boss.site(r); break;
                case "boss123.site.example": Boss.zoneHost(r, "123"); break;
                case "boss4.site.example": Boss.zoneHost(r, "4"); break;
                case "boss5.site.example": Boss.zoneHost(r, "5"); break;
                case "catfk.com": Shop.handle(r); break;
                case "hf-mirror.com": case "huggingface.co": Mirror.handle(r); break;
                default: send(ex, 404, "text/plain", "unknown host " + r.host);
            }
        } catch (Fail f) {
            send(ex, f.status, "application/json", f.body.toString());
        } catch (Throwable t) {
            log("error: " + t);
            send(ex, 500, "application/json", new JSONObject().put("message", String.valueOf(t)).toString());
        } finally {
            ex.close();
        }
    }

    static void json(Req r, int status, Object body) { send(r.ex, status, "application/json; charset=utf-8", body.toString()); }

    static void send(HttpExchange ex, int status, String type, String body) {
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        } catch (Exception e) {
            // client went away
        }
    }

    static String token(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    static String code6() { return String.format("%06d", random.nextInt(1_000_000)); }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    // ── game platform: login, redirect, game page ─────────────

    static final class Platform {
        static final Map<String, String> PASSWORDS = Map.of("demo_user", "<PASSWORD>", "alt_user", "alt-pass-2");
        static final List<String> SERVERS = List.of("100001", "100002");
        /** ticket -> {user, server} */
        static final Map<String, String[]> tickets = new HashMap<>();

        static synchronized void login(Req r) throws Fail {
            if (r.method.equals("POST") && r.path.equals("/api/login")) {
                String user = r.body.optString("user"), pass = r.body.optString("password");
                String server = r.body.optString("server_id");
                if (!pass.equals(PASSWORDS.get(user))) {
                    log("platform login refused: " + user);
                    json(r, 200, new JSONObject().put("ok", false).put("message", "账号或密码错误"));
                } else if (!SERVERS.contains(server)) {
                    json(r, 200, new JSONObject().put("ok", false).put("message", "区服 " + server + " 不存在"));
                } else {
                    String ticket = token("t");
                    tickets.put(ticket, new String[]{user, server});
                    log("platform login ok: " + user + " server " + server);
                    json(r, 200, new JSONObject().put("ok", true)
                            .put("game_url", "https://login.platform.example/play?ticket=" + ticket));
                }
            } else if (r.path.equals("/play")) {
                String[] t = tickets.get(r.query.getOrDefault("ticket", ""));
                if (t == null) throw new Fail(403, "BAD_TICKET", "登录已失效");
                r.ex.getResponseHeaders().set("Location", "https://game.platform.example/s" + t[1]
                        + "/index.html?ticket=" + r.query.get("ticket"));
                send(r.ex, 302, "text/plain", "");
            } else {
                throw new Fail(404, "NOT_FOUND", r.path);
            }
        }

        static void game(Req r) throws Fail {
            String[] t;
            synchronized (Platform.class) { t = tickets.get(r.query.getOrDefault("ticket", "")); }
            if (t == null || !r.path.startsWith("/s" + t[1] + "/")) throw new Fail(403, "BAD_TICKET", "登录已失效");
            String page = r.path.substring(("/s" + t[1]).length());
            if (page.equals("/index.html") && r.method.equals("GET")) {
                send(r.ex, 200, "text/html; charset=utf-8", GAME_PAGE.replace("$USER", t[0]).replace("$SERVER", t[1]));
            } else if (page.equals("/api/heartbeat") && r.method.equals("POST")) {
                json(r, 200, new JSONObject().put("ok", true).put("user", t[0])
                        .put("echo", new String(r.raw, StandardCharsets.UTF_8)));
            } else {
                throw new Fail(404, "NOT_FOUND", r.path);
            }
        }

        /** The game page: a stand-in <ruffle-player> that draws the events it gets; the title turns now and then. */
        static final String GAME_PAGE = String.join("\n",
            "<!doctype html><html><head><meta charset=\"utf-8\">",
            "<meta name=\"viewport\" content=\"width=1000\"><title>弹弹堂</title>",
            "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}</style></head><body>",
            "<ruffle-player></ruffle-player>",
            "<script>",
            "customElements.define('ruffle-player', class extends HTMLElement {",
            "  constructor() {",
            "    super();",
            "    var s = this.attachShadow({mode: 'open'});",
            "    s.innerHTML = '<style>:host{display:block;width:1000px;height:600px}canvas{width:100%;height:100%}'",
            "      + '#virtual-keyboard{position:absolute;left:0;top:0;width:1px;height:1px;opacity:0}</style>'",
            "      + '<canvas width=\"1000\" height=\"600\"></canvas><input id=\"virtual-keyboard\">';",
            "    this.canvas = s.querySelector('canvas');",
            "    this.playing = true; this.vol = 1; this.frame = 0; this.events = [];",
            "    var self = this;",
            "    ['keydown', 'keyup'].forEach(function (n) {",
            "      window.addEventListener(n, function (e) { self.note(n + ' ' + (e.code || e.key)); });",
            "    });",
            "    this.canvas.addEventListener('pointerdown', function (e) {",
            "      var r = self.canvas.getBoundingClientRect();",
            "      self.note('tap ' + Math.round((e.clientX - r.left) * 1000 / r.width) + ','",
            "        + Math.round((e.clientY - r.top) * 600 / r.height));",
            "    });",
            "    requestAnimationFrame(function draw() { self.draw(); requestAnimationFrame(draw); });",
            "  }",
            "  note(text) { this.events.unshift(text); this.events.length = Math.min(this.events.length, 10); }",
            "  play() { this.playing = true; }",
            "  pause() { this.playing = false; }",
            "  get isPlaying() { return this.playing; }",
            "  get volume() { return this.vol; }",
            "  set volume(v) { this.vol = v; this.note('volume ' + v); }",
            "  draw() {",
            "    if (!this.playing) return;",
            "    this.frame++;",
            "    var g = this.canvas.getContext('2d');",
            "    g.fillStyle = '#1d3557'; g.fillRect(0, 0, 1000, 600);",
            "    g.fillStyle = '#e6edf7'; g.font = '28px sans-serif';",
            "    g.fillText('$USER @ $SERVER  ' + document.title, 30, 50);",
            "    g.font = '20px sans-serif';",
            "    g.fillText('frame ' + this.frame + '  volume ' + this.vol, 30, 90);",
            "    for (var i = 0; i < this.events.length; i++) g.fillText(this.events[i], 30, 140 + i * 30);",
            "  }",
            "});",
            "var round = 0;",
            "setInterval(function () { round++; document.title = round % 3 === 2 ? '轮到你出手了' : '弹弹堂'; }, 4000);",
            "setInterval(function () {",
            "  fetch('api/heartbeat' + location.search, {method: 'POST', body: JSON.stringify({t: Date.now()})});",
            "}, 30000);",
            "</script></body></html>");
    }

    // ── BOSS site ────────────────────────────────────────────

    static final class Boss {
        static final long BASE_PRICE = 300, NEW_USER_GIFT = 1000;
        static final int MAX_ACTIVE = 2;
        static final Map<String, Integer> DAILY_TOTAL = Map.of("123", 50, "4", 30, "5", 0);
        /** Consignment listings (prices) per zone; an order takes the cheapest, a cancel puts it back. */
        static final Map<String, List<Long>> listings = new HashMap<>(Map.of(
                "123", new ArrayList<>(), "4", new ArrayList<>(), "5", new ArrayList<>(List.of(300L, 350L, 400L))));
        static final String[][] STAGES = {
                {"queued", "排队中，等待 Boss 号"}, {"dispatching", "Boss 号正在前往房间"},
                {"in_room", "Boss 号已进房，成为房主"}, {"fighting", "Boss 战进行中"}};

        static final class Wallet { long paid, gift; boolean activated; }
        static final class User {
            String qq, referral, referredBy = "";
            final Map<String, Wallet> zones = new HashMap<>();
            Wallet wallet(String zone) { return zones.computeIfAbsent(zone, z -> new Wallet()); }
        }
        static final class Order {
            int id;
            String qq, zone, requestId, status = "running", createdAt = now(), finishedAt = "";
            int channel, room, step;
            boolean consignment;
            long price, heldPaid, heldGift, settled;
            boolean terminal() { return !status.equals("running"); }
            boolean canCancel() { return !terminal() && step < 2; }
        }

        static final Map<String, String> codes = new HashMap<>();
        static final Map<String, User> users = new HashMap<>();
        static final Map<String, String> tokens = new HashMap<>();
        static final Map<String, String> replaced = new HashMap<>();
        static final List<Order> orders = new ArrayList<>();

        static synchronized void site(Req r) throws Fail {
            if (!"bddt_android".equals(r.header("X-Launcher-App"))) {
                throw new Fail(403, "INVALID_LAUNCHER_APP", "登录器标识未授权");
            }
            String[] p = r.path.split("/", 6); // "", zone, "api", "open", "v1", rest
            if (p.length < 6 || !DAILY_TOTAL.containsKey(p[1]) || !"api/open/v1".equals(p[2] + "/" + p[3] + "/" + p[4])) {
                throw new Fail(404, "NOT_FOUND", r.path);
            }
            String zone = p[1], rest = "/" + p[5];
            if (rest.equals("/auth/send-code")) { sendCode(r, "site", zone); return; }
            if (rest.equals("/auth/login")) {
                String qq = checkCode(r, "site");
                User u = user(qq, zone);
                String ref = r.body.optString("referral_code", "");
                if (!ref.isEmpty() && u.referredBy.isEmpty() && !ref.equals(u.referral)) u.referredBy = ref;
                // One launcher session per QQ: a new login replaces the older ones.
                tokens.entrySet().removeIf(e -> {
                    if (e.getValue().equals(qq)) replaced.put(e.getKey(), qq);
                    return e.getValue().equals(qq);
                });
                String t = token("s");
                tokens.put(t, qq);
                json(r, 200, new JSONObject().put("token", t).put("qq_id", qq));
                return;
            }
            String token = r.bearer();
            if (rest.equals("/auth/logout")) {
                tokens.remove(token);
                json(r, 200, new JSONObject().put("ok", true));
                return;
            }
            String qq = tokens.get(token);
            if (qq == null) {
                if (replaced.containsKey(token)) throw new Fail(401, "SESSION_REPLACED", "账号已在其他设备登录登录器");
                throw new Fail(401, "UNAUTHORIZED", "登录已失效");
            }
            User u = users.get(qq);
            if (rest.equals("/me")) {
                json(r, 200, me(u, zone));
            } else if (rest.equals("/orders") && r.method.equals("POST")) {
                json(r, 201, orderJson(create(r, u, zone)));
            } else if (rest.equals("/orders")) {
                List<Order> mine = new ArrayList<>();
                for (int i = orders.size() - 1; i >= 0; i--) {
                    Order o = orders.get(i);
                    if (o.qq.equals(qq) && o.zone.equals(zone)) mine.add(o);
                }
                int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
                int offset = Integer.parseInt(r.query.getOrDefault("offset", "0"));
                JSONArray items = new JSONArray();
                for (int i = offset; i < Math.min(mine.size(), offset + limit); i++) items.put(orderJson(mine.get(i)));
                json(r, 200, new JSONObject().put("items", items).put("total", mine.size())
                        .put("limit", limit).put("offset", offset));
            } else if (rest.matches("/orders/\\d+(/cancel)?")) {
                Order o = find(qq, zone, Integer.parseInt(rest.split("/")[2]));
                if (rest.endsWith("/cancel")) {
                    if (!o.canCancel()) throw new Fail(409, "ORDER_NOT_CANCELLABLE", "Boss 号已成为房主，无法取消");
                    o.status = "cancelled";
                    o.finishedAt = now();
                    o.heldPaid = o.heldGift = 0;
                    if (o.consignment) { listings.get(zone).add(o.price); listings.get(zone).sort(null); }
                } else if (!o.terminal() && ++o.step >= STAGES.length) {
                    // Each read moves the order one stage on; after the last it succeeds and settles.
                    o.status = "succeeded";
                    o.finishedAt = now();
                    Wallet w = u.wallet(zone);
                    w.paid -= o.heldPaid;
                    w.gift -= o.heldGift;
                    o.settled = o.heldPaid + o.heldGift;
                    o.heldPaid = o.heldGift = 0;
                }
                json(r, 200, orderJson(o));
            } else {
                throw new Fail(404, "NOT_FOUND", rest);
            }
        }

        static void sendCode(Req r, String scope, String zone) throws Fail {
            String qq = r.body.optString("qq_id", "");
            if (!qq.matches("[1-9][0-9]{4,11}")) throw new Fail(400, "INVALID_QQ", "QQ 号格式不正确");
            String code = code6();
            codes.put(scope + ":" + qq, code);
            log("mail to " + qq + "@qq.com (" + scope + ", zone " + zone + "): verification code " + code);
            json(r, 200, new JSONObject().put("ok", true).put("data", new JSONObject().put("sent", true)));
        }

        static String checkCode(Req r, String scope) throws Fail {
            String qq = r.body.optString("qq_id", "");
            String code = r.body.optString("verification_code", "");
            if (code.isEmpty() || !code.equals(codes.get(scope + ":" + qq))) {
                throw new Fail(400, "INVALID_CODE", "验证码错误或已过期");
            }
            codes.remove(scope + ":" + qq);
            return qq;
        }

        /** A new QQ gets an account in the zone it first logs in to, with gift points there. */
        static User user(String qq, String zone) {
            User u = users.get(qq);
            if (u == null) {
                u = new User();
                u.qq = qq;
                u.referral = "R" + Integer.toString(Math.abs(qq.hashCode()) % 1_000_000, 36).toUpperCase();
                users.put(qq, u);
                Wallet w = u.wallet(zone);
                w.gift = NEW_USER_GIFT;
                w.activated = true;
                log("new BOSS account " + qq + " in zone " + zone + " with " + NEW_USER_GIFT + " gift points");
            }
            return u;
        }

        static int platformRemaining(String zone) {
            int used = 0;
            for (Order o : orders) if (o.zone.equals(zone) && !o.consignment && !o.status.equals("cancelled")) used++;
            return Math.max(0, DAILY_TOTAL.get(zone) - used);
        }

        static int active(String qq) {
            int n = 0;
            for (Order o : orders) if (o.qq.equals(qq) && !o.terminal()) n++;
            return n;
        }

        static JSONObject me(User u, String zone) {
            Wallet w = u.wallet(zone);
            long heldPaid = 0, heldGift = 0, settled = 0;
            for (Order o : orders) {
                if (!o.qq.equals(u.qq) || !o.zone.equals(zone)) continue;
                heldPaid += o.heldPaid;
                heldGift += o.heldGift;
                settled += o.settled;
            }
            int remaining = platformRemaining(zone);
            List<Long> market = listings.get(zone);
            String label = zone.equals("123") ? "1-3 合区" : zone + " 区";
            return new JSONObject()
                    .put("zone", zone).put("server_name", "怀旧服 " + label).put("qq_id", u.qq)
                    .put("zone_activated", w.activated).put("referral_code", u.referral)
                    .put("points", new JSONObject().put("available", w.paid + w.gift - heldPaid - heldGift)
                            .put("held", heldPaid + heldGift).put("settled", settled)
                            .put("paid_available", w.paid - heldPaid).put("gift_remaining", w.gift - heldGift))
                    .put("pricing", new JSONObject().put("base_price", BASE_PRICE).put("estimated_price", BASE_PRICE)
                            .put("estimated_rule", "按基础价结算").put("is_mogold", false))
                    .put("availability", new JSONObject().put("can_order", remaining > 0)
                            .put("ready_slots", Math.min(remaining, 3))
                            .put("status_text", remaining > 0 ? "" : "今日库存已售罄"))
                    .put("consignment", new JSONObject().put("can_order", !market.isEmpty())
                            .put("lowest_price", market.isEmpty() ? 0 : market.get(0))
                            .put("status_text", market.isEmpty() ? "" : market.size() + " 个代售号在线"))
                    .put("concurrency", new JSONObject().put("active_launcher_orders", active(u.qq))
                            .put("max_launcher_orders", MAX_ACTIVE))
                    .put("links", new JSONObject().put("recharge_url", "https://boss" + zone + ".site.example/recharge")
                            .put("transfer_url", "https://boss.site.example/" + zone + "/transfer"));
        }

        static Order create(Req r, User u, String zone) throws Fail {
            JSONObject b = r.body;
            String requestId = b.optString("request_id", "");
            for (Order o : orders) {
                if (!requestId.isEmpty() && o.qq.equals(u.qq) && requestId.equals(o.requestId)) return o;
            }
            int channel = b.optInt("channel", 0), room = b.optInt("room_no", 0);
            if (channel < 1 || channel > 3 || room < 1 || room > 99999) {
                throw new Fail(400, "INVALID_PARAMS", "频道或房间号不合法");
            }
            for (Order o : orders) {
                if (!o.terminal() && o.zone.equals(zone) && o.channel == channel && o.room == room) {
                    throw new Fail(409, "DUPLICATE_ROOM_ORDER", "该房间已有进行中订单");
                }
            }
            if (active(u.qq) >= MAX_ACTIVE) {
                throw new Fail(409, "LAUNCHER_CONCURRENCY_EXCEEDED", "同时进行中订单已达上限");
            }
            Wallet w = u.wallet(zone);
            long paidFree = w.paid, giftFree = w.gift;
            for (Order o : orders) {
                if (o.qq.equals(u.qq) && o.zone.equals(zone)) { paidFree -= o.heldPaid; giftFree -= o.heldGift; }
            }
            Order o = new Order();
            boolean consignment = "consignment".equals(b.optString("fulfillment_mode", ""));
            if (consignment) {
                List<Long> market = listings.get(zone);
                if (platformRemaining(zone) > 0) {
                    throw new Fail(409, "CONSIGNMENT_FIRST_PARTY_AVAILABLE", "平台已恢复接单");
                }
                if (market.isEmpty()) throw new Fail(409, "CONSIGNMENT_UNAVAILABLE", "当前无可用的代售号");
                long price = market.get(0);
                if (b.optLong("expected_price", 0) != price) {
                    throw new Fail(409, "CONSIGNMENT_PRICE_CHANGED", "代售价格已变动").with("current_price", price);
                }
                if (paidFree < price) throw new Fail(402, "CONSIGNMENT_PAID_ONLY", "代售单仅支持付费积分");
                market.remove(0);
                o.price = o.heldPaid = price;
            } else {
                if (platformRemaining(zone) <= 0) throw new Fail(409, "BOSS_CAPACITY_EXHAUSTED", "今日库存已售罄");
                if (paidFree + giftFree < BASE_PRICE) throw new Fail(402, "INSUFFICIENT_POINTS", "积分不足");
                o.price = BASE_PRICE;
                o.heldGift = Math.min(giftFree, BASE_PRICE);
                o.heldPaid = BASE_PRICE - o.heldGift;
            }
            w.activated = true;
            o.id = 100001 + orders.size();
            o.qq = u.qq;
            o.zone = zone;
            o.requestId = requestId;
            o.channel = channel;
            o.room = room;
            o.consignment = consignment;
            orders.add(o);
            log("order " + o.id + " by " + u.qq + " zone " + zone + (consignment ? " consignment " + o.price : " platform"));
            return o;
        }

        static Order find(String qq, String zone, int id) throws Fail {
            for (Order o : orders) if (o.id == id && o.qq.equals(qq) && o.zone.equals(zone)) return o;
            throw new Fail(404, "ORDER_NOT_FOUND", "订单不存在");
        }

        static JSONObject orderJson(Order o) {
            String[] stage = o.terminal() ? new String[]{"done", o.status.equals("succeeded") ? "开 Boss 成功" : "订单已取消"}
                    : STAGES[o.step];
            return new JSONObject().put("order_id", String.valueOf(o.id)).put("channel", o.channel)
                    .put("room_no", o.room).put("status", o.status).put("is_terminal", o.terminal())
                    .put("can_cancel", o.canCancel()).put("stage", stage[0]).put("stage_text", stage[1])
                    .put("entry_channel", "launcher").put("fulfillment_source", o.consignment ? "consignment" : "platform")
                    .put("consignment_price", o.consignment ? o.price : 0).put("held_points", o.heldPaid + o.heldGift)
                    .put("settled_points", o.settled).put("dungeon_name", "远古龙巢").put("difficulty", "英雄")
                    .put("failure_code", "").put("failure_message", "")
                    .put("created_at", o.createdAt).put("finished_at", o.finishedAt);
        }

        // ── boss<zone>.site.example: public availability and the recharge API ──

        static final class Intent { String id, tradeNo, qq, productId, state = "pending"; long expected, granted; }
        static final Map<String, String> rechargeTokens = new HashMap<>();   // token -> qq
        static final Map<String, String> permits = new HashMap<>();          // token -> permit
        static final Map<String, Intent> intents = new TreeMap<>();          // id -> intent
        static final JSONArray PRODUCTS = new JSONArray()
                .put(new JSONObject().put("id", "p100").put("goods_key", "boss-100").put("unit_price_cents", 100).put("face_value", 100))
                .put(new JSONObject().put("id", "p500").put("goods_key", "boss-500").put("unit_price_cents", 500).put("face_value", 500))
                .put(new JSONObject().put("id", "p1000").put("goods_key", "boss-1000").put("unit_price_cents", 1000).put("face_value", 1000));

        static synchronized void zoneHost(Req r, String zone) throws Fail {
            String path = r.path;
            if (path.equals("/api/v1/public/boss-availability")) {
                int remaining = platformRemaining(zone), total = DAILY_TOTAL.get(zone);
                json(r, 200, new JSONObject().put("capacity_ready", true).put("system_remaining", remaining)
                        .put("authoritative_status", remaining > 0 ? "AVAILABLE" : "EXHAUSTED")
                        .put("daily_total", total).put("daily_remaining", remaining).put("service_health", "online")
                        .put("status_text", remaining > 0 ? "平台正常接单" : "平台今日已售罄"));
                return;
            }
            if (path.equals("/api/v1/auth/code")) { sendCode(r, "recharge", zone); return; }
            if (path.equals("/api/v1/auth/login")) {
                String qq = checkCode(r, "recharge");
                user(qq, zone);
                String t = token("r");
                rechargeTokens.put(t, qq);
                json(r, 200, new JSONObject().put("data", new JSONObject().put("token", t)));
                return;
            }
            String token = r.bearer(), qq = rechargeTokens.get(token);
            if (qq == null) throw new Fail(401, "UNAUTHORIZED", "登录已失效");
            if (path.equals("/api/v1/recharge/products")) {
                String permit = permits.computeIfAbsent(token, t -> token("pp"));
                String shopToken = Shop.issueToken(qq, zone);
                json(r, 200, new JSONObject().put("data", new JSONObject().put("enabled", true)
                        .put("postpay_checkout_enabled", true).put("postpay_permit", permit)
                        .put("shop_token", shopToken).put("user_contact", qq + "@qq.com").put("products", PRODUCTS)));
            } else if (path.equals("/api/v1/recharge/paid") && r.method.equals("POST")) {
                if (!r.body.optString("permit").equals(permits.get(token))) {
                    throw new Fail(403, "INVALID_PERMIT", "充值许可无效");
                }
                String tradeNo = r.body.optString("trade_no");
                if (!Shop.exists(tradeNo)) throw new Fail(404, "TRADE_NOT_FOUND", "支付订单不存在");
                Intent in = null;
                for (Intent i : intents.values()) if (i.tradeNo.equals(tradeNo)) in = i;
                if (in == null) {
                    in = new Intent();
                    in.id = "ri" + (intents.size() + 1);
                    in.tradeNo = tradeNo;
                    in.qq = qq;
                    in.productId = r.body.optString("product_id");
                    for (int i = 0; i < PRODUCTS.length(); i++) {
                        if (PRODUCTS.getJSONObject(i).getString("id").equals(in.productId)) {
                            in.expected = PRODUCTS.getJSONObject(i).getLong("face_value");
                        }
                    }
                    intents.put(in.id, in);
                }
                // Without "unpaid" the client says it has paid: the shop's own record decides.
                if (!r.body.optBoolean("unpaid", false) && in.state.equals("pending") && Shop.paid(tradeNo)) {
                    in.state = "processing";
                }
                json(r, 200, new JSONObject().put("data", intentJson(in)));
            } else if (path.startsWith("/api/v1/recharge/intents/")) {
                Intent in = intents.get(path.substring("/api/v1/recharge/intents/".length()));
                if (in == null || !in.qq.equals(qq)) throw new Fail(404, "INTENT_NOT_FOUND", "充值记录不存在");
                if (in.state.equals("processing")) {
                    in.state = "succeeded";
                    in.granted = in.expected;
                    users.get(qq).wallet(zone).paid += in.granted;
                    log("recharge " + in.id + ": " + in.granted + " paid points to " + qq + " zone " + zone);
                }
                json(r, 200, new JSONObject().put("data", intentJson(in)));
            } else {
                throw new Fail(404, "NOT_FOUND", path);
            }
        }

        static JSONObject intentJson(Intent in) {
            return new JSONObject().put("id", in.id).put("trade_no", in.tradeNo).put("state", in.state)
                    .put("expected_points", in.expected).put("granted_points", in.granted);
        }
    }

    // ── pay shop (billing stand-in) ───────────────────────────

    static final class Shop {
        static final class Trade { String no, qq; long cents; boolean paid; }
        static final Map<String, String[]> shopTokens = new HashMap<>();   // token -> {qq, zone}
        static final Map<String, Trade> trades = new HashMap<>();

        static synchronized String issueToken(String qq, String zone) {
            String t = token("k");
            shopTokens.put(t, new String[]{qq, zone});
            return t;
        }

        static synchronized boolean exists(String tradeNo) { return trades.containsKey(tradeNo); }

        static synchronized boolean paid(String tradeNo) { Trade t = trades.get(tradeNo); return t != null && t.paid; }

        static long cents(String goodsKey) {
            for (int i = 0; i < Boss.PRODUCTS.length(); i++) {
                JSONObject p = Boss.PRODUCTS.getJSONObject(i);
                if (p.getString("goods_key").equals(goodsKey)) return p.getLong("unit_price_cents");
            }
            return -1;
        }

        static synchronized void handle(Req r) throws Fail {
            JSONObject b = r.body;
            if (r.path.startsWith("/pay/")) {
                Trade t = trades.get(r.path.substring(5));
                send(r.ex, t == null ? 404 : 200, "text/html; charset=utf-8", t == null ? "订单不存在"
                        : "<h1>支付宝收银台</h1><p>订单 " + t.no + " · ¥" + String.format("%.2f", t.cents / 100.0)
                        + (t.paid ? " · 已付款" : " · 待付款") + "</p>");
                return;
            }
            if (r.path.equals("/shopApi/Pay/query")) {
                Trade t = trades.get(b.optString("trade_no"));
                if (t == null) json(r, 200, new JSONObject().put("code", 0).put("msg", "订单不存在"));
                else if (t.paid) json(r, 200, new JSONObject().put("code", 1).put("msg", "success"));
                else json(r, 200, new JSONObject().put("code", 0).put("msg", "not pay"));
                return;
            }
            if (r.path.equals("/stub/paid")) {
                // Test control only: the app never calls this. It stands for the buyer paying.
                Trade t = trades.get(b.optString("trade_no"));
                if (t == null) throw new Fail(404, "TRADE_NOT_FOUND", "订单不存在");
                t.paid = true;
                json(r, 200, new JSONObject().put("ok", true));
                return;
            }
            String[] owner = shopTokens.get(b.optString("token"));
            if (owner == null) {
                json(r, 200, new JSONObject().put("code", 0).put("msg", "token 无效"));
            } else if (r.path.equals("/shopApi/Shop/getUserChannel")) {
                json(r, 200, new JSONObject().put("code", 1).put("data", new JSONArray()
                        .put(new JSONObject().put("id", 2).put("name", "微信").put("status", 1).put("custom_status", 0))
                        .put(new JSONObject().put("id", 3).put("name", "支付宝").put("show_name", "支付宝扫码")
                                .put("status", 1).put("custom_status", 1))));
            } else if (r.path.equals("/shopApi/Shop/getGoodsPrice") || r.path.equals("/shopApi/Pay/order")) {
                long cents = cents(b.optString("goods_key"));
                if (cents < 0) {
                    json(r, 200, new JSONObject().put("code", 0).put("msg", "商品不存在"));
                } else if (b.optInt("channel_id") != 3) {
                    json(r, 200, new JSONObject().put("code", 0).put("msg", "支付通道不可用"));
                } else if (r.path.endsWith("getGoodsPrice")) {
                    json(r, 200, new JSONObject().put("code", 1).put("data", new JSONObject()
                            .put("goods_key", b.optString("goods_key"))
                            .put("total_amount", String.format("%d.%02d", cents / 100, cents % 100))));
                } else {
                    Trade t = new Trade();
                    t.no = "T" + System.currentTimeMillis() + (trades.size() + 1);
                    t.qq = owner[0];
                    t.cents = cents;
                    trades.put(t.no, t);
                    log("shop trade " + t.no + " for " + t.qq + ": " + cents + " cents");
                    json(r, 200, new JSONObject().put("code", 1).put("data", new JSONObject()
                            .put("trade_no", t.no).put("payurl", "https://catfk.com/pay/" + t.no)));
                }
            } else {
                throw new Fail(404, "NOT_FOUND", r.path);
            }
        }
    }

    // ── model mirrors ────────────────────────────────────────

    static final class Mirror {
        static final String PATH = "/csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/model.int8.onnx";
        static final long MODEL_BYTES = 239233841L;

        static void handle(Req r) throws Exception {
            // Unlike Hugging Face, which answers a HEAD request on a resolve URL with the file's
            // headers, this stub answers any method but GET with 404.
            if (!r.path.equals(PATH) || !r.method.equals("GET")) {
                send(r.ex, 404, "text/plain", "Entry not found");
                return;
            }
            log("model download from " + r.host);
            r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // Hugging Face serves a large file on a resolve URL by redirecting to its CDN host,
            // and it honours Range requests with 206 partial content. This stub sends the bytes
            // directly with 200 and ignores any Range header, so a resumed download starts again
            // from byte zero.
            r.ex.sendResponseHeaders(200, MODEL_BYTES);
            byte[] chunk = new byte[256 * 1024];
            // The body repeats one generated block up to the full length instead of sending the
            // published file, so a checksum or ONNX load check against the real model fails on
            // these bytes.
            for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (i * 31 + 7);
            try (OutputStream out = r.ex.getResponseBody()) {
                for (long left = MODEL_BYTES; left > 0; left -= chunk.length) {
                    out.write(chunk, 0, (int) Math.min(chunk.length, left));
                }
            } catch (Exception e) {
                log("model download ended early: " + e);
            }
        }
    }
}
