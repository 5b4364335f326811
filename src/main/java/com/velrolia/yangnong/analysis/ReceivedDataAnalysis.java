package com.velrolia.yangnong.analysis;

import android.app.Activity;
import android.content.Context;

import com.veltetec.xj.app.util.StringUtil;
import com.veltetec.xj.data.aicdataanalysis.DataAnalysis;
import com.veltetec.xj.data.aicdataanalysis.FreDomainPara;
import com.velrolia.yangnong.common.Constants;
import com.velrolia.yangnong.common.Setting;
import com.velrolia.yangnong.utils.CacheControl;
import com.velrolia.yangnong.utils.HexUtil;
import com.velrolia.yangnong.utils.LogUtil;
import com.velrolia.yangnong.utils.SystemUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Checks the sensor's reply frames and turns them into values; the statistics come from
 * DataAnalysis. Also keeps the per-sensor files in Setting's BaseSetting directory: the analysis
 * parameters ("address-vibrate.txt") and the temperature calibration curve ("address-temp.txt",
 * the address without colons).
 * <p>
 * A reply frame starts with 0x7D, its length byte (0x14, one 20-byte packet) and the command byte,
 * and ends with the CRC: the low byte of the sum of all bytes before it.
 * <ul>
 * <li>0xD1 wave: a 20-byte head (5 the unit: 1 acceleration, 2 speed, 3 displacement; 8-9 the
 * point count, big-endian), two bytes per point (signed, big-endian), and a 20-byte tail beginning
 * with Constants.VibrationHead.</li>
 * <li>0xD3 speed (rpm * 10) and 0xD6 probe voltage (microvolts): 20 bytes beginning with
 * Constants.ShaftsHead or TemperHead, the value a four-byte integer at byte 3.</li>
 * </ul>
 */
public class ReceivedDataAnalysis {

    private static final byte HEAD = 0x7D;
    private static final int TAIL_LENGTH = Constants.EveryPackageLen;
    private static final int WAVE_POINTS_OFFSET = 8;
    private static final int VALUE_OFFSET = 3;
    /**
     * The spectrum keeps length / 2.56 lines.
     */
    private static final float FFT_COEFFICIENT = 2.56f;

    /**
     * Temperature calibration: the range and step of the points to calibrate. The curve holds one
     * more point than are calibrated: the start of the range, then one per step.
     */
    private static final String TEMP_CAL_RANGE = "0~250";
    private static final String TEMP_CAL_STEP = "50";
    /**
     * The curve used until a sensor has its own: 10 mV per degree.
     */
    private static final float DEGREES_PER_VOLT = 100f;

    private static final String CURVE_FILE_SUFFIX = "-temp.txt";
    private static final String PARAMS_FILE_SUFFIX = "-vibrate.txt";

    /**
     * A, V and D: acceleration, speed and displacement per 1000 counts of the wave; T: added to
     * the temperature.
     */
    private final float _a;
    private final float _v;
    private final float _d;
    private final float _t;

    private final DataAnalysis _dataAnalysis = new DataAnalysis();
    private float[] _wave = new float[0];
    private int _sampleRate = 0;
    private float _rpm = 0;
    private double _voltage = 0;
    private CurveValuePair _curve = null;

    public ReceivedDataAnalysis(float a, float v, float d, float t) {
        _a = a;
        _v = v;
        _d = d;
        _t = t;
    }

    /**
     * Loads the sensor's calibration curve, or the default curve when it has none or it does not
     * parse. The second argument is 0 at every call and is not used.
     */
    public void InputTempPrams(String address, int reserved) {
        CurveValuePair curve = parseCurve(getTemperatureCurve(address.replace(":", "") + CURVE_FILE_SUFFIX));
        _curve = curve != null ? curve : parseCurve(defaultCurve());
    }

