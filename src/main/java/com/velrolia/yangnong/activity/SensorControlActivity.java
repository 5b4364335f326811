/*
 * Runs a Bluetooth sensor screen. It discovers sensors into a shared list and loads per-sensor
 * parameters from files when one is picked. It then builds command frames in makeRequests and
 * hands them to a DataRequestThread that polls the device. Replies and status events reach
 * _handler on the UI thread, which decodes each reply with a ReceivedDataAnalysis, stores the
 * values in CacheControl under fixed keys and copies them into TextViews. Blocking work
 * (connecting, stopping, renaming, writing calibration files) runs on worker threads that only
 * post messages back. A non-null _requestor, guarded by _lock, marks a running measurement and
 * blocks searching, renaming and a second start.
 */
package com.velrolia.yangnong.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltetec.xj.app.ble.BluetoothRequest;
import com.veltetec.xj.app.resource.GBMap;
import com.veltetec.xj.app.sdk.Sensor;
import com.veltetec.xj.app.sdk.SensorOperator;
import com.veltetec.xj.app.util.StringUtil;
import com.veltetec.xj.data.aicdataanalysis.FreDomainPara;
import com.velrolia.yangnong.App;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.analysis.CurveValuePair;
import com.velrolia.yangnong.analysis.FFTValuePair;
import com.velrolia.yangnong.analysis.ReceivedDataAnalysis;
import com.velrolia.yangnong.common.Constants;
import com.velrolia.yangnong.common.Setting;
import com.velrolia.yangnong.utils.CacheControl;
import com.velrolia.yangnong.utils.DataRequestThread;
import com.velrolia.yangnong.utils.HexUtil;
import com.velrolia.yangnong.utils.LogUtil;
import com.velrolia.yangnong.utils.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The public btn_*_Event methods are the user actions, and each ignores its View argument. State
 * passes between them through the fields below and the CacheControl singleton. In that cache,
 * Key_Running_Status is set true when the controls are enabled and false once a measurement has
 * started.
 */
public class SensorControlActivity extends AppCompatActivity {


    /**
     * Monitor for _requestor: every read or change of that field, from the UI thread or a worker,
     * happens inside synchronized(_lock), so a start, a stop, a disconnect and a failed connect
     * cannot interleave on it.
     */
    private Object _lock = new Object();

    /**
     * Request code handed to requestPermissions in getPermission.
     */
    private static final int ACCESS_LOCATION = 1;

    /**
     * Text between the brackets of the chosen list item, set at each start and passed to
     * saveSensorPrams.
     */
    private String _bluetoothAddress;
    /**
     * Polling thread of the current measurement; null means idle. It is set in
     * btn_start_measurement_Event and cleared by stop, disconnect (what 3), failed connect or
     * exit, always under _lock.
     */
    private DataRequestThread _requestor = null;
    /**
     * Bluetooth access object built with _handler as its message target; it is also used directly
     * for discovery and for the rename connection.
     */
    private SensorOperator _operator = null;
    /**
     * Decoder for reply frames, recreated with the entered A, V, D, T values on each start. The
     * handler holds its monitor from the decode call to the last getter of a reply.
     */
    private ReceivedDataAnalysis _analysis = null;
    private ProgressDialog _waitingDialog = null;

    /**
     * Root of the control layout, kept static so the list click listener can refresh the
     * calibration TextViews inside it.
     */
    private static View layoutView;

    /**
     * Emissivity for temperature replies; overwritten from the cached Key_Value_Txt_Default_E
     * before each temperature decode.
     */
    private float mEmissivity = 0.98f;//发射率
    /**
     * Connect timings in ms passed to DataRequestThread.init; reset at each start to 15000 and
     * 8000, or to 6000 and 3000 when temperature calibration is enabled.
     */
    private int mTimeStartSum = 15000;//发出读采集命令后，总延时时间
    private int mTimeConnectOut = 8000;//连接时的延时时间
    /**
     * Highest rate written into the 0xD1 frame, kept as text and parsed on each makeRequests call;
     * it must parse as a short because the frame field is 16 bits.
     */
    private String mMaxSamplerate = "2560";//最大采样频率

    //记录用户选择的采样率和采样点
    private int mSamplerate = 0;
    /**
     * mSamplerate is the rate the user picked, which may exceed mMaxSamplerate, and is passed to
     * getWaveFloatData; mSamplepoint records the point count of the 0xD1 request.
     */
    private int mSamplepoint = 0;
    /**
     * Supplies the directory from getData_Media_Director(6) where per-sensor curve files are
     * looked up.
     */
    private Setting setting = null;

    private static String TAG = "SensorControlActivity";


    /**
     * Seeds the cache before building the page: an empty single-choice adapter that discovery
     * fills and the list shows, -1000 as the no-reading value for temperature and its voltage
     * (writeCalibrationFile rejects it), and an empty sensor name. Any failure is logged and ends
     * the process through btn_exit_Event.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_control);

        layoutView = this.findViewById(R.id.sensor_control_view);
        try {
            getPermission();
            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_AvailableSensor, new ArrayAdapter(this.getBaseContext(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>()));
            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Temperature, -1000);
            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Voltage, -1000);
            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Sensor_Name_Address, "");


            setting = new Setting();

            this._operator = new SensorOperator(this._handler, this.getApplicationContext());
            this.initControlPage(layoutView);
        } catch (Exception e) {
            LogUtil.GetInstance().append(e);
            this.btn_exit_Event(null);
        }
    }

    /**
     * Cancels and clears any running requestor under _lock, then kills the app's own process. It
     * is also the fallback for exceptions in onCreate and in the handler.
     */
    public void btn_exit_Event(View view) {
        synchronized (this._lock) {
            if (this._requestor != null) {
                this._requestor.cancel();
                this._requestor = null;
            }
        }
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }


