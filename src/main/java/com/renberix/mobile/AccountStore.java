/*
 * Persists the account list, move presets and a set of app-wide flags in one private
 * SharedPreferences store named "accounts". Accounts and moves are each kept as a JSON array
 * string under one key ("list", "moves"). Every mutator reads the whole array into fresh objects,
 * edits that copy and writes the whole array back, so callers must re-read after a change rather
 * than keep returned objects. Settings are single keys, read with a default and written with
 * apply(), which commits asynchronously. The one-shot methods are guarded by boolean marker keys:
 * they rewrite stored values once and then leave user choices alone.
 */
package com.renberix.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地账号 / 全局设置。
 */
public class AccountStore {

    /**
     * One stored login. Field defaults double as fallbacks when a stored JSON entry lacks a key,
     * and each new instance gets a random UUID id.
     */
    public static class Account {
        public String id = UUID.randomUUID().toString();
        public String platform = "7road经典";
        public String user = "";
        public String pass = "";
        public String serverId = "100001";
        public String serverName = "";
        public String note = "";
        /** 轮到我时自动过盟（与 turnAction=pass 同步） */
        public boolean autoPass = false;
        /** 轮到我时的动作：pass=自动过盟 / switch=切号（默认）。兼容旧版：缺省时由 autoPass 推导。 */
        public String turnAction = "switch";
        /** 静音 */
        public boolean muted = false;
        /** 最近使用时间（ms）；0=从未 */
        public long lastUsed = 0;

        /**
         * Note falls back to user and serverName to serverId; e.g. note "" with user "abc" and
         * serverId "100001" gives "abc  ·  <platform>  ·  100001".
         */
        public String display() {
            String label = (note != null && !note.isEmpty()) ? note : user;
            String srv = (serverName != null && !serverName.isEmpty()) ? serverName : serverId;
            return label + "  ·  " + platform + "  ·  " + srv;
        }
    }

    private final SharedPreferences prefs;