    /**
     * 0 when the frame is accepted, otherwise the first Constants.Error_* code that applies: head,
     * length, CRC, command, other (an unknown head or tail, or a command not analysed here).
     */
    public int getDataFromBLE(byte[] data, byte command) {
        if (data.length == 0 || data[0] != HEAD) {
            return Constants.Error_HeaderUnmatch;
        }
        if (data.length < Constants.EveryPackageLen) {
            return Constants.Error_LengthUnmatch;
        }
        int expectedLength = command == Constants.CMD_Type_CaiJi
                ? u16(data, WAVE_POINTS_OFFSET) * 2 + Constants.EveryPackageLen + TAIL_LENGTH
                : data[1] & 0xFF;
        if (data.length != expectedLength) {
            return Constants.Error_LengthUnmatch;
        }
        if (data[data.length - 1] != crc(data, data.length - 1)) {
            return Constants.Error_CRCUnmatch;
        }
        if (data[2] != command) {
            return Constants.Error_CommandUnmatch;
        }
        String head = HexUtil.toHexString(Arrays.copyOf(data, 3));
        if (command == Constants.CMD_Type_CaiJi) {
            int tail = data.length - TAIL_LENGTH;
            if (!HexUtil.toHexString(Arrays.copyOfRange(data, tail, tail + 4)).equals(Constants.VibrationHead)) {
                return Constants.Error_OtherUnmatch;
            }
            float coefficient = coefficient(data[5]);
            float[] wave = new float[u16(data, WAVE_POINTS_OFFSET)];
            for (int i = 0; i < wave.length; i++) {
                short count = (short) u16(data, Constants.EveryPackageLen + 2 * i);
                wave[i] = count * coefficient / 1000f;
            }
            _wave = wave;
        } else if (command == Constants.CMD_Type_CaiJiZhuanSu && head.equals(Constants.ShaftsHead)) {
            _rpm = HexUtil.getInt(data, VALUE_OFFSET) / 10f;
        } else if (command == Constants.CMD_Type_GetTemper && head.equals(Constants.TemperHead)) {
            _voltage = HexUtil.getInt(data, VALUE_OFFSET) / 1000000.0;
        } else {
            return Constants.Error_OtherUnmatch;
        }
        return 0;
    }

    private float coefficient(byte unit) {
        switch (unit) {
            case Constants.CMD_Sensor_Type_JiaSuDu:
                return _a;
            case Constants.CMD_Sensor_Type_SuDu:
                return _v;
            case Constants.CMD_Sensor_Type_WeiYi:
                return _d;
            default:
                return 1f;
        }
    }

    /**
     * The wave of the last 0xD1 frame. sampleRate is kept for the spectrum.
     */
    public float[] getWaveFloatData(int sampleRate) {
        _sampleRate = sampleRate;
        return _wave;
    }

    public float getValidValue() {
        return _dataAnalysis.getValidValue(_wave);
    }

    public float getFabsMaxValue() {
        return _dataAnalysis.getFabsMaxValue(_wave);
    }

    public float getFengFengValue() {
        return _dataAnalysis.getFengFengValue(_wave);
    }

    public double GetSlope() {
        return _dataAnalysis.GetSlope(_wave, _wave.length);
    }

    public double GetKurtosis() {
        return _dataAnalysis.GetKurtosis(_wave, _wave.length);
    }

    public double GetWaveFactor() {
        return _dataAnalysis.GetWaveFactor(_wave, _wave.length);
    }

    public double GetPeakFactor() {
        return _dataAnalysis.GetPeakFactor(_wave, _wave.length);
    }

    public double GetPulseFactor() {
        return _dataAnalysis.GetPulseFactor(_wave, _wave.length);
    }

    public double GetClearanceFactor() {
        return _dataAnalysis.GetClearanceFactor(_wave, _wave.length);
    }

    public double GetKurtosisFactor() {
        return _dataAnalysis.GetKurtosisFactor(_wave, _wave.length);
    }

    public float[] getFFTDataArrayX() {
        return _dataAnalysis.getFFTDataArrayX(_wave.length, _sampleRate, FFT_COEFFICIENT);
    }

    /**
     * The point count must be a power of two (Complex.fft).
     */
    public float[] getFFTDataArrayY() {
        return _dataAnalysis.getFFTDataArrayY(_wave.length, _sampleRate, null, _wave);
    }

    /**
     * The four largest lines of the spectrum, largest first.
     */
    public FreDomainPara[] getMaxFD() {
        return _dataAnalysis.getMaxFD(getFFTDataArrayY(), _sampleRate, _wave.length);
    }

    public float getZhuanSu() {
        return _rpm;
    }

    /**
     * {probe voltage, temperature}. The voltage divided by the emissivity is the voltage a black
     * body would give; the curve turns it into a temperature (linear between its points, the end
     * segments extended), and T is added.
     */
    public double[] getTemperature(float emissivity) {
        double voltage = _voltage / emissivity;
        float[] x = _curve.voltages;
        float[] y = _curve.temperatures;
        int i = 1;
        while (i < x.length - 1 && voltage > x[i]) {
            i++;
        }
        double temperature = y[i - 1] + (y[i] - y[i - 1]) * (voltage - x[i - 1]) / (x[i] - x[i - 1]) + _t;
        return new double[]{_voltage, temperature};
    }

    /**
     * Writes "T:t*A:a*V:v*D:d", the layout SensorControlActivity reads back. False when the file
     * cannot be written.
     */
    public static boolean saveSensorPrams(Activity activity, String address, float a, float v, float d, float t) {
        String text = "T:" + t + "*A:" + a + "*V:" + v + "*D:" + d;
        try {
            writeFile(new Setting().getData_Media_Director(6) + address.replace(":", "") + PARAMS_FILE_SUFFIX, text);
            return true;
        } catch (IOException e) {
            LogUtil.GetInstance().append(e);
            return false;
        }
    }

