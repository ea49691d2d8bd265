// Stand-in for sherpa-onnx's FeatureConfig (the real library is not served by Maven Central):
// only the members LocalAsr calls.
package com.k2fsa.sherpa.onnx;

public class FeatureConfig {
    final int sampleRate;
    final int featureDim;

    private FeatureConfig(Builder b) { sampleRate = b.sampleRate; featureDim = b.featureDim; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private int sampleRate = 16000, featureDim = 80;
        public Builder setSampleRate(int v) { sampleRate = v; return this; }
        public Builder setFeatureDim(int v) { featureDim = v; return this; }
        public FeatureConfig build() { return new FeatureConfig(this); }
    }
}