    public AccountStore(Context ctx) {
        // Every accessor in this class shares this one store.
        prefs = ctx.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    /**
     * Builds new Account objects from the stored array, using field defaults for missing keys, so
     * edits to the result are not persisted until saveAll. A parse failure is swallowed and ends
     * the loop, so the entries parsed before it are returned; a missing key gives an empty list.
     */
    public List<Account> list() {
        List<Account> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Account a = new Account();
                a.id = o.optString("id", a.id);
                a.platform = o.optString("platform", a.platform);
                a.user = o.optString("user", "");
                a.pass = o.optString("pass", "");
                a.serverId = o.optString("serverId", a.serverId);
                a.serverName = o.optString("serverName", "");
                a.note = o.optString("note", "");
                a.autoPass = o.optBoolean("autoPass", false);
                // 兼容：旧数据无 turnAction → 由 autoPass 推导（过盟）；否则按存值（默认切号）
                a.turnAction = o.optString("turnAction", a.autoPass ? "pass" : "switch");
                a.muted = o.optBoolean("muted", false);
                a.lastUsed = o.optLong("lastUsed", 0);
                out.add(a);
            }
        } catch (Exception ignore) {}
        return out;
    }

    /**
     * Replaces the whole stored array with the given list, in order, without merging. If a put
     * fails, the entries serialized up to that point are still written.
     */
    public void saveAll(List<Account> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Account a : list) {
                JSONObject o = new JSONObject();
                o.put("id", a.id); o.put("platform", a.platform); o.put("user", a.user);
                o.put("pass", a.pass); o.put("serverId", a.serverId);
                o.put("serverName", a.serverName); o.put("note", a.note);
                o.put("autoPass", a.autoPass); o.put("turnAction", a.turnAction);
                o.put("muted", a.muted); o.put("lastUsed", a.lastUsed);
                arr.put(o);
            }
        } catch (Exception ignore) {}
        prefs.edit().putString("list", arr.toString()).apply();
    }

    /**
     * Matches on id. The first match is replaced in place and keeps its position; otherwise the
     * account is appended at the end.
     */
    public void upsert(Account a) {
        List<Account> list = list();
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(a.id)) { list.set(i, a); found = true; break; }
        }
        if (!found) list.add(a);
        saveAll(list);
    }

    /**
     * Walks backwards so that removing index i does not shift entries not yet visited. Every entry
     * with that id is removed, duplicates included. An unknown id still rewrites the unchanged
     * list.
     */
    public void remove(String id) {
        List<Account> list = list();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id.equals(id)) list.remove(i);
        }
        saveAll(list);
    }

    /** 更新某账号的 autoPass 标志；同步轮到我动作。 */
    public void setAutoPass(String id, boolean v) {
        for (Account a : list()) { if (a.id.equals(id)) { a.autoPass = v; break; } }
        // list() 返回的是副本快照，改完要 saveAll 写回；这里重新读一份再改再存
        List<Account> list = list();
        // Every entry with the id is updated (no break): true maps to "pass" and false to
        // "switch".
        for (Account a : list) { if (a.id.equals(id)) { a.autoPass = v; a.turnAction = v ? "pass" : "switch"; } }
        saveAll(list);
    }

    /** 一次性：把所有账号 autoPass 复位为 false、动作复位为切号（只做一次，之后尊重用户每号设置）。 */
    public void resetAutoPassOnce() {
        // The marker is written even when nothing changed, so the reset runs only once and later
        // per-account choices survive.
        if (prefs.getBoolean("autoPassReset_v1", false)) return;
        List<Account> list = list();
        boolean changed = false;
        // 复位：非 switch+关 的账号都复位到 switch+关
        for (Account a : list) {
            // Either field alone triggers the reset; e.g. autoPass false with turnAction "pass" is
            // still reset.
            if (a.autoPass || !"switch".equals(a.turnAction)) {
                a.autoPass = false; a.turnAction = "switch"; changed = true;
            }
        }
        if (changed) saveAll(list);
        prefs.edit().putBoolean("autoPassReset_v1", true).apply();
    }

    /** 设某号的轮到我动作（pass=自动过盟 / switch=切号）；同步 autoPass。 */
    public void setTurnAction(String id, String action) {
        List<Account> list = list();
        // Only the first matching id is updated. The action is stored as given, and any value
        // other than "pass" clears autoPass.
        for (Account a : list) { if (a.id.equals(id)) { a.turnAction = action; a.autoPass = "pass".equals(action); break; } }
        saveAll(list);
    }

    // ---------- 远程设置 ----------

    /** 一次性：把远程设置复位为默认（按键模式 / 空格键 / 默认开火点）。只做一次，之后尊重用户。 */
    public void resetRemoteOnce() {
        // Defaults and the marker go in one edit, so they land together; the values equal the
        // getter defaults below.
        if (prefs.getBoolean("remoteReset_v2", false)) return;
        prefs.edit()
                .putString("remoteMode", "key").putString("remoteKey", "Space")
                .putInt("fireX", 500).putInt("fireY", 520)
                .putBoolean("remoteReset_v2", true).apply();
    }

    /** 轮到我时是否自动切换（默认开）。 */
    public boolean autoSwitchOnTurn() { return prefs.getBoolean("autoSwitchOnTurn", true); }
    public void setAutoSwitchOnTurn(boolean v) { prefs.edit().putBoolean("autoSwitchOnTurn", v).apply(); }

    public String fitMode() { return prefs.getString("fitMode", "contain"); }
    public void setFitMode(String v) { prefs.edit().putString("fitMode", v).apply(); }

    /**
     * Parses like list(), but entries with an empty seq are skipped, so they disappear from the
     * store on the next saveMoves.
     */
    public List<Move> listMoves() {
        List<Move> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString("moves", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Move mv = new Move();
                mv.id = o.optString("id", mv.id);
                mv.seq = o.optString("seq", "");
                if (!mv.seq.isEmpty()) out.add(mv);
            }
        } catch (Exception ignore) {}
        return out;
    }

    /** 一次性：清掉旧的"1234"预设；若无预设则种"12"为默认，之后尊重用户预设。 */
    public void seedMovesOnce() {
        if (prefs.getBoolean("movesSeeded12v2", false)) return;
        // Each removeMove re-reads and rewrites the store, so every "1234" entry goes, with one
        // write per entry.
        for (Move mv : listMoves()) { if ("1234".equals(mv.seq)) removeMove(mv.id); }
        // Seeds only when nothing remains, so any surviving user preset suppresses the default;
        // the null id gets a fresh UUID.
        if (listMoves().isEmpty()) saveMove(null, "12");
        prefs.edit().putBoolean("movesSeeded12v2", true).apply();
    }

    /** id 匹配已有条目 → 覆盖该条；否则新建（id 非空时沿用该 id，否则用 uuid）。 */
    public void saveMove(String id, String seq) {
        // A null id never matches, so it always appends. A non-null id that matches nothing is
        // reused for the new entry unless it is empty, in which case a UUID is kept.
        List<Move> list = listMoves();
        boolean found = false;
        for (Move mv : list) {
            if (id != null && mv.id.equals(id)) { mv.seq = seq; found = true; break; }
        }
        if (!found) { Move mv = new Move(); if (id != null && !id.isEmpty()) mv.id = id; mv.seq = seq; list.add(mv); }
        saveMoves(list);
    }

    public void removeMove(String id) {
        List<Move> list = listMoves();
        // Backward removal, as in remove(), drops every entry with that id.
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).id.equals(id)) list.remove(i);
        saveMoves(list);
    }

    /**
     * Uses the same all-or-prefix write as saveAll: entries serialized before any failure are
     * still stored.
     */
    private void saveMoves(List<Move> list) {
        JSONArray arr = new JSONArray();
        try { for (Move mv : list) { JSONObject o = new JSONObject(); o.put("id", mv.id); o.put("seq", mv.seq); arr.put(o); } }
        catch (Exception ignore) {}
        prefs.edit().putString("moves", arr.toString()).apply();
    }

    public String battleUiLayout() { return prefs.getString("battleUiLayout", ""); }
    /**
     * Null is stored as "", so battleUiLayout() never returns null; the layout and its version are
     * separate keys written independently.
     */
    public void setBattleUiLayout(String v) { prefs.edit().putString("battleUiLayout", v == null ? "" : v).apply(); }
    public int battleUiLayoutVer() { return prefs.getInt("battleUiLayoutVer", 0); }
    public void setBattleUiLayoutVer(int v) { prefs.edit().putInt("battleUiLayoutVer", v).apply(); }

    public boolean pipEnabled() { return prefs.getBoolean("pipEnabled", true); }
    public void setPipEnabled(boolean v) { prefs.edit().putBoolean("pipEnabled", v).apply(); }

    public boolean pipMute() { return prefs.getBoolean("pipMute", false); }
    public void setPipMute(boolean v) { prefs.edit().putBoolean("pipMute", v).apply(); }

    public boolean batteryGuideShown() { return prefs.getBoolean("batteryGuideShown", false); }
    public void setBatteryGuideShown(boolean v) { prefs.edit().putBoolean("batteryGuideShown", v).apply(); }

    public boolean voiceEnabled() { return prefs.getBoolean("voiceEnabled", true); }
    public void setVoiceEnabled(boolean v) { prefs.edit().putBoolean("voiceEnabled", v).apply(); }

    public boolean blockGameIme() { return prefs.getBoolean("blockGameIme", true); }
    public void setBlockGameIme(boolean v) { prefs.edit().putBoolean("blockGameIme", v).apply(); }

    public boolean autoExpandMoves() { return prefs.getBoolean("autoExpandMoves", false); }
    public void setAutoExpandMoves(boolean v) { prefs.edit().putBoolean("autoExpandMoves", v).apply(); }

    public boolean remoteEnabled() { return prefs.getBoolean("remoteEnabled", false); }
    public void setRemoteEnabled(boolean v) { prefs.edit().putBoolean("remoteEnabled", v).apply(); }
    public String remoteMode() { return prefs.getString("remoteMode", "key"); }
    public void setRemoteMode(String v) { prefs.edit().putString("remoteMode", v).apply(); }
    public String remoteKey() { return prefs.getString("remoteKey", "Space"); }
    public void setRemoteKey(String v) { prefs.edit().putString("remoteKey", v).apply(); }
    /**
     * The defaults 500/520 match resetRemoteOnce().
     */
    public int fireX() { return prefs.getInt("fireX", 500); }
    public int fireY() { return prefs.getInt("fireY", 520); }
    /**
     * Both coordinates go in one edit, so they change together.
     */
    public void setFirePoint(int x, int y) { prefs.edit().putInt("fireX", x).putInt("fireY", y).apply(); }
    /**
     * Returns 0 when no code has been stored yet.
     */
    public int lastRemoteKeyCode() { return prefs.getInt("lastRemoteKeyCode", 0); }
    public void setLastRemoteKeyCode(int v) { prefs.edit().putInt("lastRemoteKeyCode", v).apply(); }

    /** 移动预设：按键序列。 */
    public static class Move {
        /**
         * Each new preset gets a random UUID id.
         */
        public String id = UUID.randomUUID().toString();
        public String seq = "";
    }

    /** 若尚无账号，存入给定账号。 */
    public void seedIfEmpty(Account account) {
        // list() also returns empty when the first stored entry cannot be parsed; in that case the
        // stored array is replaced by this single account.
        if (!list().isEmpty()) return;
        List<Account> list = new ArrayList<>();
        list.add(account);
        saveAll(list);
    }
}
