/*
 * Runs speech recognition entirely on the device through one shared offline recognizer. init
 * copies the tokens file and, if needed, the model from assets into filesDir, then builds the
 * recognizer once. reset releases it so the next init reloads the files, which is what
 * ModelDownloader relies on after saving a new model. recognizePcm16 and recognizeWav turn their
 * input into float samples in [-1, 1) and pass them to recognizeSamples, which decodes the whole
 * clip in one call.
 */
package com.renberix.mobile;

import android.content.Context;
import android.util.Log;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult;
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 基于 sherpa-onnx **离线**识别器（SenseVoice）的完全本地语音识别。
 * 模型文件（model.int8.onnx + tokens.txt）来自 APK assets/sensevoice/，
 * 或已下载到 filesDir/sensevoice/。
 */
public class LocalAsr {
    private static final String TAG = "RenbeRix";
    public static final String ASSET_DIR = "sensevoice";
    public static final String MODEL = "model.int8.onnx";
    public static final String TOKENS = "tokens.txt";
    // 低于该大小的主模型文件视为不完整
    public static final long MODEL_BYTES_MIN = 200L * 1024 * 1024;
    // 主模型完整大小（字节）
    public static final long MODEL_BYTES = 239233841L;

    /**
     * Null until init succeeds and null again after reset; it is written only inside the
     * synchronized init and reset.
     */
    private static OfflineRecognizer recognizer;
    /**
     * Set before loading starts; it is cleared on failure and by reset so that a later init can
     * try again.
     */
    private static volatile boolean initializing;

    public synchronized static void init(Context ctx) throws Exception {
        if (recognizer != null) return;
        if (initializing) throw new IllegalStateException("本地识别正在初始化");
        initializing = true;
        try {
            File dir = ensureFiles(ctx);
            // Inverse text normalization turns spoken forms into written ones, such as numbers
            // into digits.
            OfflineSenseVoiceModelConfig sv = OfflineSenseVoiceModelConfig.builder()
                    .setModel(new File(dir, MODEL).getAbsolutePath())
                    .setLanguage("zh")
                    .setInverseTextNormalization(true)
                    .build();
            OfflineModelConfig models = OfflineModelConfig.builder()
                    .setSenseVoice(sv)
                    .setTokens(new File(dir, TOKENS).getAbsolutePath())
                    .setNumThreads(2)
                    .setDebug(false)
                    .setProvider("cpu")
                    .build();
            // The features are fixed at 16 kHz and 80 dimensions, with greedy decoding.
            OfflineRecognizerConfig cfg = OfflineRecognizerConfig.builder()
                    .setFeatureConfig(FeatureConfig.builder().setSampleRate(16000).setFeatureDim(80).build())
                    .setOfflineModelConfig(models)
                    .setDecodingMethod("greedy_search")
                    .build();
            recognizer = new OfflineRecognizer(cfg);
            Log.i(TAG, "[asr] local SenseVoice ready: " + dir);
        } catch (Exception e) {
            // Clearing the flag before rethrowing lets a later call retry, for example after the
            // model has been downloaded.
            initializing = false;
            throw e;
        }
    }

    public static boolean isReady() {
        return recognizer != null;
    }

    /** 识别 int16 PCM 样本。 */
    public static String recognizePcm16(short[] pcm, int sampleRate) {
        if (recognizer == null) throw new IllegalStateException("本地识别未初始化");
        float[] samples = new float[pcm.length];
        // Scales signed 16-bit samples by 1/32768: -32768 gives -1.0, 16384 gives 0.5, and 32767
        // gives just under 1.0.
        for (int i = 0; i < pcm.length; i++) samples[i] = pcm[i] / 32768.0f;
        return recognizeSamples(samples, sampleRate);
    }

    public static String recognizeSamples(float[] samples, int sampleRate) {
        // Each call gets its own stream and frees it in finally, so native stream memory is
        // released even when decoding throws.
        OfflineStream stream = recognizer.createStream();
        try {
            stream.acceptWaveform(samples, sampleRate);
            // 整段一次性解码
            recognizer.decode(stream);
            OfflineRecognizerResult result = recognizer.getResult(stream);
            return result == null ? "" : result.getText();
        } finally {
            stream.release();
        }
    }