    /**
     * The text of a curve file in the BaseSetting directory, "voltage:temperature" points
     * separated by "*"; the default curve when the file is missing or empty.
     */
    public static String getTemperatureCurve(String fileName) {
        String text = SystemUtil.openFile(new Setting().getData_Media_Director(6) + fileName);
        return StringUtil.isNullOrWhiteSpace(text) ? defaultCurve() : text;
    }

    /**
     * Caches the curve under CacheControl.Key_Calibration_Chart; false when the text does not
     * hold at least two points.
     */
    public static boolean getCalibrationCurvePiontsValue(Context context, String curveText) {
        CurveValuePair curve = parseCurve(curveText);
        if (curve == null) {
            return false;
        }
        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Calibration_Chart, curve);
        return true;
    }

    public static String getTempCalRange() {
        return TEMP_CAL_RANGE;
    }

    public static String getTempCalStep() {
        return TEMP_CAL_STEP;
    }

    /**
     * The number of points to calibrate: 5 for 0~250 in steps of 50.
     */
    public static int getCalibrationTotalPoints() {
        return (calHigh() - calLow()) / calStep();
    }

    /**
     * The temperature of calibration point index: 50 for index 0 with 0~250 in steps of 50.
     */
    public static int getShouldCalPointsValue(int index) {
        return calLow() + (index + 1) * calStep();
    }

    public static int getCurveTotalPoints(String curveText) {
        if (StringUtil.isNullOrWhiteSpace(curveText)) {
            return 0;
        }
        return curveText.trim().split("\\*").length;
    }

    /**
     * Calibration point index takes the measured voltage and temp as curve point index + 1. The
     * curve is written to "address-temp.txt", the sensor's record in the record file becomes
     * "[address,index + 1]", the next point to calibrate, and the cache follows.
     */
    public static void UpdateCurve(Context context, String curveText, double voltage, double temp, int index, String address) throws IOException {
        CurveValuePair curve = parseCurve(curveText);
        curve.voltages[index + 1] = (float) voltage;
        curve.temperatures[index + 1] = (float) temp;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < curve.voltages.length; i++) {
            text.append(i == 0 ? "" : "*").append(curve.voltages[i]).append(":").append(curve.temperatures[i]);
        }
        Setting setting = new Setting();
        writeFile(setting.getData_Media_Director(6) + address + CURVE_FILE_SUFFIX, text.toString());

        String records = SystemUtil.openFile(setting.get_CalibrationRecordFile());
        String record = "[" + address + "," + (index + 1) + "]";
        int start = records.indexOf("[" + address + ",");
        if (start < 0) {
            records = records + record;
        } else {
            records = records.substring(0, start) + record + records.substring(records.indexOf("]", start) + 1);
        }
        writeFile(setting.get_CalibrationRecordFile(), records);

        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Calibration_Point_Index, index + 1);
        getCalibrationCurvePiontsValue(context, text.toString());
    }

    /**
     * The range's start at 0 V, then one point per step at 10 mV per degree.
     */
    private static String defaultCurve() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= getCalibrationTotalPoints(); i++) {
            int temperature = calLow() + i * calStep();
            text.append(i == 0 ? "" : "*").append((temperature - calLow()) / DEGREES_PER_VOLT).append(":").append(temperature);
        }
        return text.toString();
    }

    private static CurveValuePair parseCurve(String text) {
        if (StringUtil.isNullOrWhiteSpace(text)) {
            return null;
        }
        String[] points = text.trim().split("\\*");
        if (points.length < 2) {
            return null;
        }
        float[] voltages = new float[points.length];
        float[] temperatures = new float[points.length];
        try {
            for (int i = 0; i < points.length; i++) {
                String[] pair = points[i].split(":");
                voltages[i] = Float.parseFloat(pair[0]);
                temperatures[i] = Float.parseFloat(pair[1]);
            }
        } catch (RuntimeException e) {
            LogUtil.GetInstance().append("校准曲线格式有误:" + e.getMessage());
            return null;
        }
        return new CurveValuePair(voltages, temperatures);
    }

    private static int calLow() {
        return Integer.parseInt(TEMP_CAL_RANGE.split("~")[0]);
    }

    private static int calHigh() {
        return Integer.parseInt(TEMP_CAL_RANGE.split("~")[1]);
    }

    private static int calStep() {
        return Integer.parseInt(TEMP_CAL_STEP);
    }

    private static void writeFile(String path, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static byte crc(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