    /**
     * Asks for location and storage access on API 23 and above.
     */
    private void getPermission() {
        /* 运行时申请定位和存储权限*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the
            // sum of the four results is 0 only when all four are granted; one missing permission
            // makes it negative and triggers a request for all four.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    + checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    + checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, ACCESS_LOCATION);
            }
        }
    }

    /**
     * Built on the activity's main thread, so the callback runs there and may touch views
     * directly. HANDLER_IOCONTROL carries device replies, 1 a found sensor, 2 the end of
     * discovery, 3 a disconnect and -10000 an error text. The other named codes drive the start,
     * rename, stop and calibration steps.
     */
    private final Handler _handler = new Handler(new Handler.Callback() {
        // Every path returns false; an exception from any branch is logged and exits the app.
        public boolean handleMessage(Message msg) {
            try {
                // Bluetooth data arrives as HANDLER_IOCONTROL with the command code in arg1. A null obj
                // means the request timed out, with the count of received packets in arg2.
                if (msg.what == Constants.HANDLER_IOCONTROL) {//收到蓝牙传回的数据
                    if (msg.obj != null) {
                        // 209 is 0xD1, the waveform request built first in makeRequests; every
                        // statistic and both charts below come from this one reply.
                        if (msg.arg1 == 209) { //读取采集数据
                            // Each statistic is formatted to four decimals and parsed back, which
                            // rounds it: 3.14159265 becomes "3.1416", then 3.1416. Locale.US keeps
                            // '.' as the separator, so parseDouble accepts the text on devices
                            // whose locale writes decimals with a comma.
                            DecimalFormat efloat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));//保留四位小数
                            float[] waveData = null;
                            float effvalue = 0, highvalue = 0, highhightvalue = 0;//有效值，中频峰值，高频峰值
                            double slope = 0, kurtosis = 0;//斜率， 峭度
                            double wavefactor = 0, peakfactor = 0, pulsefactor = 0, clearancefactor = 0, kurtosisfactor = 0;//波形因子 峰值因子 脉冲因子 裕度因子 峭度因子
                            float[] FFTDataX = null, FFTDataY = null;
                            FreDomainPara[] FD = null;
                            String unit = "";
                            // getDataFromBLE must succeed before any getter is read; holding the
                            // lock across decode and reads keeps a second decode on _analysis from
                            // slipping in between.
                            synchronized (_analysis) {
                                byte[] rawData = (byte[]) msg.obj;
                                // A nonzero result is one of the Constants.Error_* codes; the
                                // branch reports it and returns before the cache is touched, so
                                // the screen keeps the previous values.
                                int err = _analysis.getDataFromBLE(rawData, (byte) msg.arg1);
                                if (err != 0) {
                                    addReceiveErrorLog("0xD1", err);
                                    return false;
                                }
                                /*获取波形的数据点*/
                                waveData = _analysis.getWaveFloatData(mSamplerate);
                                /*获取有效值*/
                                effvalue = _analysis.getValidValue();
                                /*获取中频峰值*/
                                highvalue = _analysis.getFabsMaxValue();
                                /*获取高频峰值*/
                                highhightvalue = _analysis.getFengFengValue();
                                /*获取斜率*/
                                slope = Double.parseDouble(efloat.format(_analysis.GetSlope()));
                                /*获取峭度*/
                                kurtosis = Double.parseDouble(efloat.format(_analysis.GetKurtosis()));
                                /*获取波形因子*/
                                wavefactor = Double.parseDouble(efloat.format(_analysis.GetWaveFactor()));
                                /*峰值因子*/
                                peakfactor = Double.parseDouble(efloat.format(_analysis.GetPeakFactor()));
                                /*脉冲因子*/
                                pulsefactor = Double.parseDouble(efloat.format(_analysis.GetPulseFactor()));
                                /*裕度因子*/
                                clearancefactor = Double.parseDouble(efloat.format(_analysis.GetClearanceFactor()));
                                /*峭度因子*/
                                kurtosisfactor = Double.parseDouble(efloat.format(_analysis.GetKurtosisFactor()));
                                /*频谱图X的数据点*/
                                FFTDataX = _analysis.getFFTDataArrayX();
                                /*频谱图Y的数据点*/
                                FFTDataY = _analysis.getFFTDataArrayY();
                                /*频率*/
                                FD = _analysis.getMaxFD();
                                /*单位*/
                                if (rawData[5] == 0x01) {
                                    unit = "m/^s";
                                } else if (rawData[5] == 0x02) {
                                    unit = "mm/s";
                                } else if (rawData[5] == 0x03) {
                                    unit = "um";
                                } else {
                                    // Byte 5 of the reply selects the unit label; any value other
                                    // than 1, 2 or 3 shows "?".
                                    unit = "?";
                                }
                            }
                            /*缓存并显示结果*/
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Effective, effvalue);
                            // Values are written to the cache first and the TextViews are then
                            // filled from it by key, so the screen and the cache hold the same
                            // numbers.
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_High, highvalue);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_HighHigh, highhightvalue);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Unit, unit);
                            // The first three entries of getMaxFD become amplitude and frequency
                            // pairs 1 to 3; an array shorter than three throws, and the outer
                            // catch exits the app.
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Amplitude1, FD[0].M);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Amplitude2, FD[1].M);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Amplitude3, FD[2].M);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Rate1, FD[0].Fre);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Rate2, FD[1].Fre);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Rate3, FD[2].Fre);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Slope, slope);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Kurtosis, kurtosis);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_WaveFactor, wavefactor);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_PeakFactor, peakfactor);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_PulseFactor, pulsefactor);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_ClearanceFactor, clearancefactor);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_KurtosisFactor, kurtosisfactor);

                            restoreTextViewValue(R.id.txt_effective_value, CacheControl.Key_Value_Effective);
                            restoreTextViewValue(R.id.txt_high_value, CacheControl.Key_Value_High);
                            restoreTextViewValue(R.id.txt_highhigh_value, CacheControl.Key_Value_HighHigh);
                            restoreTextViewValue(R.id.txt_effective_value_unit, CacheControl.Key_Value_Unit);
                            restoreTextViewValue(R.id.txt_high_value_unit, CacheControl.Key_Value_Unit);
                            restoreTextViewValue(R.id.txt_highhigh_value_unit, CacheControl.Key_Value_Unit);

                            restoreTextViewValue(R.id.txt_slope, CacheControl.Key_Value_Slope);
                            restoreTextViewValue(R.id.txt_kurtosis, CacheControl.Key_Value_Kurtosis);
                            restoreTextViewValue(R.id.txt_wavefactor, CacheControl.Key_Value_WaveFactor);
                            restoreTextViewValue(R.id.txt_peakfactor, CacheControl.Key_Value_PeakFactor);
                            restoreTextViewValue(R.id.txt_pulsefactor, CacheControl.Key_Value_PulseFactor);
                            restoreTextViewValue(R.id.txt_clearancefactor, CacheControl.Key_Value_ClearanceFactor);
                            restoreTextViewValue(R.id.txt_kurtosisfactor, CacheControl.Key_Value_KurtosisFactor);
                            // Chart data is only cached here; nothing in this class draws it.
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Chart_Wave, waveData);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Chart_FFT, new FFTValuePair(FFTDataX, FFTDataY));
                        } else if (msg.arg1 == 211) {//读取转速
                            // 211 is 0xD3, the request added when Key_Enable_RPM is true; the
                            // result of getZhuanSu is stored under Key_Value_RPM.
                            byte[] rawData = (byte[]) msg.obj;
                            float rpm = 0;
                            synchronized (_analysis) {
                                int err = _analysis.getDataFromBLE(rawData, (byte) msg.arg1);
                                if (err != 0) {
                                    addReceiveErrorLog("0xD3", err);
                                    return false;
                                }
                                rpm = _analysis.getZhuanSu();
                            }

                            /*缓存并显示结果*/
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_RPM, rpm);
                            restoreTextViewValue(R.id.txt_rpm, CacheControl.Key_Value_RPM);
                        } else if (msg.arg1 == 214) {//读取温度
                            // 214 is 0xD6, the request sent in both normal and calibration mode;
                            // its results feed the calibration flow through Key_Value_Temperature
                            // and Key_Tempurature_Voltage.
                            byte[] rawData = (byte[]) msg.obj;
                            double tempurature_V = 0, Temperature = 0;
                            // Two-decimal rounding by format and parse, e.g. 25.678 becomes 25.68;
                            // Locale.US again keeps the text parseable.
                            DecimalFormat tempfloat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));//保留两位小数
                            synchronized (_analysis) {
                                // The cache holds this value as a float, stored by initControlPage
                                // and by each start, so the cast matches.
                                mEmissivity = (float) CacheControl.GetInstance().get(CacheControl.Key_Value_Txt_Default_E);
                                int err = _analysis.getDataFromBLE(rawData, (byte) msg.arg1);
                                if (err != 0) {
                                    addReceiveErrorLog("0xD6", err);
                                    return false;
                                }
                                // getTemperature returns a pair: index 0 is stored as the voltage
                                // and index 1 as the temperature; it is called twice with the same
                                // emissivity.
                                tempurature_V = _analysis.getTemperature(mEmissivity)[0];
                                Temperature = Double.parseDouble(tempfloat.format(_analysis.getTemperature(mEmissivity)[1]));
                                // Readings at or above 300 or at or below -20 only raise a toast;
                                // they are still cached and shown.
                                if (Temperature >= 300 || Temperature <= -20) {
                                    Toast.makeText(getBaseContext(), "超出传感器测量范围", Toast.LENGTH_SHORT).show();
                                }
                            }
                            /*缓存并显示结果*/
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Voltage, tempurature_V);
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Temperature, Temperature);
                            restoreTextViewValue(R.id.txt_temperature, CacheControl.Key_Value_Temperature);
                            restoreTextViewValue(R.id.txt_temperature_voltage, CacheControl.Key_Tempurature_Voltage);
                        } else if (msg.arg1 == 215) {//读取电池电压
                            // 215 is 0xD7; this reply is read directly, without _analysis and
                            // without the frame checks the other codes get.
                            byte[] rawData = (byte[]) msg.obj;
                            double voltageRaw = 0, voltage = 0;
                            // The value read at offset 3 is doubled and then divided by 1000: a
                            // raw 1850 gives 3700, then 3.7.
                            voltageRaw = Double.valueOf(HexUtil.getInt(rawData, 3)) * 2;
                            voltage = voltageRaw / 1000;
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Power, voltage);
                            restoreTextViewValue(R.id.txt_power, CacheControl.Key_Value_Power);
                        }
                    } else {
                        addLog("错误：请求数据超时(" + HexUtil.toHexString(new byte[]{(byte) msg.arg1}) + "),接收包数：" + String.valueOf(msg.arg2));
                    }
                } else if (msg.what == Constants.HANDLER_MEASUREMENT_STARTED) {
                    // Posted by the start worker, and the waiting dialog is closed in both
                    // outcomes. On success the running status becomes false and the settings
                    // controls are disabled, so parameters cannot change mid-measurement.
                    if (SensorControlActivity.this._waitingDialog != null) {
                        SensorControlActivity.this._waitingDialog.dismiss();
                    }
                    if (msg.arg1 == 1) {
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Running_Status, false);
                        setControlStatus(false);
                        Toast.makeText(SensorControlActivity.this.getBaseContext(), "开始成功，请滑动Tab页面查看数据", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SensorControlActivity.this.getBaseContext(), "开始失败，请选择正确的传感器设备", Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.what == Constants.HANDLER_IOCONTROL_SETNAME) {
                    // Rename outcome: the adapter is switched off, the dialog and toast are
                    // handled, then the adapter is switched back on. Both adapter calls are
                    // skipped when no BluetoothManager is returned. obj carries the plain new
                    // name, not the encoded one.
                    BluetoothManager bluetoothManager = (BluetoothManager) SensorControlActivity.this.getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager != null) {
                        bluetoothManager.getAdapter().disable();
                    }
                    if (SensorControlActivity.this._waitingDialog != null) {
                        SensorControlActivity.this._waitingDialog.dismiss();
                    }
                    if (msg.arg1 == 1) {
                        Toast.makeText(SensorControlActivity.this.getBaseContext(), "设置名称成功", Toast.LENGTH_SHORT).show();
                        addLog("信息：设置名称成功：" + (String) msg.obj);
                    } else {
                        Toast.makeText(SensorControlActivity.this.getBaseContext(), "设置名称失败", Toast.LENGTH_SHORT).show();
                        addLog("错误：设置名称失败：" + (String) msg.obj);
                    }
                    if (bluetoothManager != null) {
                        bluetoothManager.getAdapter().enable();
                    }
                } else if (msg.what == 1) {//搜索到传感器
                    // what 1 carries a found Sensor, which is listed as Name[MAC], the format
                    // every later bracket parse relies on. Nameless sensors are skipped, and
                    // getPosition prevents a duplicate line when the same device is reported
                    // again.
                    ArrayAdapter adapter = (ArrayAdapter) CacheControl.GetInstance().get(CacheControl.Key_AvailableSensor);
                    Sensor sensor = (Sensor) msg.obj;
                    if (sensor.Name != null) {
                        String item = StringUtil.concat(sensor.Name, "[", sensor.MAC, "]");
                        Log.d(TAG, "handleMessage: " + item);
                        if (adapter.getPosition(item) == -1) {
                            adapter.add(item);
                        }
                    }
                } else if (msg.what == -10000) {
                    addLog("错误：" + (String) msg.obj);
                } else if (msg.what == 2) {
                    // what 2 only reports that discovery ended; the list stays as filled.
                    Toast.makeText(SensorControlActivity.this.getBaseContext(), "传感器搜索结束", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 3) {
                    // what 3 is a lost connection: the requestor is cancelled and cleared under
                    // _lock and the controls are enabled again, so a new start or search is
                    // allowed.
                    synchronized (SensorControlActivity.this._lock) {
                        if (SensorControlActivity.this._requestor != null) {
                            SensorControlActivity.this._requestor.cancel();
                            SensorControlActivity.this._requestor = null;
                        }
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Running_Status, true);
                        setControlStatus(true);
                    }
                    Toast.makeText(SensorControlActivity.this.getBaseContext(), "与传感器断开了连接，测量停止，请重新开始测量", Toast.LENGTH_SHORT).show();
                    addLog("信息：与传感器断开了连接，测量停止，请重新开始测量");
                } else if (msg.what == Constants.HANDLER_REWRITE_CALIBRATION_CURVE) {
                    // Result of rewriteCurveCalibration, with arg1 1 for success. The calibration
                    // texts are refreshed first. On success the sensor's curve file is reloaded
                    // through getCalibrationCurvePiontsValue when it exists.
                    String resultStr = "";
                    try {
                        refreshCalibrationNotice();
                        if (msg.arg1 == 1) {
                            String strSensorNameAddress = String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Sensor_Name_Address));
                            // Takes the text between the first '[' and the first ']' and drops
                            // colons: "probe[11:22:33]" gives "112233", the prefix of the curve
                            // file name. A name without brackets makes substring throw, which the
                            // catch below turns into the result text.
                            strSensorNameAddress = strSensorNameAddress.substring(strSensorNameAddress.indexOf("[") + 1, strSensorNameAddress.indexOf("]"));
                            strSensorNameAddress = strSensorNameAddress.replace(":", "");
                            String strSDCardRoot = setting.getData_Media_Director(6);
                            String strSDCardTempFileName = strSensorNameAddress + "-temp.txt";
                            // The curve is reloaded only when the file exists in the directory
                            // from getData_Media_Director(6).
                            if (SystemUtil.isFileExist(strSDCardRoot, strSDCardTempFileName)) {
                                String strRead = ReceivedDataAnalysis.getTemperatureCurve(strSDCardTempFileName);
                                if (ReceivedDataAnalysis.getCalibrationCurvePiontsValue(SensorControlActivity.this, strRead)) {
                                    CurveValuePair pair = (CurveValuePair) CacheControl.GetInstance().get(CacheControl.Key_Calibration_Chart);
                                }
                            }
                            resultStr = (String) msg.obj + "。已停止测量，重新开始测量将加载新校准曲线";

                        } else {
                            resultStr = (String) msg.obj + "。已停止测量";
                        }
                    } catch (Exception e) {
                        // Any exception replaces the result text with its message; the finally
                        // block still closes the dialog and requests the stop.
                        resultStr = "写入过程出现异常:" + e.getMessage();
                    } finally {
                        if (SensorControlActivity.this._waitingDialog != null) {
                            SensorControlActivity.this._waitingDialog.dismiss();
                        }
                        // The measurement is always stopped after a calibration write attempt.
                        // isWrite 0 keeps the HANDLER_BLUETOOTH_MEASURE_STOP branch from writing a second time.
                        stopBluetoothMeasurment("停止", "校准完毕，正在停止测量，请稍后……", resultStr, 0);
                    }
                } else if (msg.what == Constants.HANDLER_BLUETOOTH_PAUSED) {
                    // Compares the last measured temperature with the target point value, and a
                    // gap above 10 degrees asks the user first. Example: 85.3 against 100 differs
                    // by 14.7 and opens the dialog, while 96 against 100 writes at once.
                    Log.e(TAG, "HANDLER_BLUETOOTH_PAUSED");
                    double tempurature = 0, targetTemp = 0;
                    // Both values are read as text and parsed because the cache holds mixed types.
                    // Key_Value_Temperature holds a Double, or the Integer -1000 from onCreate,
                    // and the point value holds an int or a String.
                    tempurature = Double.parseDouble(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Value_Temperature)));
                    targetTemp = Integer.parseInt(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Value)));
                    if (Math.abs(tempurature - targetTemp) > 10) {//温度偏差超过10度，提示检查
                        showForceCalibrationDialog();
                    } else {
                        rewriteCurveCalibration();
                    }
                } else if (msg.what == Constants.HANDLER_CALIBRATION_CURVE_ERROR) {
                    // Shows a calibration error text from writeCalibrationFile; only the dialog is
                    // closed and the measurement state is left as it is.
                    if (SensorControlActivity.this._waitingDialog != null) {
                        SensorControlActivity.this._waitingDialog.dismiss();
                    }
                    Toast.makeText(SensorControlActivity.this.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    addLog((String) msg.obj);
                } else if (msg.what == Constants.HANDLER_BLUETOOTH_MEASURE_STOP) {//测量已停止
                    // Posted by the stopBluetoothMeasurment worker or its catch. The controls are
                    // enabled and the running status set true. arg2 1 continues into
                    // writeCalibrationFile; otherwise the RPM display resets to 0 and obj is
                    // shown.
                    synchronized (_lock) {
                        if (_waitingDialog != null) {
                            _waitingDialog.dismiss();
                        }
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Running_Status, true);
                        setControlStatus(true);
                        if (msg.arg2 == 1) {
                            writeCalibrationFile();
                        } else {
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_RPM, 0);
                            restoreTextViewValue(R.id.txt_rpm, CacheControl.Key_Value_RPM);
                            Toast.makeText(SensorControlActivity.this.getBaseContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (msg.what == Constants.HANDLER_READY_TO_REWRITE_CALIBRATION) {//强制写入校准值
                    // Sent by the "yes" button of the force dialog, so the write starts from the
                    // message loop after the click returns.
                    rewriteCurveCalibration();
                } else if (msg.what == Constants.HANDLER_CHECK_CALIBRATION_CURVE) {
                    // The curve check result arrives as text in obj and is passed to addLog.
                    addLog((String) msg.obj);
                    Toast.makeText(SensorControlActivity.this.getBaseContext(), "曲线检测完毕，请查看日志", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                LogUtil.GetInstance().append(e);
                btn_exit_Event(null);
            }
            return false;
        }
    });


    /**
     * Checks before a calibration write: a sensor must be selected and a temperature must have
     * been measured. Failures come back as HANDLER_CALIBRATION_CURVE_ERROR messages rather than as
     * direct UI calls.
     */
    private void writeCalibrationFile() {
        if (StringUtil.isNullOrWhiteSpace(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Sensor_Name_Address)))) {
            _handler.obtainMessage(Constants.HANDLER_CALIBRATION_CURVE_ERROR, 0, 0, "请选中传感器，再校准温度曲线").sendToTarget();
            return;
        }
        double tempurature = 0, targetTemp = 0;
        tempurature = Double.parseDouble(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Value_Temperature)));
        // -1000 is the value onCreate stores before any reading. The int cast truncates, so
        // -1000.4 also counts as no reading while -999.6 does not.
        if ((int) tempurature == -1000) {
            _handler.obtainMessage(Constants.HANDLER_CALIBRATION_CURVE_ERROR, 0, 0, "测量温度不准确，请确认是否已经开始测量").sendToTarget();
            return;
        }
        targetTemp = Integer.parseInt(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Value)));
        // Same 10-degree rule as the HANDLER_BLUETOOTH_PAUSED branch.
        if (Math.abs(tempurature - targetTemp) > 10) {
            showForceCalibrationDialog();
        } else {
            rewriteCurveCalibration();
        }
    }


    /**
     * "Yes" posts HANDLER_READY_TO_REWRITE_CALIBRATION so the write starts from the handler. "No"
     * only closes the dialog.
     */
    private void showForceCalibrationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(true) lets the back key close the dialog like "No", and then nothing is
        // written.
        builder.setMessage("校准值与实测值相差较大，请检查黑体箱温度是否与校准值一致。是否仍要写入校准值？").setCancelable(true).setTitle("警告").setPositiveButton("是",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        _handler.obtainMessage(Constants.HANDLER_READY_TO_REWRITE_CALIBRATION, 0, 0, null).sendToTarget();
                    }
                });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Cancelling the requestor runs on a worker thread so the UI thread is not held. The result
     * returns as HANDLER_BLUETOOTH_MEASURE_STOP with arg1 1 and isWrite in arg2. The waiting dialog
     * is dismissed by that message.
     */
    public void stopBluetoothMeasurment(final String title, final String waitingdialogTxt, final String notice, final int isWrite) {
        // The dialog is created under _lock on the caller's thread, which is the UI thread in both
        // shown callers. The worker then waits for _lock, so it cannot cancel the requestor before
        // this method returns.
        synchronized (_lock) {
            _waitingDialog = ProgressDialog.show(this, title, waitingdialogTxt);
            _waitingDialog.setCancelable(false);
            try {
                Thread thread = new Thread() {
                    public void run() {
                        synchronized (_lock) {
                            if (_requestor != null) {
                                _requestor.cancel();
                                _requestor = null;
                            }
                        }
                        // arg1 1 marks a normal stop; isWrite rides in arg2 and decides whether
                        // the handler goes on to writeCalibrationFile.
                        _handler.obtainMessage(Constants.HANDLER_BLUETOOTH_MEASURE_STOP, 1, isWrite, notice).sendToTarget();
                    }
                };
                thread.start();
            } catch (Exception e) {
                // Reached only if creating or starting the thread throws; it still posts
                // MEASURE_STOP, with arg1 0, so the dialog gets closed.
                _handler.obtainMessage(Constants.HANDLER_BLUETOOTH_MEASURE_STOP, 0, isWrite, "stopBluetoothMeasurment出现异常:" + e.getMessage()).sendToTarget();
            }
        }
    }


    /**
     * Rebuilds the calibration texts from the cached point index as "index/total", appending
     * "(已校完)" when the index equals the total. Example with 5 points: index 2 shows "2/5" and
     * target point 2, while index 5 shows "5/5(已校完)" and reads point 4 so the last point's value
     * is shown.
     */
    private void refreshCalibrationNotice() {
        String strRange = ReceivedDataAnalysis.getTempCalRange();
        String strStep = ReceivedDataAnalysis.getTempCalStep();
        String strIndex = String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Index));
        String strSchedule = "";
        String strPtTempValue = "";
        // With no sensor selected the index is forced to 0, whatever the cache holds.
        String strBluetoothNameAddress = (String) CacheControl.GetInstance().get(CacheControl.Key_Sensor_Name_Address);
        if (StringUtil.isNullOrWhiteSpace(strBluetoothNameAddress)) {
            strIndex = "0";
        }
        if ((Integer.parseInt(strIndex) == ReceivedDataAnalysis.getCalibrationTotalPoints())) {
            strSchedule = strIndex + "/" + String.valueOf(ReceivedDataAnalysis.getCalibrationTotalPoints()) + "(已校完)";
            strPtTempValue = String.valueOf(ReceivedDataAnalysis.getShouldCalPointsValue(Integer.parseInt(strIndex) - 1));//处于最后一点的index，应读取对应的温度给用户
        } else {
            strSchedule = strIndex + "/" + String.valueOf(ReceivedDataAnalysis.getCalibrationTotalPoints());
            strPtTempValue = String.valueOf(ReceivedDataAnalysis.getShouldCalPointsValue(Integer.parseInt(strIndex)));
        }
        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Calibration_Schedule, strSchedule);
        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Calibration_Range, strRange);
        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Calibration_Step, strStep);
        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Calibration_Point_Value, strPtTempValue);
        restoreTextViewValue(R.id.txt_calibration_bluetooth_info, CacheControl.Key_Sensor_Name_Address);
        restoreTextViewValue(R.id.txt_calibration_ranage, CacheControl.Key_Tempurature_Calibration_Range);
        restoreTextViewValue(R.id.txt_calibration_step, CacheControl.Key_Tempurature_Calibration_Step);
        restoreTextViewValue(R.id.txt_calibration_schedule, CacheControl.Key_Tempurature_Calibration_Schedule);
        restoreTextViewValue(R.id.txt_calibration, CacheControl.Key_Tempurature_Calibration_Point_Value);
    }

    /**
     * Enables or disables the sensor list, the four spinners and the A, D, T, V fields. The
     * emissivity field is not in the set and stays editable. Each view is looked up in the
     * activity and skipped if absent.
     */
    private void setControlStatus(boolean status) {

        ListView lv = findViewById(R.id.lv_sensor);
        if (lv != null) {
            lv.setEnabled(status);
        }
        Spinner sp1 = findViewById(R.id.spn_axistype);
        if (sp1 != null) {
            sp1.setEnabled(status);
        }

        Spinner sp2 = findViewById(R.id.spn_datatype);
        if (sp2 != null) {
            sp2.setEnabled(status);
        }

        Spinner sp3 = findViewById(R.id.spn_samplepoint);
        if (sp3 != null) {
            sp3.setEnabled(status);
        }

        Spinner sp4 = findViewById(R.id.spn_samplerate);
        if (sp4 != null) {
            sp4.setEnabled(status);
        }

        EditText txt1 = findViewById(R.id.txt_default_A);
        if (txt1 != null) {
            txt1.setEnabled(status);
        }

        EditText txt2 = findViewById(R.id.txt_default_D);
        if (txt2 != null) {
            txt2.setEnabled(status);
        }

        EditText txt3 = findViewById(R.id.txt_default_T);
        if (txt3 != null) {
            txt3.setEnabled(status);
        }

        EditText txt4 = findViewById(R.id.txt_default_V);
        if (txt4 != null) {
            txt4.setEnabled(status);
        }
    }

    /**
     * Runs on the UI thread in every shown caller, since it shows a dialog before starting the
     * worker.
     */
    private void rewriteCurveCalibration() {
        // The dialog is dismissed by the HANDLER_REWRITE_CALIBRATION_CURVE branch, in its finally block.
        _waitingDialog = ProgressDialog.show(SensorControlActivity.this, "写入校准值", "请勿挪动传感器及更改黑体箱温度！更新校准值，请稍后…");
        _waitingDialog.setCancelable(false);
        // The file I/O runs off the UI thread. Results return as HANDLER_REWRITE_CALIBRATION_CURVE, with arg1 1 for success
        // and 0 otherwise.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "rewriteCurveCalibration");
                    String BluetoothNameAddress = String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Sensor_Name_Address));
                    // A selected name without brackets makes substring throw; the catch turns that
                    // into a failure message.
                    String strSensorAddress = BluetoothNameAddress.substring(BluetoothNameAddress.indexOf("[") + 1, BluetoothNameAddress.indexOf("]"));
                    strSensorAddress = strSensorAddress.replace(":", "");

                    String strTempCurveFileName = strSensorAddress + "-temp.txt";
                    // Inputs are the sensor's current point index, the last measured voltage and
                    // the target temperature of that point; each is parsed from text because the
                    // cache stores mixed types.
                    int index = Integer.parseInt(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Index)));
                    double voltage = Double.parseDouble(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Voltage)));
                    double temp = Double.parseDouble(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Value)));
                    String strRead = "";
                    strRead = ReceivedDataAnalysis.getTemperatureCurve(strTempCurveFileName);
                    // Writes only when the curve file holds one more point than the configured
                    // calibration count: 5 configured points need a curve of 6 points. Any other
                    // count is refused with a message and the file is left alone.
                    if(ReceivedDataAnalysis.getCalibrationTotalPoints()==ReceivedDataAnalysis.getCurveTotalPoints(strRead)-1) {
                        // UpdateCurve receives the address without colons, matching the file
                        // naming used above.
                        ReceivedDataAnalysis.UpdateCurve(SensorControlActivity.this.getApplicationContext(), strRead, voltage, temp, index, strSensorAddress);
                        _handler.obtainMessage(Constants.HANDLER_REWRITE_CALIBRATION_CURVE, 1, 0, "写入校准数据成功").sendToTarget();
                    }else {
                        _handler.obtainMessage(Constants.HANDLER_REWRITE_CALIBRATION_CURVE, 0, 0, "禁止写入校准数据:应校准点数与当前设备已有校准曲线文件包含的点数不一致，请删除当前设备校准曲线文件或重设温度校准范围及步进值").sendToTarget();
                    }
                } catch (Exception e) {
                    _handler.obtainMessage(Constants.HANDLER_REWRITE_CALIBRATION_CURVE, 0, 0, "写入校准数据失败:" + e.getMessage()).sendToTarget();
                }
            }
        };
        thread.start();
    }

    /**
     * Shows a cached value as text; a missing view or a null value leaves the current text
     * unchanged.
     */
    private void restoreTextViewValue(int id, String key) {
        TextView textView = findViewById(id);
        if (textView != null) {
            Object value = CacheControl.GetInstance().get(key);
            if (value != null) {
                textView.setText(String.valueOf(value));
            }
        }
    }

    /**
     * Maps a getDataFromBLE error code to a message naming the command, such as "0xD1"; an unknown
     * code keeps the bare prefix.
     */
    private void addReceiveErrorLog(String action, int err) {
        String txt = "错误：";
        if (err == Constants.Error_CommandUnmatch) {
            txt = "错误：发送接收类型不匹配(" + action + ")";
        } else if (err == Constants.Error_HeaderUnmatch) {
            txt = "错误：接收数据头不是0x7D(" + action + ")";
        } else if (err == Constants.Error_CRCUnmatch) {
            txt = "错误：CRC校验不正确(" + action + ")";
        } else if (err == Constants.Error_LengthUnmatch) {
            txt = "错误：接收长度不匹配(" + action + ")";
        } else if (err == Constants.Error_OtherUnmatch) {
            txt = "错误：其他校验错误(" + action + ")";
        }
        addLog(txt);
    }


    private void addLog(String txt) {
    }

    /**
     * Gives the anonymous listeners a short way to use the activity as the Context for toasts.
     */
    private SensorControlActivity getContext() {
        return this;
    }

    /**
     * Builds the control page: restores the saved emissivity and wires the filter button. When the
     * list has no adapter yet, it attaches the shared sensor adapter and the item click that loads
     * calibration state and parameters for the picked sensor. Last, the controls are disabled if
     * the cached running status is false. Exceptions are only logged.
     */
    private void initControlPage(final View layout) {
        try {
            final ListView lv = layout.findViewById(R.id.lv_sensor);

            final EditText et = layout.
                    findViewById(R.id.et_search_text);

            Button btn = layout.findViewById(R.id.
                    btn_search_condition);

            final EditText txtA = layout.
                    findViewById(R.id.txt_default_A);

            final EditText txtV = layout.
                    findViewById(R.id.txt_default_V);

            final EditText txtD = layout.
                    findViewById(R.id.txt_default_D);

            final EditText txtT = layout.
                    findViewById(R.id.txt_default_T);

            final EditText txtE = layout.
                    findViewById(R.id.txt_default_E);
            // 取出保存到SharedPreferences中的发射率
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(layout.getContext());
            // 0.98 is used when no emissivity was saved; the value is both shown and cached as a
            // float for later temperature decodes.
            float lastEmissivity = preferences.getFloat(CacheControl.Key_Value_Txt_Default_E, (float) 0.98);//读取
            setEditTextValue(layout, R.id.txt_default_E, lastEmissivity);
            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Txt_Default_E, lastEmissivity);//加入到缓存中

            // Filters the list by substring. The adapter is the shared one from the cache, so
            // matching items replace its contents until the next search clears and refills it.
            // Example: with "A[11]" and "B[22]" and the query "2", only "B[22]" remains.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editable searchText = et.getText();
                    if (TextUtils.isEmpty(searchText)) {
                        Toast.makeText(SensorControlActivity.this.getContext(), "请输入具体的查询条件", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (lv != null) {
                        ArrayAdapter adapter = (ArrayAdapter) lv.getAdapter();
                        // An empty list only raises a hint; the loop then finds nothing and the
                        // no-device toast follows.
                        if (adapter.getCount() == 0) {
                            Toast.makeText(SensorControlActivity.this, "请先搜索所有设备", Toast.LENGTH_SHORT).show();
                        }
                        String query = searchText.toString();
                        boolean found = false;
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            String item = (String) adapter.getItem(i);
                            if (item != null && item.contains(query)) {
                                list.add(item);
                                found = true;
                            }
                        }
                        // A query that matches nothing leaves the list unchanged.
                        if (!found) {
                            Toast.makeText(SensorControlActivity.this.getContext(), "没有相关设备", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SensorControlActivity.this.getContext(), "搜索成功", Toast.LENGTH_SHORT).show();
                            adapter.clear();
                            adapter.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            // The adapter and the item click are attached only while the list has no adapter, so
            // neither is installed twice on the same list.
            if (lv.getAdapter() == null) {
                lv.setAdapter((ArrayAdapter) (CacheControl.GetInstance().get(CacheControl.Key_AvailableSensor)));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The clicked position is cached, and it is checked again when the adapter
                        // is attached with a cached selection.
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_SelectedSensor, position);//选中项
                        String name = (String) lv.getAdapter().getItem(position);
                        if (name != null) {
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Sensor_Name_Address, name);
                            String strSensorAddress = name.substring(name.indexOf("[") + 1, name.indexOf("]"));
                            strSensorAddress = strSensorAddress.replace(":", "");
                            Setting setting = new Setting();
                            String strAllRecord = SystemUtil.openFile(setting.get_CalibrationRecordFile());
                            int index = -1;
                            if (!StringUtil.isNullOrWhiteSpace(strAllRecord)) {
                                // Record format as parsed here: entries "[address,index]" back to
                                // back. Example: "[1122,3][3344,1]" splits on ']' into "[1122,3"
                                // and "[3344,1", and the text after '[' is split on ','. Address
                                // 3344 then yields index 1.
                                String[] strArrAllRecord = strAllRecord.split("]");
                                String[] strArrEachRecord = new String[strArrAllRecord.length];
                                for (int i = 0; i < strArrAllRecord.length; i++) {
                                    strArrEachRecord[i] = strArrAllRecord[i].substring(strArrAllRecord[i].indexOf("[") + 1);//去掉左边括号
                                    if (strSensorAddress.equals(strArrEachRecord[i].split(",")[0])) {
                                        index = Integer.parseInt(strArrEachRecord[i].split(",")[1]);
                                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Calibration_Point_Index, index);
                                        break;
                                    }
                                }
                            }
                            // A sensor with no matching record starts at point 0.
                            if (index == -1) {//记录中没有该设备时index为-1
                                CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Calibration_Point_Index, 0);//初始化为0
                            }

                            restoreTextViewValue(layoutView, R.id.txt_calibration_bluetooth_info, CacheControl.Key_Sensor_Name_Address);
                            // Same schedule text as refreshCalibrationNotice: index/total, plus
                            // the finished mark when the two are equal.
                            String strSchedule = String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Index)) + "/" + String.valueOf(ReceivedDataAnalysis.getCalibrationTotalPoints());
                            if (Integer.parseInt(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Index))) == ReceivedDataAnalysis.getCalibrationTotalPoints()) {
                                strSchedule += "(已校完)";
                            }
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Calibration_Schedule, strSchedule);
                            restoreTextViewValue(layoutView, R.id.txt_calibration_schedule, CacheControl.Key_Tempurature_Calibration_Schedule);
                            int targetTemp = 0;
                            // At the final index the value of point index − 1 is the target, as in
                            // refreshCalibrationNotice.
                            if (Integer.parseInt(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Index))) == ReceivedDataAnalysis.getCalibrationTotalPoints()) {//校准完毕
                                targetTemp = ReceivedDataAnalysis.getShouldCalPointsValue(Integer.parseInt(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Index))) - 1);
                            } else {
                                targetTemp = ReceivedDataAnalysis.getShouldCalPointsValue(Integer.parseInt(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Index))));
                            }
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Calibration_Point_Value, targetTemp);
                            restoreTextViewValue(layoutView, R.id.txt_calibration, CacheControl.Key_Tempurature_Calibration_Point_Value);
                            String strSDCardRoot = setting.getData_Media_Director(6);
                            String temp_file = strSensorAddress + "-temp.txt";
                            String strRead = "";
                            if (SystemUtil.isFileExist(strSDCardRoot, temp_file)) {
                                strRead = ReceivedDataAnalysis.getTemperatureCurve(temp_file);//读取校准文件
                            }
                            // Fills A, V, D and T from the sensor's vibration file, or from the
                            // built-in defaults.
                            initSensorPrams(txtA, txtV, txtD, txtT, name);
                        }
                    }
                });
                // Single choice lets getCheckedItemPosition in start and rename find the picked
                // sensor.
                lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                Object selectedPosition = CacheControl.GetInstance().get(CacheControl.Key_SelectedSensor);
                if (selectedPosition != null) {
                    lv.setItemChecked(
                            (int) selectedPosition, true);
                }
            }
            // Controls are disabled only when a cached running status exists and is false; with no
            // cached status they keep their current state.
            Object runningStatus = CacheControl.GetInstance().get(CacheControl.Key_Running_Status);
            if (runningStatus == null)
                return;
            if ((boolean) runningStatus != true) {
                setControlStatus(layout, false);
            }
        } catch (Exception e) {
            LogUtil.GetInstance().append(e);
        }
    }

    /**
     * Same as setControlStatus(boolean), but it looks the views up under the given layout while
     * the page is being built.
     */
    private void setControlStatus(final View layout, boolean status) {

        ListView lv = layout.findViewById(R.id.lv_sensor);
        if (lv != null) {
            lv.setEnabled(status);
        }
        Spinner sp1 = layout.findViewById(R.id.spn_axistype);
        if (sp1 != null) {
            sp1.setEnabled(status);
        }

        Spinner sp2 = layout.findViewById(R.id.spn_datatype);
        if (sp2 != null) {
            sp2.setEnabled(status);
        }

        Spinner sp3 = layout.findViewById(R.id.spn_samplepoint);
        if (sp3 != null) {
            sp3.setEnabled(status);
        }

        Spinner sp4 = layout.findViewById(R.id.spn_samplerate);
        if (sp4 != null) {
            sp4.setEnabled(status);
        }

        EditText txt1 = layout.findViewById(R.id.txt_default_A);
        if (txt1 != null) {
            txt1.setEnabled(status);
        }

        EditText txt2 = layout.findViewById(R.id.txt_default_D);
        if (txt2 != null) {
            txt2.setEnabled(status);
        }

        EditText txt3 = layout.findViewById(R.id.txt_default_T);
        if (txt3 != null) {
            txt3.setEnabled(status);
        }

        EditText txt4 = layout.findViewById(R.id.txt_default_V);
        if (txt4 != null) {
            txt4.setEnabled(status);
        }
    }

    /**
     * Takes the text between the first brackets of a "Name[MAC]" item. A blank address loads the
     * defaults; otherwise the colons are dropped to form the file names, e.g. "11:22" gives
     * "1122-vibrate.txt" and "1122-temp.txt".
     */
    private void initSensorPrams(EditText txtA, EditText txtV, EditText txtD, EditText txtT, String name) {
        //提取mac地址
        String address = name.substring(name.indexOf("[") + 1, name.indexOf("]"));
        //地址为空则调用默认文件
        if (StringUtil.isNullOrWhiteSpace(address)) {
            getDefaultPramsFromRaw(txtA, txtV, txtD, txtT, "(默认参数校正文件)");
        } else {
            String tip = "当前设备:" + name;
            //文件名为不带冒号的mac地址
            address = address.replace(":", "");
            String vibrateFileName = address + "-vibrate.txt";
            String tempFileName = address + "-temp.txt";
            //读取本地校准文件，无文件则调用默认参数
            getSelectedSensorPrams(txtA, txtV, txtD, txtT, tempFileName, vibrateFileName, tip);

        }
    }


    /**
     * Reads the vibration file from the directory from getData_Media_Director(6). Values from the
     * file are shown in black and defaults from the raw resource in red, so the colour tells which
     * source is on screen.
     */
    private void getSelectedSensorPrams(EditText txtA, EditText txtV, EditText txtD, EditText txtT, String tempFileName, String vibrateFileName, String tip) {
        FileInputStream inputStream = null;
        String realFilePath;
        realFilePath = new Setting().getData_Media_Director(6);
        File file = new File(realFilePath + vibrateFileName);
        if (file.exists()) {
            int size = 0;
            byte[] buffer = null;

            try {
                inputStream = new FileInputStream(realFilePath + vibrateFileName);
                // The whole file is read in one call, with available() as the buffer size.
                size = inputStream.available();
                buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "读取本地校准文件出现异常:" + e.getMessage());
                LogUtil.GetInstance().append("读取本地校准文件出现异常:" + e.getMessage());
            }
            // A file that exists but is empty falls through every branch, leaving the fields as
            // they were.
            if (buffer != null && 0 < buffer.length) {
                String strText = new String(buffer);
                // Parts are separated by '*', and each keeps the text after its first ':'; a part
                // with no ':' is kept whole, because indexOf gives -1 and substring starts at 0.
                // Example: "x:1*y:2*z:3*w:4" gives T=1, A=2, V=3 and D=4. Fewer than four parts
                // falls back to the defaults.
                String[] strSensorPrams = strText.split("\\*");
                if (strSensorPrams.length >= 4) {
                    String[] strPrams = new String[strSensorPrams.length];
                    for (int i = 0; i < strSensorPrams.length; i++) {
                        int start = strSensorPrams[i].indexOf(":");
                        int end = strSensorPrams[i].length();
                        strPrams[i] = strSensorPrams[i].substring(start + 1, end);
                    }
                    try {
                        txtA.setText(strPrams[1].toString());
                        txtA.setTextColor(Color.BLACK);
                        txtV.setText(strPrams[2].toString());
                        txtV.setTextColor(Color.BLACK);
                        txtD.setText(strPrams[3].toString());
                        txtD.setTextColor(Color.BLACK);
                        txtT.setText(strPrams[0].toString());
                        txtT.setTextColor(Color.BLACK);
                    } catch (Exception e) {//格式有误
                        Log.e(TAG, vibrateFileName + "文件：校准数据格式有误，将调用默认参数");
                        Toast.makeText(App.getInstance().getApplicationContext(), "文件：校准数据格式有误，将调用默认参数", Toast.LENGTH_SHORT).show();
                        getDefaultPramsFromRaw(txtA, txtV, txtD, txtT, tip + "\n" + vibrateFileName + "(尚未保存)");
                    }
                } else {//参数不全
                    Toast.makeText(App.getInstance().getApplicationContext(), vibrateFileName + "文件：参数不全，将调用默认参数", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, vibrateFileName + "文件：参数不全，将调用默认参数");
                    getDefaultPramsFromRaw(txtA, txtV, txtD, txtT, tip + "\n" + vibrateFileName + "(尚未保存)");
                }
            }
        } else {//文件不存在
            getDefaultPramsFromRaw(txtA, txtV, txtD, txtT, tip + "\n" + vibrateFileName + "(尚未保存)");
        }
    }


    /**
     * Loads defaults from the raw vibrate resource, in the same '*' and ':' format as the
     * per-sensor file, and colours them red.
     */
    private void getDefaultPramsFromRaw(EditText txtA, EditText txtV, EditText txtD, EditText txtT, String tip) {
        InputStream inputStreamNormalPrams = App.getInstance().getResources().openRawResource(R.raw.vibrate);
        byte[] bufferNormalPrams = null;
        try {
            bufferNormalPrams = new byte[inputStreamNormalPrams.available()];
        } catch (IOException e) {
            Log.e(TAG, "getDefaultPramsFromRaw执行bufferNormalPrams = new byte[inputStreamNormalPrams.available()]时出现异常" + e.getMessage());
            LogUtil.GetInstance().append("getDefaultPramsFromRaw执行bufferNormalPrams = new byte[inputStreamNormalPrams.available()]时出现异常" + e.getMessage());
        }
        try {
            inputStreamNormalPrams.read(bufferNormalPrams);
        } catch (IOException e) {
            Log.e(TAG, "getDefaultPramsFromRaw执行inputStreamNormalPrams.read(bufferNormalPrams)时出现异常" + e.getMessage());
            LogUtil.GetInstance().append("getDefaultPramsFromRaw执行inputStreamNormalPrams.read(bufferNormalPrams)时出现异常" + e.getMessage());
        } finally {
            try {
                inputStreamNormalPrams.close();
            } catch (IOException e) {
            }
        }
        // There is no four-part check here; fewer parts make the index throw, the catch only logs
        // it, and the fields keep their text.
        if (0 < bufferNormalPrams.length) {
            String strText = new String(bufferNormalPrams);
            String[] strSensorPrams = strText.split("\\*");
            String[] strPrams = new String[strSensorPrams.length];
            for (int i = 0; i < strSensorPrams.length; i++) {
                int start = strSensorPrams[i].indexOf(":");
                int end = strSensorPrams[i].length();
                strPrams[i] = strSensorPrams[i].substring(start + 1, end);
            }

            try {
                txtA.setText(strPrams[1].toString());
                txtA.setTextColor(Color.RED);
                txtV.setText(strPrams[2].toString());
                txtV.setTextColor(Color.RED);
                txtD.setText(strPrams[3].toString());
                txtD.setTextColor(Color.RED);
                txtT.setText(strPrams[0].toString());
                txtT.setTextColor(Color.RED);
            } catch (Exception e) {
                LogUtil.GetInstance().append("getDefaultPramsFromRaw默认文件res/raw/vibrate校准数据格式有误" + e.getMessage());
            }
        }
    }


    /**
     * Variant of restoreTextViewValue that searches under a given layout; the list click uses it
     * with layoutView.
     */
    private void restoreTextViewValue(final View layout, int id, String key) {
        TextView textView = layout.findViewById(id);
        if (textView != null) {
            Object value = CacheControl.GetInstance().get(key);
            if (value != null) {
                textView.setText(String.valueOf(value));
            }
        }
    }

    /**
     * Writes the value's text into the EditText if the layout contains it.
     */
    private void setEditTextValue(final View layout, int id, Object value) {
        EditText editText = layout.findViewById(id);
        if (editText != null) {
            editText.setText(String.valueOf(value));
        }
    }

    /**
     * Same, and also sets the text colour.
     */
    private void setEditTextValue(final View layout, int id, Object value, int textColor) {
        EditText editText = layout.findViewById(id);
        if (editText != null) {
            editText.setText(String.valueOf(value));
            editText.setTextColor(textColor);
        }
    }


    /**
     * Toggles discovery: it clears the shared list and starts a 15000 ms search, or stops a search
     * already running. It is refused while a measurement runs, since _requestor is checked under
     * _lock first.
     */
    public void btn_search_sensor_Event(View view) {
        synchronized (this._lock) {
            if (this._requestor != null) {
                Toast.makeText(this.getBaseContext(), "正在测量，无法搜索传感器，请先停止测量", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (this._operator.isDiscovering() == false) {
            ListView lv = findViewById(R.id.lv_sensor);
            ArrayAdapter adapter = (ArrayAdapter) lv.getAdapter();
            adapter.clear();
            this._operator.startDiscovery(15000);
        } else {
            this._operator.stopDiscovery();
        }
    }

    /**
     * The whole start runs under _lock, so of two quick taps the second finds _requestor already
     * set and only shows the running toast.
     */
    public void btn_start_measurement_Event(View view) {
        synchronized (this._lock) {
            if (this._requestor == null) {
                this._operator.stopDiscovery();
                String name = null;
                ListView lv = findViewById(R.id.lv_sensor);
                // The checked item supplies the "Name[MAC]" text; INVALID_POSITION leaves name
                // null and leads to the select-a-sensor toast.
                int index = lv.getCheckedItemPosition();
                if (index != ListView.INVALID_POSITION) {
                    name = (String) lv.getAdapter().getItem(index);
                }
                if (name != null) {
                    String address = name.substring(name.indexOf("[") + 1, name.indexOf("]"));
                    this._bluetoothAddress = address;
                    // makeRequests reads the spinners and also sets mSamplerate, which the 0xD1
                    // reply branch needs.
                    List<BluetoothRequest> requests = makeRequests();
                    float a, v, d, t, emissivity;//A V D T E
                    EditText txt1 = findViewById(R.id.txt_default_A);
                    EditText txt2 = findViewById(R.id.txt_default_V);
                    EditText txt3 = findViewById(R.id.txt_default_D);
                    EditText txt4 = findViewById(R.id.txt_default_T);
                    EditText txt5 = findViewById(R.id.txt_default_E);
                    // All five fields must parse as floats; any failure colours A, V, D and T red
                    // and returns before a requestor exists.
                    try {
                        emissivity = Float.parseFloat(txt5.getText().toString());
                        a = Float.parseFloat(txt1.getText().toString());
                        v = Float.parseFloat(txt2.getText().toString());
                        d = Float.parseFloat(txt3.getText().toString());
                        t = Float.parseFloat(txt4.getText().toString());
                        // Emissivity must lie in 0.7 to 1.0 inclusive: 0.69 is refused and 1.0
                        // accepted. A valid value is saved to preferences and to the cache, where
                        // the temperature branch reads it.
                        if (emissivity < 0.7f || emissivity > 1f) {
                            Toast.makeText(this.getBaseContext(), "无效数值，发射率范围为0.7~1.0", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // 保存发射率
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SensorControlActivity.this.getBaseContext()).edit();
                            editor.putFloat(CacheControl.Key_Value_Txt_Default_E, emissivity);
                            editor.commit();
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Txt_Default_E, emissivity);
                        }
                    } catch (Exception err) {
                        txt1.setTextColor(Color.RED);
                        txt2.setTextColor(Color.RED);
                        txt3.setTextColor(Color.RED);
                        txt4.setTextColor(Color.RED);
                        Toast.makeText(this.getBaseContext(), "五个分析初始值不正确，请正确填写五个浮点数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    /*文件读写保存*/
                    boolean bOK = ReceivedDataAnalysis.saveSensorPrams(this, this._bluetoothAddress, a, v, d, t);
                    if (bOK) {
                        txt1.setTextColor(Color.BLACK);
                        txt2.setTextColor(Color.BLACK);
                        txt3.setTextColor(Color.BLACK);
                        txt4.setTextColor(Color.BLACK);
                    } else {
                        txt1.setTextColor(Color.RED);
                        txt2.setTextColor(Color.RED);
                        txt3.setTextColor(Color.RED);
                        txt4.setTextColor(Color.RED);
                    }
                    /*将数据传输到分析类*/
                    this._analysis = new ReceivedDataAnalysis(a, v, d, t);
                    this._analysis.InputTempPrams(address, 0);
                    // The requestor is stored now, still under _lock, which marks the measurement
                    // as running while the connect below is pending.
                    this._requestor = new DataRequestThread(this._operator, address, requests, 0);
                    this._waitingDialog = ProgressDialog.show(this, "开始测量", "开始中，请稍后…");
                    this._waitingDialog.setCancelable(false);
                    boolean enableCalibration = false;
                    try {
                        enableCalibration = (boolean) CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration);
                    } catch (Exception e) {
                    }
                    // Calibration mode shortens the connect timings; makeRequests already chose
                    // the request list from the same cache flag.
                    if (enableCalibration) {//校准模式加速
                        mTimeStartSum = 6 * 1000;
                        mTimeConnectOut = 3 * 1000;
                    } else {
                        mTimeStartSum = 15000;
                        mTimeConnectOut = 8000;
                    }
                    final DataRequestThread requestor = this._requestor;
                    Thread thread = new Thread() {
                        public void run() {
                            // init blocks while connecting, so it runs on a worker thread with its
                            // own copy of the requestor, which a stop or disconnect may clear
                            // meanwhile. The outcome is posted as HANDLER_MEASUREMENT_STARTED, with arg1 1 for success.
                            // On failure the requestor is cancelled and cleared, unless that
                            // happened already, so a new start is allowed.
                            if (requestor.init(mTimeStartSum, mTimeConnectOut)) {
                                requestor.start();
                                _handler.obtainMessage(Constants.HANDLER_MEASUREMENT_STARTED, 1, 0, null).sendToTarget();
                            } else {
                                synchronized (_lock) {
                                    if (_requestor == requestor) {
                                        _requestor.cancel();
                                        _requestor = null;
                                    }
                                }
                                _handler.obtainMessage(Constants.HANDLER_MEASUREMENT_STARTED, 0, 0, null).sendToTarget();
                            }
                        }
                    };
                    thread.start();
                } else {
                    Toast.makeText(this.getBaseContext(), "请先搜索并选择一个传感器", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this.getBaseContext(), "正在测量，无法开始，请先停止测量", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the poll list. In calibration mode only the temperature request (214) is sent;
     * otherwise 209, then 211 if Key_Enable_RPM is true, then 214 and 215. Each request carries
     * its code, frame, expected reply length and timeout in ms. A missing or non-boolean flag
     * counts as false.
     */
    private List<BluetoothRequest> makeRequests() {
        boolean enableCalibration = false;
        try {
            enableCalibration = (boolean) CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration);
        } catch (Exception e) {
        }

        List<BluetoothRequest> list = new ArrayList<BluetoothRequest>();
        byte[] cmd = new byte[]{(byte) 0x7F, 0x14, (byte) 0xD1, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};//D1

        Spinner sp = findViewById(R.id.spn_axistype);
        // Spinner positions start at 0 and the frame field starts at 1, so position 0 writes 1.
        cmd[3] = (byte) (sp.getSelectedItemPosition() + 1);
        Log.d(TAG, "makeRequests1: " + sp.getSelectedItemPosition());
        sp = findViewById(R.id.spn_datatype);
        cmd[4] = (byte) (sp.getSelectedItemPosition() + 1);
        Log.d(TAG, "makeRequests2: " + sp.getSelectedItemPosition());

        /*采样频率：超过最高采样率时按最高采样率发送*/

        sp = findViewById(R.id.spn_samplerate);
        Log.d(TAG, "makeRequests3: " + sp.getSelectedItem().toString());
        short val_uint16 = 0;


        //mMaxSamplerate代表最高采样率
        //mSamplerate代表用户设置的采样率值
        mSamplerate = Integer.valueOf(sp.getSelectedItem().toString());
        // Rates above mMaxSamplerate are capped: a pick of 5120 sends 2560, while mSamplerate
        // keeps 5120.
        if (mSamplerate > Integer.valueOf(mMaxSamplerate)) {
            val_uint16 = Short.parseShort(mMaxSamplerate);
        } else {
            val_uint16 = Short.parseShort(sp.getSelectedItem().toString());
        }
        // Big-endian 16-bit field: 2560 is 0x0A00, so byte 5 gets 0x0A and byte 6 gets 0x00.
        cmd[5] = (byte) ((val_uint16 & 0xFF00) >> 8);
        cmd[6] = (byte) (val_uint16 & 0x00FF);

        /*采样点*/
        sp = findViewById(R.id.spn_samplepoint);
        // The point count must parse as a short; 1024 gives 0x04 and 0x00 in bytes 7 and 8.
        short samplePoint = Short.parseShort(sp.getSelectedItem().toString());
        mSamplepoint = samplePoint;//记录0xD1命令的采样点数
        // Expected reply length is 2 bytes per point plus 40, so 1024 points expect 2088 bytes.
        int receiveLength = samplePoint * 2 + 40;//接收数据长度=行头20+尾20+实际采样点对应的数据
        cmd[7] = (byte) ((samplePoint & 0xFF00) >> 8);
        cmd[8] = (byte) (samplePoint & 0x00FF);

        //超时=采样时间(ms)+每20字节一包、每包10ms+固定延时
        int Timeout = (short) (samplePoint * 1000.0 / val_uint16) + samplePoint * 2 / Constants.EveryPackageLen * Constants.EveryPackageDelay;
        // Timeout in ms is sampling time plus transfer time plus a fixed 6200, with the capped
        // rate as the divisor. With 1024 points at 2560 the sampling part is 1024 × 1000 / 2560 =
        // 400. The transfer part is 2048 / EveryPackageLen × EveryPackageDelay in integer
        // arithmetic.
        Timeout += 6200;

        /*发送读模拟数据命令*/
        if (enableCalibration == true) {
            // Calibration polls temperature only, with a 20-byte reply and a 4000 ms timeout.
            byte[] cmdTemp = new byte[]{(byte) 0x7F, 0x14, (byte) 0xD6, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            list.add(new BluetoothRequest(214, cmdTemp, 20, null, 4 * 1000));
        } else {
            list.add(new BluetoothRequest(209, cmd, receiveLength, null, Timeout));
            boolean enableRPMCalibration = false;
            try {
                enableRPMCalibration = (boolean) CacheControl.GetInstance().get(CacheControl.Key_Enable_RPM);
            } catch (Exception e) {
            }
            if (enableRPMCalibration) {
                byte[] cmdRpm = new byte[]{(byte) 0x7F, 0x14, (byte) 0xD3, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                // RPM request with a 20-byte reply and a 10000 ms timeout.
                list.add(new BluetoothRequest(211, cmdRpm, 20, null, 1000 * 10));
            }
            byte[] cmdTemp = new byte[]{(byte) 0x7F, 0x14, (byte) 0xD6, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            list.add(new BluetoothRequest(214, cmdTemp, 20, null, 4 * 1000));

            byte[] cmdPower = new byte[]{(byte) 0x7F, 0x14, (byte) 0xD7, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            list.add(new BluetoothRequest(215, cmdPower, 20, null, 4 * 1000));
        }
        return list;
    }

    /**
     * isWrite 0 makes this a plain stop, which resets the RPM display and never leads to a
     * calibration write.
     */
    public void btn_stop_measurement_Event(View view) {
        stopBluetoothMeasurment("停止中", "正在停止，请稍后……", "已停止测量，可以重新设定参数再次开始测量", 0);//不写入温度校准数据
    }

    /**
     * Renames the checked sensor over its own connection, so it is refused while a measurement
     * holds the requestor.
     */
    public void btn_set_name_Event(View view) {

        synchronized (this._lock) {
            if (this._requestor != null) {
                Toast.makeText(this.getBaseContext(), "正在测量，无法为传感器改名，请先停止测量", Toast.LENGTH_SHORT).show();
                return;
            }

            String name = null;
            ListView lv = findViewById(R.id.lv_sensor);
            int index = lv.getCheckedItemPosition();
            if (index != ListView.INVALID_POSITION) {
                name = (String) lv.getAdapter().getItem(index);
            }
            if (name != null) {
                // lastIndexOf takes the last bracketed part, so a display name that itself
                // contains brackets still yields the MAC.
                final String address = name.substring(name.lastIndexOf("[") + 1, name.lastIndexOf("]"));

                final EditText edit = new EditText(this);
                new AlertDialog.Builder(this).setTitle("请输入新名字").setIcon(android.R.drawable.ic_dialog_info).setView(edit).
                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {

                                String name = edit.getText().toString();
                                // GBMap encodes the name for the device; the three '#'-prefixed
                                // results are rejections, and any other result is the encoded
                                // name.
                                final String encodingname = GBMap.getInstance().encoding(name);//名字编码
                                if (encodingname.equals("#ContentEmpty")) {
                                    Toast.makeText(SensorControlActivity.this.getBaseContext(), "传感器名字不能为空", Toast.LENGTH_SHORT).show();
                                } else if (encodingname.equals("#ContentTooLong")) {
                                    Toast.makeText(SensorControlActivity.this.getBaseContext(), "传感器名字太长，9个汉字或15个英文字母", Toast.LENGTH_SHORT).show();
                                } else if (encodingname.equals("#UnsupportChar")) {
                                    Toast.makeText(SensorControlActivity.this.getBaseContext(), "仅支持汉字大写字母和#@()，请重取名", Toast.LENGTH_SHORT).show();
                                } else {
                                    _waitingDialog = ProgressDialog.show(SensorControlActivity.this, "开始改名", "改名中，请稍后…");
                                    _waitingDialog.setCancelable(false);
                                    // The plain name, not the encoded one, goes back in obj for
                                    // the result message.
                                    final String newname = name;
                                    final Thread thread = new Thread() {
                                        public void run() {
                                            byte[] newname_bytes = null;
                                            try {
                                                newname_bytes = encodingname.getBytes("ASCII");
                                            } catch (UnsupportedEncodingException e) {

                                            }
                                            try {
                                                // open waits up to 15000 ms; any result other than
                                                // "#OK" posts the error text followed by a failed
                                                // rename.
                                                String result = _operator.open(address, 15000);
                                                if (result.equals("#OK")) {
                                                    // 19-byte frame; the encoded name is copied in from
                                                    // byte 3 onward and the rest stays zero.
                                                    byte[] cmd = new byte[]{(byte) 0x7F, 0x17, (byte) 0xD4, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                                                    for (int i = 0; i < newname_bytes.length; i++) {
                                                        cmd[i + 3] = newname_bytes[i];
                                                    }
                                                    // Code 212 (0xD4) with a 4000 ms timeout and a
                                                    // 20-byte reply. Success needs byte 2 to echo 0xD4
                                                    // and byte 3 to equal 0x5A; a null or any other
                                                    // reply counts as failure.
                                                    byte[] receive_data = _operator.ioControl(212, cmd, 4000, 20);
                                                    if ((null != receive_data) && (receive_data[2] == (byte) 0xD4) && (receive_data[3] == (byte) 0x5A)) {
                                                        _handler.obtainMessage(Constants.HANDLER_IOCONTROL_SETNAME, 1, 0, newname).sendToTarget();
                                                    } else {
                                                        _handler.obtainMessage(Constants.HANDLER_IOCONTROL_SETNAME, 0, 0, newname).sendToTarget();
                                                    }
                                                } else {
                                                    _handler.obtainMessage(-10000, 0, 0, "连接失败:" + result).sendToTarget();
                                                    _handler.obtainMessage(Constants.HANDLER_IOCONTROL_SETNAME, 0, 0, newname).sendToTarget();
                                                }
                                            } catch (Exception e) {
                                                _handler.obtainMessage(-10000, 0, 0, e.getMessage()).sendToTarget();
                                                _handler.obtainMessage(Constants.HANDLER_IOCONTROL_SETNAME, 0, 0, newname).sendToTarget();
                                            } finally {
                                                // The connection is closed in every outcome,
                                                // exceptions included.
                                                _operator.close();
                                            }
                                        }
                                    };
                                    thread.start();
                                }
                            }
                        }).setNegativeButton("取消", null).show();
            } else {
                Toast.makeText(this.getBaseContext(), "请先搜索并选择一个传感器", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