    /** 识别 16-bit PCM WAV：多声道取平均混为单声道，按 data 块取样本。 */
    public static String recognizeWav(byte[] wav) throws Exception {
        // 44 bytes is the smallest canonical header: a 12-byte RIFF header, a 24-byte fmt chunk
        // and an 8-byte data chunk header.
        if (wav == null || wav.length < 44) throw new Exception("WAV 数据为空");
        int channels = 1;
        int sampleRate = 16000;
        int bits = 16;
        int dataOffset = -1;
        int dataSize = 0;
        // 扫描 RIFF 子块，找 fmt 与 data
        int pos = 12;
        // Each chunk is a 4-byte id plus a 4-byte little-endian length; scanning stops once fewer
        // than 8 bytes remain.
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            // The length field is unsigned: 0x80000000 and up are large lengths, not negative ones.
            long size = le32(wav, pos + 4) & 0xFFFFFFFFL;
            int body = pos + 8;
            // Reads channels at +2, sample rate at +4 and bits per sample at +14. A truncated fmt
            // body is skipped, so the defaults stay. A channel count of 0 becomes 1, which keeps
            // the later divisions safe.
            if ("fmt ".equals(id) && body + 16 <= wav.length) {
                channels = Math.max(1, le16(wav, body + 2));
                sampleRate = le32(wav, body + 4);
                bits = le16(wav, body + 14);
            } else if ("data".equals(id)) {
                dataOffset = body;
                // The size is clipped to the bytes actually present, so a header that claims more
                // than the buffer holds reads only what is there.
                dataSize = (int) Math.min(size, wav.length - body);
                break;
            }
            // Odd-length chunks carry a pad byte: a 25-byte chunk at pos 12 moves pos to 12+8+25+1
            // = 46. The long arithmetic avoids int overflow on large lengths, and capping at
            // wav.length ends the scan.
            pos = (int) Math.min(body + size + (size & 1), wav.length);
        }
        if (dataOffset < 0 || dataSize <= 0) throw new Exception("WAV 缺少 data 块");
        if (bits != 16) throw new Exception("只支持 16-bit PCM WAV");
        // Example: 1001 data bytes in stereo give 500 samples and then 250 frames; the odd
        // trailing byte is ignored.
        int totalFrames = (dataSize / 2) / channels;
        float[] samples = new float[totalFrames];
        for (int f = 0; f < totalFrames; f++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                int p = dataOffset + (f * channels + c) * 2;
                // The low byte is masked while the high byte keeps its sign through the shift and
                // short cast: bytes 0x00, 0x80 give -32768.
                sum += (short) ((wav[p] & 0xff) | (wav[p + 1] << 8));
            }
            // Channels are averaged into mono: left 1000 and right 3000 give 2000, about 0.061
            // after scaling.
            samples[f] = (sum / (float) channels) / 32768.0f;
        }
        return recognizeSamples(samples, sampleRate);
    }

    /** 主模型落盘路径：filesDir/sensevoice/model.int8.onnx。 */
    public static File modelFile(Context ctx) {
        return new File(new File(ctx.getFilesDir(), ASSET_DIR), MODEL);
    }

    public static boolean hasExtractedModel(Context ctx) {
        File m = modelFile(ctx);
        // The size check rejects a model that was only partly written.
        return m.exists() && m.length() >= MODEL_BYTES_MIN;
    }

    /** 是否有可用模型（已落盘的完整模型或 assets 中的模型）。 */
    public static boolean hasModel(Context ctx) {
        if (hasExtractedModel(ctx)) return true;
        try {
            // Opening the asset succeeds only when it is packaged in the APK; the stream is closed
            // at once because only its existence matters.
            InputStream is = ctx.getAssets().open(ASSET_DIR + "/" + MODEL);
            if (is != null) is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized static void reset() {
        if (recognizer != null) {
            try {
                recognizer.release();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
        // Clearing the flag here as well lets init run again from a clean state.
        initializing = false;
    }

    // 把模型文件拷到 filesDir；已存在且足够大则跳过
    private static File ensureFiles(Context ctx) throws Exception {
        File dir = new File(ctx.getFilesDir(), ASSET_DIR);
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建模型目录");
        // tokens.txt is copied again unless it already exists and is larger than 1024 bytes.
        copyAsset(ctx, TOKENS, new File(dir, TOKENS), 1024);
        // 优先使用已存在的完整模型；否则从 assets 解压
        File mf = new File(dir, MODEL);
        // Any existing model that reaches the minimum size is used, whether it came from assets or
        // a download. Otherwise a missing asset turns into a message that points the user to the
        // download screen.
        if (!mf.exists() || mf.length() < MODEL_BYTES_MIN) {
            try {
                copyAsset(ctx, MODEL, mf, MODEL_BYTES_MIN);
            } catch (Exception e) {
                throw new Exception("语音模型未下载，请在 设置 → 语音设置 下载");
            }
        }
        return dir;
    }

    private static void copyAsset(Context ctx, String name, File target, long minAssetBytes) throws Exception {
        // Note the strict comparison: a target of exactly minAssetBytes is copied again.
        if (target.exists() && target.length() > minAssetBytes) return;
        Log.i(TAG, "[asr] extracting " + name);
        InputStream is = ctx.getAssets().open(ASSET_DIR + "/" + name);
        // Writing to a .tmp file and renaming it afterwards means an interrupted copy never leaves
        // a truncated file under the target name.
        File tmp = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            is.close();
        }
        // The old file is deleted first because File.renameTo can fail when the destination
        // exists.
        if (target.exists() && !target.delete()) throw new Exception("无法覆盖旧模型文件");
        if (!tmp.renameTo(target)) throw new Exception("模型文件写入失败");
    }

    private static int le16(byte[] b, int p) {
        // Both helpers read little-endian values, as RIFF stores them; le32 can come out negative
        // for values of 2^31 and above.
        return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8);
    }

    private static int le32(byte[] b, int p) {
        return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8) | ((b[p + 2] & 0xff) << 16) | ((b[p + 3] & 0xff) << 24);
    }
}
