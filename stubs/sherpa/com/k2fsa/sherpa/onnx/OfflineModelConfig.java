// Stand-in for sherpa-onnx's OfflineModelConfig: only the members LocalAsr calls.
package com.k2fsa.sherpa.onnx;

/**
 * Builds fixed model settings; the recogniser here reads only the SenseVoice config and the tokens
 * path.
 */
public class OfflineModelConfig {
    final OfflineSenseVoiceModelConfig senseVoice;
    final String tokens;
    final int numThreads;
    final boolean debug;
    final String provider;

    private OfflineModelConfig(Builder b) {
        senseVoice = b.senseVoice; tokens = b.tokens; numThreads = b.numThreads; debug = b.debug; provider = b.provider;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private OfflineSenseVoiceModelConfig senseVoice;
        private String tokens = "", provider = "cpu";
        private int numThreads = 1;
        private boolean debug;
        public Builder setSenseVoice(OfflineSenseVoiceModelConfig v) { senseVoice = v; return this; }
        public Builder setTokens(String v) { tokens = v; return this; }
        public Builder setNumThreads(int v) { numThreads = v; return this; }
        public Builder setDebug(boolean v) { debug = v; return this; }
        public Builder setProvider(String v) { provider = v; return this; }
        public OfflineModelConfig build() { return new OfflineModelConfig(this); }
    }
}
