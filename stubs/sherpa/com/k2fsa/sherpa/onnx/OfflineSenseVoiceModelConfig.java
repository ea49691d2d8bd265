// Stand-in for sherpa-onnx's OfflineSenseVoiceModelConfig: only the members LocalAsr calls.
package com.k2fsa.sherpa.onnx;

/**
 * Builds SenseVoice settings; the recogniser here checks only that the model path names a
 * non-empty file.
 */
public class OfflineSenseVoiceModelConfig {
    final String model;
    final String language;
    final boolean inverseTextNormalization;

    private OfflineSenseVoiceModelConfig(Builder b) {
        model = b.model; language = b.language; inverseTextNormalization = b.itn;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String model = "", language = "";
        private boolean itn;
        public Builder setModel(String v) { model = v; return this; }
        public Builder setLanguage(String v) { language = v; return this; }
        public Builder setInverseTextNormalization(boolean v) { itn = v; return this; }
        public OfflineSenseVoiceModelConfig build() { return new OfflineSenseVoiceModelConfig(this); }
    }
}
