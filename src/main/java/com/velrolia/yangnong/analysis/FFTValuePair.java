package com.velrolia.yangnong.analysis;

/**
 * The spectrum of one wave frame: frequencies (Hz) and their amplitudes.
 */
public class FFTValuePair {

    public final float[] x;
    public final float[] y;

    public FFTValuePair(float[] x, float[] y) {
        this.x = x;
        this.y = y;
    }
}
