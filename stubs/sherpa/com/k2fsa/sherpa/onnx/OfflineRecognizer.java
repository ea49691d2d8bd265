// Stand-in for sherpa-onnx's offline recogniser (no SenseVoice model runs here). Like the real one it
// refuses a missing model or tokens file; its text is computed from the samples it is given: empty for
// silence, otherwise their length in seconds.
package com.k2fsa.sherpa.onnx;

import java.io.File;
import java.util.Locale;

public class OfflineRecognizer {
    /** Peak below this is silence. */
    private static final float SILENCE = 0.01f;

    private final OfflineRecognizerConfig config;
    private boolean released;

    public OfflineRecognizer(OfflineRecognizerConfig config) {
        OfflineModelConfig m = config.modelConfig;
        if (m == null || m.senseVoice == null) throw new IllegalArgumentException("no model config");
        requireFile(m.senseVoice.model, "model");
        requireFile(m.tokens, "tokens");
        this.config = config;
    }

    private static void requireFile(String path, String what) {
        File f = new File(path == null ? "" : path);
        if (!f.isFile() || f.length() == 0) throw new IllegalArgumentException(what + " file not found: " + path);
    }

    public OfflineStream createStream() {
        if (released) throw new IllegalStateException("recognizer released");
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        if (released || stream.released) throw new IllegalStateException("released");
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        float peak = 0;
        for (float s : stream.samples) peak = Math.max(peak, Math.abs(s));
        if (peak < SILENCE) return new OfflineRecognizerResult("");
        int rate = stream.sampleRate > 0 ? stream.sampleRate : config.featureConfig.sampleRate;
        return new OfflineRecognizerResult(String.format(Locale.ROOT, "%.1f", stream.samples.length / (float) rate));
    }

    public void release() { released = true; }
}
