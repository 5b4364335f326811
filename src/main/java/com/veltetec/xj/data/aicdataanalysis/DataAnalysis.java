/*
 * Computes condition indicators of a sampled signal (peak, clearance, wave, pulse and kurtosis
 * factors, peak-to-peak, RMS, absolute maximum, raw third and fourth moments) and builds FFT
 * amplitude and frequency arrays. The methods keep no shared state and can be called in any order.
 * The FFT path wraps samples as complex values, runs Complex.fft and scales the magnitudes, while
 * getFFTDataArrayX gives the frequency of each of those bins. Methods taking a length read only
 * that many leading samples, so it must not exceed the array size.
 */
package com.veltetec.xj.data.aicdataanalysis;

import java.math.BigDecimal;

//数字信号分析指标
public class DataAnalysis {
    //峰值因子指标
    public double GetPeakFactor(float[] x, int length) {
        double rms, r, peak;
        if (length <= 0 || x.length == 0)
            return 0.0f;
        r = peak = 0.0f;
        for (int j = 0; j < length; j++) {
            r += x[j] * x[j];
            if (Math.abs(x[j]) > peak) {
                peak = Math.abs(x[j]);

            }
        }
        // Peak over RMS, e.g. {1, -3}: r = 10, rms = sqrt(5) ≈ 2.236, peak = 3, giving about
        // 1.342.
        rms = Math.sqrt(r / length);
        // r is zero only when every sample is zero, which would make rms zero and the division
        // undefined.
        if (r == 0)
            return 0.0f;
        return peak / rms;
    }

    //裕度因子指标
    public double GetClearanceFactor(float[] x, int length) {
        double r, peak;
        if (length <= 0 || x.length == 0)
            return 0.0f;
        r = peak = 0.0f;
        for (int j = 0; j < length; j++) {

            double x_tmp = Math.abs((double) x[j]);
            if (x_tmp > peak) {
                peak = x_tmp;
            }
            r += Math.sqrt(x_tmp);
        }
        // Mean of square roots, then squared, e.g. {1, 4}: sum of roots 3, mean 1.5, squared 2.25,
        // and peak 4 gives about 1.778.
        r = Math.pow(r / length, 2);
        if (r == 0)
            return 0.0f;
        return peak / r;
    }



    //波形因子指标
    public double GetWaveFactor(float[] x, int length) {
        double rms, r, xabsum;
        if (length <= 0 || x.length == 0)
            return 0.0f;
        xabsum = r = rms = 0.0f;
        for (int j = 0; j < length; j++) {
            xabsum += Math.abs(x[j]);
            r += x[j] * x[j];
        }
        xabsum = xabsum / length;
        rms = Math.sqrt(r / length);
        if (xabsum == 0)
            return 0.0f;
        // RMS over mean absolute value, e.g. {1, -3}: 2.236 / 2 ≈ 1.118.
        return rms / xabsum;
    }

    //脉冲因子指标
    public double GetPulseFactor(float[] x, int length) {
        double xabsum, peak;
        if (length <= 0 || x.length == 0)
            return 0.0;
        peak = xabsum = 0.0;
        for (int j = 0; j < length; j++) {
            xabsum += Math.abs(x[j]);
            if (Math.abs(x[j]) > peak) {
                peak = Math.abs(x[j]);
            }
        }
        xabsum = xabsum / length;
        if (xabsum == 0)
            return 0.0;
        // Peak over mean absolute value, e.g. {1, -3}: 3 / 2 = 1.5.
        return peak / xabsum;
    }

    //峭度指标
    public double GetKurtosis(float[] x, int length) {
        double r = 0.0f;
        if (length <= 0 || x.length == 0)
            return 0.0f;
        for (int j = 0; j < length; j++) {
            // Fourth powers are averaged without removing the mean or dividing by a variance, so
            // the result is in the signal's units to the fourth power.
            r += Math.pow(x[j], 4);
        }
        r = r / length;
        return r;
    }

    //频率幅值
    public FreDomainPara[] getMaxFD(float[] inputData, int nFrequency, int inputLength) {
        // inputData is treated as a spectrum, and nFrequency and inputLength set the bin spacing
        // findPeaks uses to turn bin indices into frequencies.
        return Complex.findPeaks(inputData, nFrequency, inputLength);
    }

