/*
 * Downloads the recognition model on a background thread, trying each URL in order until one
 * succeeds. It reports progress, completion or failure through Listener callbacks, all made on
 * that thread. The running flag is shared: start sets it, while cancel clears it and disconnects
 * the current connection. download checks the flag between URLs and between reads. Bytes go to a
 * .part file, which is renamed over the model only after at least 200 MiB have arrived.
 * LocalAsr.reset then makes the next init load the new file.
 */
package com.renberix.mobile;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从镜像下载 SenseVoice 主模型到 filesDir/sensevoice/。
 * 同一时间只运行一个下载，依次尝试各下载地址。
 */
public class ModelDownloader {
    private static final String TAG = "RenbeRix";

    /**
     * Mirrors are tried in order, and a failure on one falls through to the next.
     */
    private static final String[] URLS = {
        "https://hf-mirror.com/csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/model.int8.onnx",
        "https://huggingface.co/csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/model.int8.onnx",
    };

    public interface Listener {
        void onProgress(long done, long total);
        void onDone();
        void onError(String message);
    }

    private static volatile boolean running;
    /**
     * The connection in use, kept so that cancel can disconnect it from another thread and unblock
     * a pending read.
     */
    private static volatile HttpURLConnection current;

    public static boolean isRunning() { return running; }

    public static void start(Context ctx, Listener listener) {
        // A start while a download runs is ignored, and its listener receives no callbacks.
        if (running) return;
        running = true;
        // The application context keeps the worker thread from holding on to an Activity.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> download(app, listener), "model-download").start();
    }

    public static void cancel() {
        running = false;
        HttpURLConnection c = current;
        if (c != null) {
            try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    private static void download(Context ctx, Listener listener) {
        File dir = new File(ctx.getFilesDir(), LocalAsr.ASSET_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            finishError(listener, "无法创建模型目录");
            return;
        }
        File target = new File(dir, LocalAsr.MODEL);
        File tmp = new File(dir, LocalAsr.MODEL + ".part");
        String lastErr = "";
        for (String spec : URLS) {
            // Cancellation is checked here between mirrors.
            if (!running) { cleanup(tmp); listener.onError("已取消"); return; }
            try {
                Log.i(TAG, "[asr] download " + spec);
                URL url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                current = conn;
                // HttpURLConnection follows redirects only within the same protocol.
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "RenbeRix/1.0");
                conn.connect();
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
                long length = conn.getContentLengthLong();
                // Without a content length, the expected model size serves as the progress total.
                if (length <= 0) length = LocalAsr.MODEL_BYTES;
                InputStream is = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(tmp);
                byte[] buf = new byte[256 * 1024];
                long done = 0;
                int n;
                long lastNotify = 0;
                while ((n = is.read(buf)) > 0) {
                    // Thrown as InterruptedException to reach the "cancelled" branch. If
                    // disconnect makes read fail first, the generic branch runs, and the loop
                    // check reports the cancel.
                    if (!running) throw new InterruptedException("cancelled");
                    out.write(buf, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    // Progress is throttled to at most one callback every 300 ms.
                    if (now - lastNotify > 300) {
                        listener.onProgress(done, length);
                        lastNotify = now;
                    }
                }
                out.flush();
                out.close();
                is.close();
                conn.disconnect();
                current = null;
                // This is the same 200 MiB threshold as LocalAsr.MODEL_BYTES_MIN.
                if (done < 200 * 1024 * 1024) throw new Exception("文件不完整（" + done + " 字节）");
                if (target.exists() && !target.delete()) throw new Exception("无法覆盖旧模型");
                if (!tmp.renameTo(target)) throw new Exception("保存模型失败");
                // running is cleared before the callbacks, so a listener can start another
                // download from onDone.
                running = false;
                LocalAsr.reset();
                // Reporting done/done shows completion even when the fallback total differed from
                // the real size.
                listener.onProgress(done, done);
                listener.onDone();
                Log.i(TAG, "[asr] model ready " + done);
                return;
            } catch (InterruptedException e) {
                cleanup(tmp);
                running = false;
                listener.onError("已取消");
                return;
            } catch (Exception e) {
                // The last failure is kept for the final message, and the loop moves on to the
                // next URL.
                lastErr = e.getMessage() == null ? e.toString() : e.getMessage();
                cleanup(tmp);
                Log.i(TAG, "[asr] download failed: " + lastErr);
                current = null;
            } finally {
                current = null;
            }
        }
        finishError(listener, "下载失败：" + lastErr);
    }

    private static void finishError(Listener listener, String message) {
        running = false;
        listener.onError(message);
    }

    private static void cleanup(File tmp) {
        try { if (tmp.exists()) tmp.delete(); } catch (Exception ignored) {}
    }
}
