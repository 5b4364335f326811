/*
 * Hosts the app's web page in a HybridWebView and answers the page's native requests: token and
 * user info, cache, version, location, device ID, photos, QR scans, downloads, NFC reads and
 * Bluetooth sensor control. Page calls arrive through the OnJavascriptInterfaceListener methods;
 * results go back by calling a named JavaScript callback through mWebView.evaluateJavascript.
 * Sensor data, discovery results and measurement status arrive as messages on _handler, which
 * decodes packets through _analysis and stores the results in the CacheControl singleton. Several
 * features share the jsCallback and tag fields, so a callback set by one request stays in place
 * until another request or a result clears or replaces it. onCreate checks login before loading
 * the page, and onResume and onPause switch NFC foreground dispatch on and off.
 */
package com.velrolia.yangnong.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.veltetec.xj.app.sdk.Sensor;
import com.veltetec.xj.app.sdk.SensorOperator;
import com.veltetec.xj.app.util.StringUtil;
import com.veltetec.xj.data.aicdataanalysis.FreDomainPara;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.MessageDialog;
import com.orhanobut.logger.Logger;
import com.velrolia.yangnong.App;
import com.velrolia.yangnong.Config;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.analysis.CurveValuePair;
import com.velrolia.yangnong.analysis.FFTValuePair;
import com.velrolia.yangnong.analysis.ReceivedDataAnalysis;
import com.velrolia.yangnong.base.BaseActivity;
import com.velrolia.yangnong.bean.HttpBaseResponse;
import com.velrolia.yangnong.bean.ProfileBean;
import com.velrolia.yangnong.common.Constants;
import com.velrolia.yangnong.common.Setting;
import com.velrolia.yangnong.listener.OnJavascriptInterfaceListener;
import com.velrolia.yangnong.listener.OnWebViewStateListener;
import com.velrolia.yangnong.utils.AppUtils;
import com.velrolia.yangnong.utils.BundleUtils;
import com.velrolia.yangnong.utils.CacheControl;
import com.velrolia.yangnong.utils.DataRequestThread;
import com.velrolia.yangnong.utils.DevConfigUtils;
import com.velrolia.yangnong.utils.FileUtils;
import com.velrolia.yangnong.utils.HexUtil;
import com.velrolia.yangnong.utils.LogUtil;
import com.velrolia.yangnong.utils.LoginUtils;
import com.velrolia.yangnong.utils.MediaLoader;
import com.velrolia.yangnong.utils.NfcUtils;
import com.velrolia.yangnong.utils.PermissionsManager;
import com.velrolia.yangnong.utils.SensorControlHelper;
import com.velrolia.yangnong.utils.SystemUtil;
import com.velrolia.yangnong.utils.SystemUtils;
import com.velrolia.yangnong.view.HybridWebView;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumConfig;