    //峰峰指标
    public float getFengFengValue(float[] inputData) {
        // Both bounds are set from the first sample, so a signal of one sign is measured from its
        // own minimum, not from zero. An empty signal gives 0.
        float maxData = 0;
        float minData = 0;
        float ffData;
        for (int j = 0; j < inputData.length; j++) {
            if (j == 0 || maxData < inputData[j]) {
                maxData = inputData[j];
            }
            if (j == 0 || minData >= inputData[j]) {
                minData = inputData[j];
            }
        }
        ffData = maxData - minData;
        BigDecimal ffDecimal = new BigDecimal(ffData);
        // Rounds half up to two decimal places before narrowing back to float.
        ffData = ffDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        return ffData;
    }

    //有效值for Each
    public float getValidValue(float[] inputData) {
        double validValue = 0.0f;
        for (int i = 0; i < inputData.length; i++) {
            validValue += Math.pow(inputData[i], 2);
        }
        // Square root of the mean square, e.g. {3, 4}: 25 / 2 = 12.5, root ≈ 3.536, rounded to
        // 3.54.
        validValue = Math.sqrt(validValue / inputData.length);
        BigDecimal tempData = new BigDecimal(validValue);
        tempData = tempData.setScale(2, BigDecimal.ROUND_HALF_UP);
        return tempData.floatValue();
    }

    //绝对值最大值
    public float getFabsMaxValue(float[] inputData) {
        // Starting at zero makes an empty array return 0.
        float maxData = 0.0f;
        for (int i = 0; i < inputData.length; i++) {
            if (maxData < Math.abs(inputData[i])) {
                maxData = Math.abs(inputData[i]);
            }
        }
        BigDecimal tempData = new BigDecimal(maxData);
        tempData = tempData.setScale(2, BigDecimal.ROUND_HALF_UP);
        return tempData.floatValue();
    }

    //偏斜
    public double GetSlope(float[] x, int nDataLen) {
        double r = 0.0f;
        if (nDataLen <= 0 || x.length == 0)
            return 0.0f;
        for (int j = 0; j < nDataLen; j++) {
            // Raw third moment about zero, averaged over nDataLen samples.
            r += Math.pow(x[j], 3);
        }
        r = r / nDataLen;
        return r;
    }

    //峭度因子指标
    public double GetKurtosisFactor(float[] x, int nDataLen) {
        double rms, r, r_tmp;
        if (nDataLen <= 0 || x.length == 0)
            return 0.0f;
        r = r_tmp = 0.f;
        for (int j = 0; j < nDataLen; j++) {
            // Mean fourth power divided later by rms to the fourth, e.g. {1, -1}: r = 1, rms = 1,
            // result 1.
            r += Math.pow(x[j], 4) / nDataLen;
            r_tmp += x[j] * x[j];
        }
        rms = Math.sqrt(r_tmp / nDataLen);
        if (rms == 0)
            return 0.0f;//防止出现除数为0
        r /= Math.pow(rms, 4);
        return r;
    }

    //FFT，ximage为原始数据（作为实部，虚部取0），xreal与fs未使用，length应该是二的整数次幂
    public float[] getFFTDataArrayY(int length, int fs, float[] xreal, float[] ximage) {
        float[] fftDatay = new float[length];

        Complex[] complexInput = new Complex[length];
        for (int j = 0; j < length; j++) {
            // Samples come from ximage as real parts with zero imaginary parts; length must be a
            // power of two or fft throws.
            complexInput[j] = new Complex(ximage[j], 0.0);
        }
        Complex spectrum[] = null;
        spectrum = Complex.fft(complexInput);
        // frequency amplitude
        fftDatay[0] = 0;
        // Only bins below length / 2.56 are filled and the rest stay 0, e.g. length 1024 fills
        // bins 1 to 399; scaling by 2 / length turns a bin's magnitude into one-sided amplitude.
        for (int j = 1; j < (int) ((float) length / 2.56); j++) {
            fftDatay[j] = (float) (spectrum[j].magnitude() * 2 / (float) length);
        }

        return fftDatay;
    }

    //FFT X轴数据
    public float[] getFFTDataArrayX(int length, int fs, float fftcoef) { //获取FFT频率X轴数据
        // Holds length / fftcoef bins spaced fs / length apart, e.g. length 1024, fftcoef 2.56 and
        // fs 2560 give 400 bins at 2.5 Hz steps, matching the filled range of getFFTDataArrayY.
        float[] x = new float[(int) (length / fftcoef)];
        double f1 = (double) fs / length; //计算频率间隔
        for (int c = 0; c < x.length; c++)
            x[c] = (float) (c * f1);
        return x;
    }
}
