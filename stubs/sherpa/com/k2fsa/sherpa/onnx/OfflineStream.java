// Stand-in for sherpa-onnx's OfflineStream: collects the waveform that the stand-in recogniser decodes.
package com.k2fsa.sherpa.onnx;

/**
 * Appends each waveform to one growing buffer and keeps the latest sample rate.
 */
public class OfflineStream {
    float[] samples = new float[0];
    int sampleRate;
    boolean released;

    public void acceptWaveform(float[] samples, int sampleRate) {
        if (released) throw new IllegalStateException("stream released");
        float[] all = java.util.Arrays.copyOf(this.samples, this.samples.length + samples.length);
        System.arraycopy(samples, 0, all, this.samples.length, samples.length);
        this.samples = all;
        this.sampleRate = sampleRate;
    }

    public void release() { released = true; }
}
