package com.velrolia.yangnong.analysis;

/**
 * A temperature calibration curve: the probe voltage (V) of each point and its temperature.
 */
public class CurveValuePair {

    public final float[] voltages;
    public final float[] temperatures;

    public CurveValuePair(float[] voltages, float[] temperatures) {
        this.voltages = voltages;
        this.temperatures = temperatures;
    }
}
