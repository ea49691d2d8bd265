// Stand-in for sherpa-onnx's OfflineRecognizerConfig: only the members LocalAsr calls.
package com.k2fsa.sherpa.onnx;

/**
 * Builds recogniser settings; the model config stays null unless set, and the recogniser here
 * rejects that.
 */
public class OfflineRecognizerConfig {
    final FeatureConfig featureConfig;
    final OfflineModelConfig modelConfig;
    final String decodingMethod;

    private OfflineRecognizerConfig(Builder b) {
        featureConfig = b.featureConfig; modelConfig = b.modelConfig; decodingMethod = b.decodingMethod;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private FeatureConfig featureConfig = FeatureConfig.builder().build();
        private OfflineModelConfig modelConfig;
        private String decodingMethod = "greedy_search";
        public Builder setFeatureConfig(FeatureConfig v) { featureConfig = v; return this; }
        public Builder setOfflineModelConfig(OfflineModelConfig v) { modelConfig = v; return this; }
        public Builder setDecodingMethod(String v) { decodingMethod = v; return this; }
        public OfflineRecognizerConfig build() { return new OfflineRecognizerConfig(this); }
    }
}