import io.sentry.Sentry;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HybridActivity extends BaseActivity implements OnWebViewStateListener, OnJavascriptInterfaceListener, NFCInterface, View.OnClickListener {
    private static String TAG = HybridActivity.class.getName();
    private HybridWebView mWebView;
    private String mainUrl;
    private BroadcastReceiver broadcastReceiver;
    private PermissionsManager mPermissionsManager;
    /**
     * Stays null until initSensorOperator gets location permission. searchSensor calls into it
     * directly, so that setup must have succeeded first.
     */
    private SensorOperator _operator = null;

    // 分析数据相关
    private Setting setting = null;
    /**
     * Shared decoder for raw sensor packets. Each data branch of _handler locks on it, so decoding
     * a packet and reading the results of that packet happen as one step.
     */
    private ReceivedDataAnalysis _analysis = null;
    /**
     * Passed as is to getWaveFloatData. Within this class it keeps its initial 0.
     */
    private int mSamplerate = 0;
    // 探头自带温度计校准系数
    private float mEmissivity = 0.98f;

    /**
     * Created by stopBluetoothMeasurment. Several handler branches dismiss it, and each first
     * checks for null because a message can arrive when no dialog was shown.
     */
    private ProgressDialog _waitingDialog = null;

    private String sensorListCallback = "";
    /**
     * Guards _requestor and the running-status updates made with it. searchSensor,
     * stopBluetoothMeasurment and the disconnect branch all take this lock.
     */
    private Object _lock = new Object();
    /**
     * A non-null value means a measurement is running. searchSensor refuses to scan while it is
     * set, and the cancel paths set it back to null.
     */
    private DataRequestThread _requestor = null;
    /**
     * Collects "Name[MAC]," entries from every discovery result. Only initSensorOperator replaces
     * it, so entries pile up across searches until then.
     */
    private StringBuilder senserList;
    private SensorControlHelper sensorControlHelper;

    /**
     * The request codes 20003, 20001, 10002, 1010 and 1011 are all distinct, so onActivityResult
     * can tell each started activity apart by its code.
     */
    private final int TAKEPHOTO_FACE_REQUEST_CODE = 20003;

    /**
     * onActivityResult compares this against the result code, not the request code.
     */
    private final int LOGIN_VPN_CODE = 30010;

    /**
     * Kept apart from jsCallback, so onTakePhoto2 leaves the callback shared by photos, face
     * capture and NFC untouched. It is not cleared after it is used.
     */
    private String takePhoto2Callback = "";

    private final int TAKEPHOTO2_REQUEST_CODE = 20001;

    /**
     * Starts a fresh sensor list and asks for location permission. Only when permission is granted
     * is a SensorOperator built with _handler, so discovery and data messages reach handleMessage.
     */
    private void initSensorOperator() {
        senserList = new StringBuilder();
        getPermissionsManager().checkLocationPermission(new PermissionsManager.OnResultListener() {
            @Override
            public void onSuccess() {
                // An exception here is swallowed and _operator stays null.
                try {
                    _operator = new SensorOperator(_handler, getApplicationContext());
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onAlreadyDenied() {

            }
        }, true);
    }

    /**
     * Toggles Bluetooth sensor discovery: it starts a scan with 15000 as its limit, or stops one
     * already running. It refuses while a measurement requestor exists.
     */
    private void searchSensor() {
        // The check is made under _lock because the disconnect branch and the stop thread clear
        // _requestor.
        synchronized (this._lock) {
            if (this._requestor != null) {
                Toast.makeText(this.getBaseContext(), "正在测量，无法搜索传感器，请先停止测量", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (!this._operator.isDiscovering()) {
            this._operator.startDiscovery(15000);
        } else {
            this._operator.stopDiscovery();
        }

    }


    /**
     * Runs on the thread that built the activity, which is the main thread, so toasts and dialog
     * calls in every branch are allowed. Branches are chosen by msg.what and, for packets tagged
     * HANDLER_IOCONTROL, by arg1.
     */
    private final Handler _handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            try {
                // 数据传输相关 开始监测
                if (msg.what == Constants.HANDLER_IOCONTROL && msg.obj != null && msg.arg1 == 209) {
                    // Formats to at most four decimals, then parses back, to round each statistic.
                    // Example: 1.234567 becomes "1.2346" and then 1.2346.
                    DecimalFormat format = new DecimalFormat("#.0000");

                    try {
                        synchronized(_analysis) {
                            byte[] data = (byte[])msg.obj;
                            // A non-zero result means the decoder rejected the packet. The handler
                            // then returns without touching the cache, so the previous values stay
                            // in place.
                            if(_analysis.getDataFromBLE(data, (byte)msg.arg1 ) != 0)
                            {
                                return false;
                            }
                            // 公共
                            float[] waveFloatData = _analysis.getWaveFloatData(mSamplerate);
                            float validValue = _analysis.getValidValue();//有效值
                            float fabsMaxValue = _analysis.getFabsMaxValue();//峰值
                            float fengFengValue = _analysis.getFengFengValue();//峰峰值
                            // 单位
                            String unit = "?";
                            // 斜率
                            double slope = Double.parseDouble(format.format(_analysis.GetSlope()));
                            // 峭度
                            double kurtosis = Double.parseDouble(format.format(_analysis.GetKurtosis()));
                            //波形因子
                            double waveFactor = Double.parseDouble(format.format(_analysis.GetWaveFactor()));
                            // 峰值因子
                            double peakFactor = Double.parseDouble(format.format(_analysis.GetPeakFactor()));
                            // 脉冲因子
                            double pulseFactor = Double.parseDouble(format.format(_analysis.GetPulseFactor()));
                            // 裕度因子
                            double clearanceFactor = Double.parseDouble(format.format(_analysis.GetClearanceFactor()));
                            // 峭度因子
                            double kurtosisFactor = Double.parseDouble(format.format(_analysis.GetKurtosisFactor()));
                            // 频谱FFT为应用计算
                            float[] FFTDataArrayX = _analysis.getFFTDataArrayX();
                            float[] FFTDataArrayY = _analysis.getFFTDataArrayY();
                            // The first three entries are read as the three strongest peaks, so
                            // the array must hold at least three items.
                            FreDomainPara[] maxFD = _analysis.getMaxFD();
                            // The unit comes from the byte at index 5 of the raw packet. Values 1,
                            // 2 and 3 pick a unit, and any other value leaves "?".
                            if (data[5] == 1) {
                                unit = "m/^s";
                            } else if ( data[5] == 2) {
                                unit = "mm/s";
                            } else if (data[5] == 3) {
                                unit = "um";
                            }
                            // 公共
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_Effective, validValue);
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_High, fabsMaxValue);

                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_HighHigh, fengFengValue);
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_Unit, unit);



                            //通频幅值
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_Amplitude1, maxFD[0].M);

                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_Amplitude2, maxFD[1].M);

                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_Amplitude3, maxFD[2].M);


                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_Rate1, maxFD[0].Fre);

                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_Rate2, maxFD[1].Fre);

                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_Rate3, maxFD[2].Fre);

                            // 斜率
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_Slope, slope);
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_Kurtosis, kurtosis);
                            // 波形因子
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_WaveFactor, waveFactor);
                            // 峰值因子 peak factor
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_PeakFactor, peakFactor);
                            // 脉冲因子 impulse factor
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_PulseFactor, pulseFactor);
                            // 裕度因子
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_ClearanceFactor, clearanceFactor);
                            // 峭度因子
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Value_KurtosisFactor, kurtosisFactor);
                            //波形数据
                            CacheControl.GetInstance().
                                    addOrUpdate(CacheControl.Key_Chart_Wave, waveFloatData);
                            //FFT
                            CacheControl.GetInstance()
                                    .addOrUpdate(CacheControl.Key_Chart_FFT, new FFTValuePair(FFTDataArrayX, FFTDataArrayY));
                        }
                    } catch (Exception e2) {
                        // Decoding errors are logged and swallowed, so one bad packet does not
                        // stop later ones.
                        LogUtil.GetInstance().append(e2);
                    }
                } else if (msg.what == Constants.HANDLER_IOCONTROL && msg.obj != null && msg.arg1 == 211) {
                    try
                    {
                        float zhuanSu;
                        byte[] temp = (byte[])msg.obj;
                        synchronized(_analysis)
                        {
                            if(_analysis.getDataFromBLE(temp, (byte)msg.arg1) != 0)
                                return false;

                            zhuanSu = _analysis.getZhuanSu();
                        }

                        // Cached outside the lock because only the local copy is needed by then.
                        CacheControl.GetInstance().
                                addOrUpdate(CacheControl.Key_Value_RPM, zhuanSu);
                    }
                    catch(Exception e1)
                    {
                        LogUtil.GetInstance().append(e1);
                    }
                } // 数据传输相关结束
                else if (msg.what == Constants.HANDLER_IOCONTROL && msg.obj != null && msg.arg1 == 214) {
                    try {
                        byte[] data = (byte[]) msg.obj;
                        DecimalFormat dff = new DecimalFormat("#.00");
                        double fVoltage;
                        double temperature;
                        // 同步块
                        synchronized (_analysis) {
                            // 读取校准系数值作为发射率
                            mEmissivity = (float) CacheControl.GetInstance().get(CacheControl.Key_Value_Txt_Default_E);
                            if (_analysis.getDataFromBLE(data, (byte) msg.arg1) != 0) {
                                return false;
                            }
                            // getTemperature returns a pair. Index 0 is the voltage and index 1 is
                            // the temperature. It is called once for each.
                            fVoltage = _analysis.getTemperature(mEmissivity)[0];
                            // Rounded to two decimals through "#.00". Example: 25.456 becomes
                            // 25.46.
                            temperature = Double.parseDouble(dff.format(_analysis.getTemperature(mEmissivity)[1]));
                            // Values at or above 300, or at or below -20, only raise a toast. The
                            // value is still cached. Example: 301.0 shows the toast and is stored
                            // as 301.0.
                            if (temperature >= 300 || temperature <= -20) {
                                Toast.makeText(getBaseContext(), "超出传感器测量范围", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // 同步块结束
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Tempurature_Voltage, fVoltage);
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Temperature, temperature);

                    } catch (Exception e) {
                        LogUtil.GetInstance().append(e);
                    }
                } else if (msg.what == Constants.HANDLER_IOCONTROL && msg.obj != null && msg.arg1 == 215) {
                    // Packets with arg1 215 skip the decoder. The integer HexUtil.getInt reads at
                    // offset 3 is scaled by 2/1000. Example: 1850 becomes 3.7.
                    double power = HexUtil.getInt((byte[]) msg.obj, 3) * 2.0 / 1000.0;
                    CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Power, power);
                } else if (msg.what == Constants.HANDLER_MEASUREMENT_STARTED) {
                    if (_waitingDialog != null)
                        _waitingDialog.dismiss();


                    if (msg.arg1 == 1) {
                        // Key_Running_Status is set false when a start succeeds and true on stop
                        // or disconnect, so true means idle in these branches.
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Running_Status, false);
                        Toast.makeText(getBaseContext(), "开始成功，请滑动Tab页面查看数据", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "开始失败，请选择正确的传感器设备", Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.what == Constants.HANDLER_IOCONTROL_SETNAME) {
                    final BluetoothManager bluetoothManager = (BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager != null) {
                        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
                        adapter.disable();
                    }
                    if (_waitingDialog != null)
                        _waitingDialog.dismiss();

                    if (msg.arg1 == 1) {
                        Toast.makeText(getBaseContext(), "设置名称成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "设置名称失败", Toast.LENGTH_SHORT).show();
                    }
                    if (bluetoothManager != null) {
                        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
                        adapter.enable();
                    }
                } else if (msg.what == 1) {
                    final ArrayAdapter<String> adapter = (ArrayAdapter<String>) CacheControl.GetInstance().get(CacheControl.Key_AvailableSensor);
                    Sensor sensor = (Sensor) msg.obj;
                    if (sensor.Name != null) {
                        String sensorEntry = sensor.Name + "[" + sensor.MAC + "]";
                        // Duplicates are found by searching the text. Example: after "S1[m1]," is
                        // stored, seeing S1 again adds nothing.
                        if(senserList.indexOf(sensorEntry)==-1){
                            senserList.append(sensorEntry);
                            senserList.append(",");
                        }

                        // 去掉末尾的逗号，列表本身保留分隔符
                        String sensorListText = senserList.substring(0, senserList.length()-1);
                        // Each new result resends the whole list to the page callback named by
                        // sensorListCallback.
                        mWebView.evaluateJavascript(sensorListCallback, Arrays.asList(sensorListText),null);
                        String value = StringUtil.concat(sensor.Name, "[", sensor.MAC, "]");
                        Log.d(TAG, "handleMessage: " + value);
                        // The cached ArrayAdapter gets the same entry once, checked through
                        // getPosition.
                        if (adapter.getPosition(value) == -1) {
                            adapter.add(value);
                        }
                    }
                } else if (msg.what == -10000) {
                } else if (msg.what == 2) {
                    Toast.makeText(getBaseContext(), "传感器搜索结束", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 3) {
                    synchronized (_lock) {
                        if (_requestor != null) {
                            _requestor.cancel();
                            _requestor = null;
                        }
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Running_Status, true);
                    }

                    Toast.makeText(getBaseContext(), "与传感器断开了连接，测量停止，请重新开始测量", Toast.LENGTH_SHORT).show();
                } else if (msg.what == Constants.HANDLER_REWRITE_CALIBRATION_CURVE) {
                    String noticeMsg = "";
                    try {
                        if (msg.arg1 == 1) {
                            String sensorAddress = String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Sensor_Name_Address));
                            // Takes the text between the brackets and removes colons. Example:
                            // "name[x:y]" gives "xy", so the file is "xy-temp.txt" in media
                            // directory 6.
                            sensorAddress = sensorAddress.substring(sensorAddress.indexOf("[") + 1, sensorAddress.indexOf("]")).replace(":", "");
                            String path = setting.getData_Media_Director(6);
                            String tempFileName = sensorAddress + "-temp.txt";
                            if (SystemUtil.isFileExist(path, tempFileName)) {
                                String tempStr = ReceivedDataAnalysis.getTemperatureCurve(tempFileName);
                                if (ReceivedDataAnalysis.getCalibrationCurvePiontsValue(HybridActivity.this,tempStr)) {
                                    CurveValuePair calibrationCurveParams = (CurveValuePair) CacheControl.GetInstance().get(CacheControl.Key_Calibration_Chart);
                                }
                            }
                            // The text in msg.obj is prefixed to the notice shown after stopping.
                            noticeMsg = (String) msg.obj + "。已停止测量，重新开始测量将加载新校准曲线";
                        } else {
                            noticeMsg = (String) msg.obj + "。已停止测量";

                        }
                    } catch (Exception ex) {
                        noticeMsg = "写入过程出现异常:" + ex.getMessage();
                    } finally {
                        if (_waitingDialog != null)
                            _waitingDialog.dismiss();
                        stopBluetoothMeasurment("停止", "校准完毕，正在停止测量，请稍后……", noticeMsg, 0);
                    }
                } else if (msg.what == Constants.HANDLER_BLUETOOTH_PAUSED) {
                    // 校准测量 已停止测量
                    Log.e(TAG, "HANDLER_BLUETOOTH_PAUSED");
                    // Parses the cached temperature and calibration point. A non-numeric value
                    // throws and is logged by the outer catch.
                    double argDouble = (Double.parseDouble(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Value_Temperature))) - Integer
                            .parseInt(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Value))));

                } else if (msg.what == Constants.HANDLER_CALIBRATION_CURVE_ERROR) {
                    if (_waitingDialog != null)
                        _waitingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                } else if (msg.what == Constants.HANDLER_BLUETOOTH_MEASURE_STOP) {
                    synchronized (_lock) {
                        if (_waitingDialog != null)
                            _waitingDialog.dismiss();
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Running_Status, true);
                        // arg2 is the flag from stopBluetoothMeasurment. A flag of 1 keeps the
                        // rotation value and shows no toast. Any other flag zeroes it and shows
                        // msg.obj.
                        if (msg.arg2 != 1) {
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_RPM, 0);
                            Toast.makeText(getBaseContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (msg.what == Constants.HANDLER_READY_TO_REWRITE_CALIBRATION) {

                } else if (msg.what == Constants.HANDLER_CHECK_CALIBRATION_CURVE) {// 曲线检测完毕
                    Toast.makeText(getBaseContext(), "曲线检测完毕，请查看日志", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                LogUtil.GetInstance().append(e);
            }

            // Every path returns false, so the Handler also runs its own handleMessage, which does
            // nothing for a plain Handler.
            return false;
        }
    });


    /**
     * Shows a blocking progress dialog, then cancels the requestor on a new thread and posts
     * HANDLER_BLUETOOTH_MEASURE_STOP with arg1 1, arg2 flag and the notice. The handler branch
     * then closes the dialog and reports.
     */
    public void stopBluetoothMeasurment(String title, String message, final String notice, final int flag) {
        synchronized (_lock) {
            // The dialog cannot be cancelled by the user. Only the stop message dismisses it.
            _waitingDialog = ProgressDialog.show(this, title, message);
            _waitingDialog.setCancelable(false);
            try {
                // Cancelling runs on a worker thread. The result returns through _handler so the
                // dialog and toast work happens on the main thread.
                new Thread() {
                    public void run() {
                        if (_requestor != null) {
                            _requestor.cancel();
                            _requestor = null;
                        }

                        _handler.obtainMessage(Constants.HANDLER_BLUETOOTH_MEASURE_STOP, 1, flag, notice).sendToTarget();

                    }
                }.start();
            } catch (Exception e) {
                // Reached only if starting the thread throws. It then reports with arg1 0 and the
                // error text.
                _handler.obtainMessage(Constants.HANDLER_BLUETOOTH_MEASURE_STOP, 0, flag, "stopBluetoothMeasurment出现异常:" + e.getMessage()).sendToTarget();
            }
        }

    }

    /**
     * Sets up the album loader and web view listeners, chooses the URL, and checks login unless a
     * custom URL was passed. It then asks for notification and location permissions, schedules
     * user-info injection and loads the page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hybrid);

        // An album setup failure is printed and ignored, and the rest of startup continues.
        try {
            // 初始化Album
            AlbumConfig albumConfig = AlbumConfig.newBuilder(this)
                    .setAlbumLoader(new MediaLoader())
                    .build();

            Log.d(TAG, "onCreate: 初始化Album");
            Album.initialize(albumConfig);

        } catch (Exception e) {
            e.printStackTrace();
        }


        mWebView = findViewById(R.id.web_view);
        mWebView.setStateListener(this);
        mWebView.setJavascriptInterfaceListener(this);
        String customUrl = getIntent().getStringExtra(getString(R.string.extra_key_custom_url));
        mainUrl = Config.getMainUrl(this);
        // Outside production, the URL from DevConfigUtils replaces the configured main URL.
        if (!Config.isProEnv(this)) {
            mainUrl=DevConfigUtils.getMainUrl(this);
        }
        System.out.println("customUrl:"+customUrl);
        // A custom URL skips the login check and the App token, device and update calls.
        if (customUrl != null) {
            mainUrl = customUrl;
        } else {
            // checkLogin has already started the login screen and finished this activity, so no
            // listeners are set and no page is loaded.
            if (!checkLogin()) {
                return;
            }

            App.getInstance().updateToken();
            App.getInstance().registerUserDevices();
            App.getInstance().checkUpdate();
        }
        checkNotificationEnabled();
        checkLocation();

        // Push extras from the launch intent are delivered only after the main page finishes, so
        // the page's onPushNotify function exists when it is called.
        mWebView.setMainPageListener(new HybridWebView.OnMainPageListener() {
            @Override
            public void onFinished() {
                Logger.d("onMainPageFinished");
                handlePushNotify(getIntent());
            }
        });

        // After 300 ms, stores the user info in the page's sessionStorage and reloads.
        // JSONObject.quote turns the text into an escaped string literal, so quotes in it cannot
        // break the script.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                Log.d(TAG, "run: 1234123123");
                String userInfo = LoginUtils.getUserInfo(HybridActivity.this);
                Log.d(TAG, "onCreate: userInfoStr"+userInfo);
                mWebView.evaluateJavascript("sessionStorage.setItem(\'UserInfo\', " + JSONObject.quote(userInfo) + ");window.location.reload();", null);
            }
        }, 300);

        startLoad(mainUrl);
    }

    /**
     * Handles intents delivered to the running activity, including NFC dispatches from onResume's
     * single-top PendingIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls, such as the main-page listener's,
        // see the newest extras.
        setIntent(intent);
        handlePushNotify(intent);

        Log.i(TAG, "onNewIntent");
        // Only tag-discovered intents lead to a read. The tag is kept in the field so onGetNFCData
        // can read it again.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            //获取Tag对象便于操作
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            nfcReader(tag);
        }
    }

    /**
     * Clears the web view cache, unregisters the receiver of the latest download if it is still
     * waiting, and drops any pending NFC delivery.
     */
    @Override
    protected void onDestroy() {
        mWebView.clearCache();
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        unsubscribe(nfcSubscription);
    }
    /**
     * Adds the tenant ID and a millisecond timestamp as a cache breaker, using "&" when a query
     * already exists. Example: "index.html" becomes "index.html?androidTenantId=t1&v=<millis>".
     */
    private void startLoad(String url) {
        Logger.d("-------main url:"+url);
        String tenantId= LoginUtils.getTenantId(this);
        if(url.contains("?")){
            url=url+"&androidTenantId="+tenantId+"&v="+System.currentTimeMillis();
        }else {
            url=url+"?androidTenantId="+tenantId+"&v="+System.currentTimeMillis();
        }
        mWebView.setMainUrl(url);
        mWebView.loadMain();
    }


    /**
     * Returns true when the stored token is authorized and not expired. Otherwise it opens the
     * login scheme, passes this intent's extras along, finishes and returns false.
     */
    private boolean checkLogin() {
        String userInfoStr = LoginUtils.getUserInfo(this);
        // Stored user info that flags a default password clears the token, so the check below runs
        // against the cleared token.
        if (userInfoStr != "") {
            ProfileBean userInfo = new Gson().fromJson(userInfoStr, ProfileBean.class);
            if (userInfo.isDefPasswordFlag()){
                LoginUtils.clearToken(this);
            }
        }
        if (!LoginUtils.isAuthorized(this) || LoginUtils.isUserTokenExpired(this)) {
            // The expiry toast shows only for a token that is authorized but expired, not when
            // none exists.
            if (LoginUtils.isAuthorized(this) && LoginUtils.isUserTokenExpired(this)) {
                Toast.makeText(this, getString(R.string.tip_token_expired), Toast.LENGTH_LONG).show();
            }
            String loginScheme = Config.getResValue(this, "scheme_login", getString(R.string.scheme_login));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginScheme));
            if (this.getIntent().getExtras() != null) {
                intent.putExtras(this.getIntent().getExtras());
            }
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }

    /**
     * Shows a dialog only when notifications are off. Its OK button opens the system notification
     * settings.
     */
    private void checkNotificationEnabled() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        boolean notificationEnabled = notificationManagerCompat.areNotificationsEnabled();
        if (notificationEnabled) {
            return;
        }

        MessageDialog
                .show(this, getString(R.string.title_notification_permission), getString(R.string.message_notification_permission), getString(R.string.button_done), getString(R.string.button_cancel))
                .setOnOkButtonClickListener(new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        startNotificationSetting();
                        return false;
                    }
                });
    }

    /**
     * On Android 8.0 and later it opens the app's notification settings page. Earlier versions get
     * the general app details page for this package.
     */
    private void startNotificationSetting() {
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //android 8.0引导
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        startActivity(intent);
    }

    /**
     * Turns the intent extras named by push_message_extra into a JSON string and passes it to the
     * page's onPushNotify. A null result means there is nothing to deliver.
     */
    private void handlePushNotify(Intent intent) {
        String messageStr = getString(R.string.push_message_extra);
        String strEncode = BundleUtils.getJSONStrWithBundle(messageStr, intent.getExtras());
        if (strEncode == null) {
            return;
        }
        mWebView.evaluateJavascript("onPushNotify", Arrays.asList(strEncode), null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mWebView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Routes each result by request code. The result-code test for LOGIN_VPN_CODE sits between the
     * request-code tests, so it only applies when no earlier request code matched. Anything
     * unmatched goes to mWebView.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("resultCode", requestCode+" - "+resultCode+"-1");

        super.onActivityResult(requestCode, resultCode, data);
        // ScanActivity returns the callback name and upload flag it was given, so no field is
        // needed here.
        if (requestCode == SCAN_REQUEST_CODE && resultCode == ScanActivity.RESULT_CODE) {
            String base64 = data.getStringExtra("base64");
            String callback = data.getStringExtra("callback");
            String code = data.getStringExtra("code");
            String isNeedUpload = data.getStringExtra("isNeedUpload");
            // "0" passes only the code. "1" also passes a JPEG data URL and a file name. Any other
            // value calls nothing.
            if(isNeedUpload.equals("0")){
                mWebView.evaluateJavascript(callback, Arrays.asList(code),null);
            }else if(isNeedUpload.equals("1")){
                long timestamp=System.currentTimeMillis();
                // Example: user "u1" at 1700000000000 gives "二维码-u1-1700000000000.jpg".
                String fileName="二维码-"+LoginUtils.getUserName(this)+"-"+timestamp+".jpg";
                mWebView.evaluateJavascript(callback, Arrays.asList(code,"data:image/jpeg;base64,"+base64,fileName),null);
            }
        } else if(requestCode==REQUEST_TAKE_PHOTO&&resultCode==RESULT_OK){
            Log.d("resultCode:",""+resultCode);
            // With no callback stored, the photo is dropped.
            if(TextUtils.isEmpty(jsCallback)){
                return;
            }
            String imageBase64=getImageBase64(data);
            mWebView.evaluateJavascript(jsCallback, Arrays.asList("data:image/jpeg;base64,"+imageBase64),null);
            jsCallback="";
        }else if(requestCode==REQUEST_CHOOSE_PHOTO&&resultCode==RESULT_OK){
            String imageBase64=getImageBase64(data);
            mWebView.evaluateJavascript(jsCallback, Arrays.asList("data:image/jpeg;base64,"+imageBase64),null);
            jsCallback="";
        }else if(requestCode==TAKEPHOTO_FACE_REQUEST_CODE){
            if(data!=null){
                String faceResult = data.getStringExtra("result");
                mWebView.evaluateJavascript(jsCallback, Arrays.asList(faceResult),null);
                jsCallback="";
            }
        }else if(resultCode==LOGIN_VPN_CODE) {
            Log.d("PingShuoLoginVpnActivity", "onActivityResult: 成功");
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                  startLoad(mainUrl);
              }
          }, 1000);
        }else if(requestCode==TAKEPHOTO2_REQUEST_CODE){
            if(!TextUtils.isEmpty(takePhoto2Callback)&&data!=null) {
                String fileInfo = data.getStringExtra("fileInfo");
                mWebView.evaluateJavascript(takePhoto2Callback, Arrays.asList(fileInfo), null);
            }
        }else {
            mWebView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Gets a bitmap from the returned content URI, or from the "data" extra when there is no URI,
     * which is where a camera capture without an output file puts its small bitmap. Returns ""
     * when neither yields one.
     */
    private String getImageBase64(Intent data){
        Bitmap bm = null;
        ByteArrayOutputStream os=null;
        if (data.getData() != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()); // 获得图片
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            bm = (Bitmap) data.getExtras().get("data");
        }
        if (bm == null) {
            return "";
        }
        try {
            os = new ByteArrayOutputStream();    //新建流

            // Compresses at JPEG quality 70 into a stream that is closed in the finally block.
            bm.compress(Bitmap.CompressFormat.JPEG, 70, os);    //把bitmap以70的质量压缩到os
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The returned text comes from FileUtils.bitmapToBase64 applied to the bitmap itself.
        return FileUtils.bitmapToBase64(bm);
    }

    /**
     * Reports the last task when the web view has no history left.
     */
    @Override
    public boolean isLastTask() {
        return !mWebView.canGoBack();
    }

    /**
     * Back steps through the web view's history.
     */
    @Override
    public void onBackTask() {
        super.onBackTask();
        mWebView.goBack();
    }

    /**
     * Logs out in two network steps: unregister this device, then invalidate the HTTP token. Each
     * failure hides the spinner and asks the user to retry.
     */
    @Override
    public void onLogout() {
        System.out.println("退出");
        startHudAnimatedWithStr(getString(R.string.hud_logout));
        App.getInstance().unregisterUserDevices(new Callback() {
            @Override
            public void onFailure(Call call, Throwable e) {
                stopHudAnimated();
                showHudFailedWithStr("退出失败, 请重试");
            }

            @Override
            public void onResponse(Call call, Response response) {
                App.getInstance().getHttpApi().destory(LoginUtils.getHttpToken(HybridActivity.this)).enqueue(new Callback<HttpBaseResponse<Object>>() {
                    @Override
                    public void onResponse(Call<HttpBaseResponse<Object>> call, Response<HttpBaseResponse<Object>> response) {
                        stopHudAnimated();
                        String token = LoginUtils.getUserToken(HybridActivity.this);
                        // With no stored token there is nothing to clear, so it goes straight to
                        // the login screen.
                        if (token == null || token.equals("")) {
                            String loginScheme = Config.getResValue(HybridActivity.this, "scheme_login", getString(R.string.scheme_login));
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginScheme));
                            startActivity(intent);
                            finish();
                            return;
                        }

                        LoginUtils.clearToken(HybridActivity.this);
                        String loginScheme = Config.getResValue(HybridActivity.this, "scheme_login", getString(R.string.scheme_login));
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginScheme));
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<HttpBaseResponse<Object>> call, Throwable t) {
                        stopHudAnimated();
                        showHudFailedWithStr("退出失败, 请重试");
                    }
                });
            }

        });

    }

    @Override
    public void onProgressChanged(int progress) {

    }

    /**
     * Sends code "0" with the token and expiry time. A missing token sends "400" and an empty
     * string.
     */
    @Override
    public void onGetToken(String callback) {
        String token = LoginUtils.getUserToken(HybridActivity.this);
        long expireTime = LoginUtils.getExpireTime(HybridActivity.this);
        String code = "0";
        if (token == null) {
            code = "400";
            token = "";
        }
        mWebView.evaluateJavascript(callback, Arrays.asList(code, token,
                String.valueOf(expireTime)), null);
    }


    /**
     * Reports "0" and "success", or "400" and the exception text when clearing fails.
     */
    @Override
    public void onClearCache(String callback) {
        String code = "0";
        String result = "success";
        try {
            FileUtils.clearAllCache(HybridActivity.this);
        } catch (Exception e) {
            result = e.toString();
            code = "400";
        }
        mWebView.evaluateJavascript(callback, Arrays.asList(code, result), null);
    }

    @Override
    public void onGetCacheSize(String callback) {
        String sizeStr = FileUtils.getTotalCacheSize(HybridActivity.this);
        mWebView.evaluateJavascript(callback, Arrays.asList(sizeStr), null);
    }

    @Override
    public void onGetVersion(String callback) {
        mWebView.evaluateJavascript(callback, Arrays.asList(AppUtils.getVersionName(HybridActivity.this), String.valueOf(AppUtils.getVersionCode(HybridActivity.this))), null);
    }

    /**
     * Created on first use and reused by every permission check in this class.
     */
    public PermissionsManager getPermissionsManager() {
        if (mPermissionsManager == null) {
            mPermissionsManager = new PermissionsManager(this);
        }
        return mPermissionsManager;
    }

    /**
     * Shown when a permission request is refused.
     */
    private void showPermissionsFailureDialog() {
        MessageDialog.show((AppCompatActivity) AppUtils.getActivity(HybridActivity.this), getString(R.string.title_tip), getString(R.string.message_permission_refuse), getString(R.string.button_done));
    }

    /**
     * Shown for permissions refused earlier. OK opens this app's details page in system settings.
     */
    private void showPermissionsAlreadyDeniedDialog() {
        MessageDialog
                .show((AppCompatActivity) AppUtils.getActivity(HybridActivity.this), getString(R.string.title_tip), "请前往设置->应用->" + getString(R.string.app_name) + "->权限中打开相关权限，否则功能无法正常运行", getString(R.string.button_done), getString(R.string.button_cancel))
                .setOnOkButtonClickListener(new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", AppUtils.getPackageName(getThis()), null));
                        AppUtils.getActivity(getThis()).startActivity(intent);
                        return false;
                    }
                });
    }

    /**
     * Needs storage permission. On success it queues the file with the system download manager and
     * watches for it to finish.
     */
    @Override
    public void onDownLoadFile(String downLoadUrl, String fileName) {
        getPermissionsManager().checkStoragePermission(new PermissionsManager.OnResultListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(getBaseContext(), fileName+"正在下载...", Toast.LENGTH_SHORT).show();
                long id=downloadBySystem(downLoadUrl, fileName);
                // -1 is what downloadBySystem returns when queuing failed, so no listener is
                // registered.
                if (id!=-1) {
                    listenForDownloadComplete(id,fileName);
                }

            }

            @Override
            public void onFailure() {
                showPermissionsFailureDialog();
            }

            @Override
            public void onAlreadyDenied() {
                showPermissionsAlreadyDeniedDialog();
            }
        });

    }

    /**
     * Callback name shared by camera, album, face capture and NFC reads. A new request replaces
     * whatever is pending.
     */
    String jsCallback;
    /**
     * The last tag from onNewIntent. It is cleared after a read is delivered.
     */
    Tag tag;

    /**
     * Checks NFC availability, with "1" asking for the system dialog. The callback is stored only
     * when non-empty, so an empty one keeps the previous callback.
     */
    @Override
    public void onCheckNFC(String useSysDialog, String jsCallback) {
        NfcUtils.NfcCheck(this, "1".equals(useSysDialog));
        if(TextUtils.isEmpty(jsCallback)) return;
        this.jsCallback=jsCallback;

    }
    /**
     * Reads text from the stored tag when NFC is on. The Sentry messages numbered 1 to 5 record
     * how far the call got.
     */
    @Override
    public void onGetNFCData(String jsCallback, String isImmediatelyExec) {
        Sentry.captureMessage("1,"+jsCallback);
        Sentry.captureMessage("2,"+isImmediatelyExec);
        try{
            if(NfcUtils.NfcCheck(this)){
                Sentry.captureMessage("3,开启了nfc功能");
                String text=NfcUtils.readTextFromTag(this, tag, true);
                Sentry.captureMessage("4,读取到了nfc数据,"+text);
                this.jsCallback=jsCallback;
                // With "1" the text is sent now and the tag dropped. Otherwise only the callback
                // is stored, so the next tag read by nfcReader is sent to it.
                if("1".equals(isImmediatelyExec)){
                    Sentry.captureMessage("5,要执行回调函数了");
                    mWebView.evaluateJavascript(jsCallback, Arrays.asList(text),null);
                    tag = null;
                }
            }
        }catch (Exception err){
            // Read errors are reported to Sentry, and no callback is made.
            Sentry.captureMessage("捕获到了nfc打卡的异常, 异常请查看下一跳数据");
            Sentry.captureException(err);
        }
    }

    /**
     * Clearing stops later NFC reads and photo results from reaching the page.
     */
    @Override
    public void onClearNFCDataCallback() {
        jsCallback="";
    }

    /**
     * Needs image permission, then opens ScanActivity and passes the callback and upload flag as
     * extras, which come back with the result.
     */
    public void scanCode(final String callback, final String isNeedUpload) {
        getPermissionsManager().checkImagePermission(new PermissionsManager.OnResultListener() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent(HybridActivity.this, ScanActivity.class);
                intent.putExtra("isNeedUpload",isNeedUpload);
                intent.putExtra("callback",callback);
                startActivityForResult(intent, SCAN_REQUEST_CODE);
            }

            @Override
            public void onFailure() {
                Logger.d("onFailure");
                showPermissionsFailureDialog();
            }

            @Override
            public void onAlreadyDenied() {
                Logger.d("onAlreadyDenied");
                showPermissionsAlreadyDeniedDialog();
            }
        }, true);
    }

    @Override
    public void onScanQrCode(String callback, String isNeedUpload) {
        scanCode(callback, isNeedUpload);
    }

    /**
     * Request codes used by onActivityResult.
     */
    final int SCAN_REQUEST_CODE = 10002;
    private final int REQUEST_TAKE_PHOTO =1010;
    private final int REQUEST_CHOOSE_PHOTO=1011;

    /**
     * No output file is set, so the camera returns its bitmap in the result extras.
     */
    void openCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    void openAlbum(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
    }

    /**
     * Stores the callback, then shows the camera/album sheet for "1" or opens the camera directly
     * for any other value.
     */
    @Override
    public void onTakePhoto(final String callback,final String isShowAlbum) {
        getPermissionsManager().checkImagePermission(new PermissionsManager.OnResultListener() {
            @Override
            public void onSuccess() {
                jsCallback=callback;
                if(isShowAlbum.equals("1")){
                    getBottomSheet().show();
                }else {
                    openCamera();
                }
            }

            @Override
            public void onFailure() {
                Logger.d("onFailure");
                showPermissionsFailureDialog();
            }

            @Override
            public void onAlreadyDenied() {
                Logger.d("onAlreadyDenied");
                showPermissionsAlreadyDeniedDialog();
            }
        }, true);

    }

    /**
     * Asks for location permission at startup and reports the outcome only by toast.
     */
    public void checkLocation() {
        getPermissionsManager().checkLocationPermission(new PermissionsManager.OnResultListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(HybridActivity.this, "定位权限已开启", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure() {
                Toast.makeText(HybridActivity.this, "定位权限授权失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAlreadyDenied() {
                Toast.makeText(HybridActivity.this, "定位权限 授权失败", Toast.LENGTH_LONG).show();
            }
        }, true);
    }

    /**
     * Sends ("lng,lat", timestamp, "1") on success and ("", "", "0") on refusal or no fix. When
     * location services are off, it opens the settings prompt and sends no callback.
     */
    @Override
    public void onGetLocation(final String callback) {
        getPermissionsManager().checkLocationPermission(new PermissionsManager.OnResultListener() {
            @Override
            public void onSuccess() {
                finder = new LocationFinder(getThis());

                // 检查定位接口是否可使用
                if (finder.canGetLocation())
                {
                    double lat = finder.getLatitude();
                    double lng = finder.getLongitude();
                    // A longitude of exactly 0 counts as no fix.
                    if(lng == 0){
                        mWebView.evaluateJavascript(callback, Arrays.asList("", "", "0"), null);
                        return;
                    }
                    // Example: lng 116.4 and lat 39.9 give "116.4,39.9", with longitude first.
                    String lngLat = lng + "," +lat;
                    String timestamp="" + System.currentTimeMillis();
                    mWebView.evaluateJavascript(callback, Arrays.asList(lngLat, timestamp, "1"), null);
                }
                else
                {
                    // 定位接口未打开，跳转定位设置页面
                    SystemUtils.IsToSet((Activity) getThis(), Settings.ACTION_LOCATION_SOURCE_SETTINGS, "定位未开启", "您的定位服务未打开, 无法使用该功能, 请先打开您的定位",false);
                }
            }

            @Override
            public void onFailure() {
                showPermissionsFailureDialog();
                mWebView.evaluateJavascript(callback, Arrays.asList("", "", "0"), null);
            }

            @Override
            public void onAlreadyDenied() {
                showPermissionsAlreadyDeniedDialog();
                mWebView.evaluateJavascript(callback, Arrays.asList("", "", "0"), null);
            }
        }, true);
    }
    boolean requestingLocationUpdates = false;
    LocationFinder finder;
    /**
     * Gives the activity to anonymous listeners, where this means the listener.
     */
    private Context getThis()
    {
        return this;
    }

    /**
     * Parses both times as longs. A parse failure skips storing the token without telling the
     * page.
     */
    @Override
    public void onSetToken(String token, String expireTime, String refreshTime) {
        try {
            LoginUtils.setUserToken(HybridActivity.this, token, Long.parseLong(expireTime), Long.parseLong(refreshTime));
        } catch (Exception e) {

        }
    }

    /**
     * Sends "0" until the sensor helper exists, then sends whatever the helper reports.
     */
    @Override
    public void onSersorRunning(String callback) {
        String running = "0";
        if(sensorControlHelper!=null){
            running=sensorControlHelper.isRunning();
        }
        mWebView.evaluateJavascript(callback, Arrays.asList(running), null);

    }

    /**
     * Opens CameraActivity with the upload URL. The result is handled under
     * TAKEPHOTO2_REQUEST_CODE with its own callback field.
     */
    @Override
    public void onTakePhoto2(final String callback, final String uploadFileUrl) {
        getPermissionsManager().checkImagePermission(new PermissionsManager.OnResultListener() {
            @Override
            public void onSuccess() {
                takePhoto2Callback=callback;
                Intent intent = new Intent(HybridActivity.this, CameraActivity.class);

                intent.putExtra("uploadFileUrl", uploadFileUrl);

                startActivityForResult(intent, TAKEPHOTO2_REQUEST_CODE);
            }

            @Override
            public void onFailure() {

                showPermissionsFailureDialog();
            }

            @Override
            public void onAlreadyDenied() {

                showPermissionsAlreadyDeniedDialog();
            }
        }, true);
    }

    /**
     * Opens CameraActivity in face-compare mode with the page's parameters. The result goes to
     * jsCallback.
     */
    @Override
    public void onTakePhotoFace(final String callback, final String otherParams) {
        getPermissionsManager().checkImagePermission(new PermissionsManager.OnResultListener() {
            @Override
            public void onSuccess() {
                jsCallback=callback;
                Intent intent = new Intent(HybridActivity.this, CameraActivity.class);
                intent.putExtra("faceCompare","1");
                intent.putExtra("faceParams",otherParams);
                startActivityForResult(intent, TAKEPHOTO_FACE_REQUEST_CODE);
            }

            @Override
            public void onFailure() {
                Logger.d("onFailure");
                showPermissionsFailureDialog();
            }

            @Override
            public void onAlreadyDenied() {
                Logger.d("onAlreadyDenied");
                showPermissionsAlreadyDeniedDialog();
            }
        }, true);
    }

    @Override
    public void onGetUserInfoAll(String callback) {
        String userInfo=LoginUtils.getUserInfo(this);
        mWebView.evaluateJavascript(callback, Arrays.asList(userInfo), null);
    }

    /**
     * The ID is read only on Android 8.0 and later. Older versions and refused permission all get
     * an empty string.
     */
    @Override
    public void onGetIMEI(String callback) {
        getPermissionsManager().checkTelephonyServicePermission(new PermissionsManager.OnResultListener() {
            @Override
            public void onSuccess() {
                if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
                    String imei = AppUtils.getIMEI(HybridActivity.this);
                    mWebView.evaluateJavascript(callback, Arrays.asList(imei), null);
                } else {
                    mWebView.evaluateJavascript(callback, Arrays.asList(""), null);
                }
            }

            @Override
            public void onFailure() {
                mWebView.evaluateJavascript(callback, Arrays.asList(""), null);
            }

            @Override
            public void onAlreadyDenied() {
                mWebView.evaluateJavascript(callback, Arrays.asList(""), null);
            }
        });
    }

    /**
     * The helper is created once. The callbacks from the first call are kept, and those passed
     * later are ignored.
     */
    private SensorControlHelper getSensorControlHelper(String listCallback, String searchEndCallback){
        if(sensorControlHelper==null){
            sensorControlHelper=new SensorControlHelper(this,mWebView,listCallback,searchEndCallback);
        }
        return sensorControlHelper;
    }
    // 搜索传感器
    @Override
    public void onSearchSendSensorList(String listCallback, String searchEndCallback) {
        getSensorControlHelper(listCallback,searchEndCallback).initSensorOperator();
        getSensorControlHelper(listCallback,searchEndCallback).searchSensor();
    }

    /**
     * Start and stop do nothing until a search has created the helper.
     */
    @Override
    public void onStartSensor(String callback, String address, String type) {
        if(sensorControlHelper==null){
            return;
        }
        sensorControlHelper.startSensor(callback,address,type);
    }

    @Override
    public void onEndSensor(String callback, String showTip) {
        if(sensorControlHelper==null){
            return;
        }
        sensorControlHelper.stopSensor(callback,showTip);
    }

    /**
     * Registers a receiver for one download ID. The field keeps only the newest receiver, which
     * onDestroy unregisters.
     */
    private void listenForDownloadComplete(final long downloadId, String name) {
        //注册广播监听系统的下载完成事件。
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // each download has a receiver of its own, done once its file is handed on
                    if (id != downloadId) {
                        return;
                    }
                    Toast.makeText(getApplicationContext(), name+ "下载完成!", Toast.LENGTH_LONG).show();
                    unregisterReceiver(this);
                    // Clears the field only if no newer download has replaced it.
                    if (broadcastReceiver == this) {
                        broadcastReceiver = null;
                    }
                    // The ID read here is the same one checked above.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    DownloadManager manager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
                    String type = manager.getMimeTypeForDownloadedFile(downloadId);
                    if (TextUtils.isEmpty(type)) {
                        type = "*/*";
                    }
                    Uri uri = manager.getUriForDownloadedFile(downloadId);
                    if (uri != null) {
                        Intent handlerIntent = new Intent(Intent.ACTION_VIEW);
                        // Lets the viewing app read the download's content URI.
                        handlerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        handlerIntent.setDataAndType(uri, type);
                        context.startActivity(handlerIntent);
                    }
                }
            }
        };
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Queues the URL with the system download manager, sends the HTTP token as the Authorization
     * header and saves to the public Downloads folder. Returns the download ID, or -1 after a
     * toast if anything throws.
     */
    private long downloadBySystem(String downLoadUrl, String fileName) {
        long downloadId=-1;
        try {
            // 使用系统下载器下载
            Uri uri = Uri.parse(downLoadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            String httpToken = LoginUtils.getHttpToken(this);
            request.addRequestHeader("Authorization", httpToken);
            request.allowScanningByMediaScanner(); //允许媒体扫描
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); // 下载中及下载完成后通知栏都显示
            request.setAllowedOverMetered(true);
            request.setVisibleInDownloadsUi(true);
            // Downloads use mobile or Wi-Fi but not roaming, and metered networks are allowed.
            request.setAllowedOverRoaming(false);
            // 设置可用下载网络类型
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            System.out.println("fileName:"+fileName);
            //指定下载目录为公共的下载目录
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = downloadManager.enqueue(request);
            System.out.println("downloadId:"+downloadId);
            return downloadId;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "下载失败, 请重试...", Toast.LENGTH_LONG).show();
            return  downloadId;
        }
    }

    /**
     * Opens the app details page of the system downloads provider. If that activity is missing it
     * opens the general apps list. NEW_TASK is set because the context may not be an activity.
     */
    public static void enableDownloadManager(Context context) {
        try {
            // Open the specific App Info page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch ( ActivityNotFoundException e ) {
            e.printStackTrace();
            // Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The loading spinner starts with each load and stops on finish or error.
     */
    @Override
    public void onLoadStarted(String url) {
        startHudAnimatedWithLoading();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Logger.d("onPageStarted:" + url);
    }

    @Override
    public void onPageFinished(String url) {
        Logger.d("onPageFinished:" + url);
        stopHudAnimated();
    }

    @Override
    public void onReceivedError(WebResourceRequest request, int error_code, String description) {
        stopHudAnimated();
        Logger.d("onReceivedError:" + request.isForMainFrame() + request.getUrl() + error_code + "," + description);
    }

    /**
     * Both NFC methods hand off to NfcUtils.
     */
    @Override
    public String nfcRead(Tag tag){
        return NfcUtils.readTextFromTag(this, tag, true);
    }

    @Override
    public String readText(NdefRecord record) throws UnsupportedEncodingException {
        return  NfcUtils.readTextFromRecord(record);
    }

    private Subscription nfcSubscription;
    /**
     * Reads the tag and delivers its text on the main thread. The subscription is kept so
     * onDestroy can cancel it.
     */
    public void nfcReader(Tag tag){

        nfcSubscription=Observable.just(nfcRead(tag))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        Sentry.captureMessage("我读取到了nfc异常了");
                        Log.i("complete","--");
                    }
                    @Override
                    public void onError(Throwable e) {
                        Sentry.captureMessage("我读取nfc异常了");
                        Sentry.captureException(e);
                        Log.i("error",e.toString());
                    }
                    @Override
                    public void onNext(String nfcData) {
                        if(nfcData!=null){
                            Sentry.captureMessage("1我读取到了nfc的数据:"+nfcData);
                            // With no callback stored, the read text is dropped.
                            if(TextUtils.isEmpty(jsCallback)) return;
                            Sentry.captureMessage("我读取到了nfc的数据:"+nfcData+"--"+jsCallback);
                            mWebView.evaluateJavascript(jsCallback, Arrays.asList(nfcData),null);
                            // The tag is cleared but jsCallback is kept, so the next tag goes to
                            // the same callback.
                            HybridActivity.this.tag = null;
                        }else{
                            Sentry.captureMessage("0我没有读取到nfc的数据,次卡写入可能有问题");
                        }
                    }
                });

    }

    /**
     * Null or already-cancelled subscriptions are skipped.
     */
    private static void unsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }


    /**
     * Returns null on devices without NFC, which both lifecycle methods check for.
     */
    private NfcAdapter getNfcAdapter(){
        return  NfcAdapter.getDefaultAdapter(this);
    }
    /**
     * Foreground dispatch must stop while the activity is paused. It is turned on again in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter=getNfcAdapter();
        if(nfcAdapter==null){
            return;
        }
        nfcAdapter.disableForegroundDispatch(this);

    }
    /**
     * Tells the page it is visible again, then sends tag, NDEF and tech dispatches back to this
     * activity while it is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mWebView.evaluateJavascript("onResume", Arrays.asList(new String[0]), null);
        NfcAdapter nfcAdapter=getNfcAdapter();
        if(nfcAdapter==null){
            return;
        }
        IntentFilter discovery = new IntentFilter();
        discovery.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        discovery.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        discovery.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        // The single-top PendingIntent delivers tags to onNewIntent on this instance instead of
        // starting a new one.
        nfcAdapter.enableForegroundDispatch(
                this,
                PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0),
                new IntentFilter[]{discovery}, NfcUtils.techList);
    }

    /**
     * Handles the camera/album sheet. Each choice closes the sheet before opening its picker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_camera:
                getBottomSheet().cancel();
                openCamera();
                break;
            case R.id.item_album:
                getBottomSheet().cancel();
                openAlbum();
                break;
            case R.id.item_cancel:
                getBottomSheet().cancel();
                break;
        }
    }

    BottomSheetDialog bottomSheetDialog;

    /**
     * Created on first use and reused, so its view is inflated once.
     */
    private BottomSheetDialog getBottomSheet() {
        if (bottomSheetDialog == null) {
            bottomSheetDialog = new BottomSheetDialog(this);
            View view = getLayoutInflater().inflate(R.layout.bottom_sheet_camera, null);
            bottomSheetDialog.setContentView(view);
        }
        return bottomSheetDialog;
    }

    /**
     * Reloads the main URL 500 ms after VPN login succeeds.
     */
    @Override
    public void onLoginVpnSuccess() {
        Log.d("BaseActivity", "onLoginVpnSuccess: ");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoad(mainUrl);
            }
        }, 500);

    }
}
