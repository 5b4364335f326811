/*
 * Connects a hybrid web page to a Bluetooth sensor. The page scans with searchSensor, starts a
 * measurement with startSensor, stops it with stopSensor and polls isRunning. Scan results, sensor
 * replies and worker-thread outcomes all arrive as Messages on one Handler. Sensor replies are
 * keyed by request id in arg1 (209, 211, 214, 215), are parsed with ReceivedDataAnalysis, and the
 * results go back to named JavaScript callbacks as JSON strings. A non-null _requestor, guarded by
 * _lock, marks a measurement as started or starting. initSensorOperator must succeed before a
 * search or a start, and startSensor must run before any data message, because it creates
 * _analysis.
 */
package com.velrolia.yangnong.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.veltetec.xj.app.ble.BluetoothRequest;
import com.veltetec.xj.app.sdk.Sensor;
import com.veltetec.xj.app.sdk.SensorOperator;
import com.velrolia.yangnong.analysis.ReceivedDataAnalysis;
import com.velrolia.yangnong.common.Constants;
import com.velrolia.yangnong.common.Setting;
import com.velrolia.yangnong.view.HybridWebView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves one web view. It keeps the operator, the active request thread, the analysis
 * object and the callback names between calls.
 */
public class SensorControlHelper {
    private Context context;
    private HybridWebView mWebView;

    // region BLe
    private String _bluetoothAddress;
    private PermissionsManager mPermissionsManager;
    private SensorOperator _operator = null;
    /**
     * Holds "Name~MAC," entries for each distinct sensor found. It is created afresh by
     * initSensorOperator, so the scan handler needs that call to have run first.
     */
    private StringBuilder senserList;

    // 设置默认发射率为0.98
    private float mEmissivity = 0.98f;
    private Setting setting = new Setting();
    // region 分析参数
    private ReceivedDataAnalysis _analysis = null;
    // endregion

    private int mSamplerate = 0;
    private int mSamplepoint = 0;
    /**
     * A digit string set by startSensor. makeRequests sends it plus one in byte 4 of the vibration
     * command, and the vibration JSON echoes it as type2.
     */
    private String _type = "0";
    // endregion

    // H5
    private String sensorResultCallback;
    private ProgressDialog _waitingDialog = null;
    private String sensorListCallback = "";
    private String sensorSearchEndCallback = "";
    /**
     * Guards _requestor and the waiting dialog across the UI thread and the worker threads started
     * below.
     */
    private Object _lock = new Object();
    /**
     * Non-null from the moment startSensor accepts a start until a stop, a disconnect or a failed
     * init clears it. isRunning, searchSensor and startSensor all test it.
     */
    private DataRequestThread _requestor = null;
    private String stopSensorCallback = "";

    /**
     * Both timeouts are handed to DataRequestThread.init. startSensor resets them on every start,
     * to 3000/3000 in calibration mode and to 15000/8000 otherwise.
     */
    private int mTimeStartSum = 15000;
    private int mTimeConnectOut = 8000;
    /**
     * Upper bound that makeRequests applies to the requested sample rate.
     */
    private String mMaxSamplerate = "2560";

    /**
     * This form leaves mWebView unset, so the paths that call evaluateJavascript need the
     * four-argument constructor.
     */
    public SensorControlHelper(Context context) {
        this.context = context;
        sensorResultCallback = "";
    }
    public SensorControlHelper(Context context, HybridWebView webView, String sensorListCallback, String sensorSearchEndCallback) {
        this.context = context;
        this.mWebView = webView;
        this.sensorListCallback = sensorListCallback;
        this.sensorSearchEndCallback = sensorSearchEndCallback;
        sensorResultCallback = "";
    }

    /**
     * Created in a field initializer without an explicit Looper, so it binds to the Looper of the
     * thread that constructs the helper. Toasts and dialogs shown from the callback run on that
     * thread.
     */
    private final Handler _handler = new Handler(new Handler.Callback() {
        // Dispatches on msg.what. Any exception thrown in a branch is caught at the bottom and
        // logged, so a bad message never reaches the Looper.
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if(msg.what == Constants.HANDLER_IOCONTROL) // 收到传感器数据
                {
                    byte[] rawdata;
                    if(msg.obj != null)
                    {
                        // The reply to request 209. Once analysed, the page gets the valid,
                        // absolute-maximum and peak-to-peak values.
                        if(msg.arg1 == 209) { // 振动波形

                            // Locale.US forces a dot as the decimal separator, so
                            // Double.parseDouble can read the formatted text on any device locale.
                            DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
                            // 用一个变量f来接收计算结果
                            double f;
                            float maxYValue;
                            float maxAbsYValue;
                            float fengfengValue;

                            // _analysis is replaced on each startSensor, so this path relies on a
                            // measurement having been started.
                            synchronized (_analysis)
                            {
                                rawdata = (byte[])msg.obj;

                                /* 属性分析*/
                                // 加速度时域波形经过傅里叶变换 得出振动波形频域
                                if (_analysis.getDataFromBLE(rawdata, (byte) msg.arg1) == 0)
                                {
                                    // mSamplerate was set by makeRequests when the request list
                                    // was built, so the wave is scaled with the rate that was sent
                                    // to the sensor.
                                    _analysis.getWaveFloatData(mSamplerate);
                                    maxYValue = _analysis.getValidValue();
                                    maxAbsYValue = _analysis.getFabsMaxValue();
                                    fengfengValue = _analysis.getFengFengValue();
                                    f = _analysis.GetSlope(); // 倾斜度
                                    Double.parseDouble(decimalFormat.format(f));
                                    f = _analysis.GetKurtosis(); // 峭度
                                    Double.parseDouble(decimalFormat.format(f));
                                    f = _analysis.GetWaveFactor();
                                    Double.parseDouble(decimalFormat.format(f));
                                    f = _analysis.GetPeakFactor();
                                    Double.parseDouble(decimalFormat.format(f));
                                    f = _analysis.GetPulseFactor();
                                    Double.parseDouble(decimalFormat.format(f));
                                    f = _analysis.GetClearanceFactor();
                                    Double.parseDouble(decimalFormat.format(f));
                                    f = _analysis.GetKurtosisFactor();
                                    Double.parseDouble(decimalFormat.format(f));
                                    _analysis.getFFTDataArrayX();
                                    _analysis.getFFTDataArrayY();
                                    _analysis.getMaxFD();
                                }
                                else
                                {
                                    return false;
                                }
                                /* end分析*/

                                if (rawdata[5] == 1 || rawdata[5] == 2) // 如果是oldmodel 加速度
                                {
                                }
                            }

                            // Joined with "~". For example, values 1.5, 2.0 and 3.5 give
                            // "1.5~2.0~3.5".
                            String result = maxYValue + "~" + maxAbsYValue + "~" + fengfengValue;
                            // Produces {"type":"vibrate", "type2":"0" ,"value":"1.5~2.0~3.5"} when
                            // _type is "0".
                            String callback = "{\"type\":\"vibrate\", \"type2\":\""+_type+"\" ,\"value\":\"" + result + "\"}";
                            mWebView.evaluateJavascript(sensorResultCallback, Arrays.asList(callback), null);
                        } else if (msg.arg1 == 211) { // 转速
                            rawdata = (byte[]) msg.obj;
                            synchronized (_analysis) {

                                if (_analysis.getDataFromBLE(rawdata,
                                        (byte) msg.arg1) == 0) {
                                    _analysis.getZhuanSu();
                                } else {
                                    // 转速分析失败

                                    return false;
                                }
                            }
                        } else if (msg.arg1 == 214) { // 温度
                            rawdata = (byte[]) msg.obj;

                            // Rounds to two decimals with a dot separator. A raw 36.456 becomes
                            // "36.46" and then the double 36.46.
                            DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
                            double temperature;

                            synchronized (_analysis)
                            {
                                // Reads back the emissivity that startSensor validated and stored.
                                // The cached object must hold a Float for the cast to succeed.
                                mEmissivity = (float)CacheControl.GetInstance().get(CacheControl.Key_Value_Txt_Default_E);
                                if (_analysis.getDataFromBLE(rawdata, (byte) msg.arg1) == 0) {
                                    temperature = _analysis.getTemperature(mEmissivity)[0];
                                    // Only element 1 of the temperature array, rounded, reaches
                                    // the page.
                                    temperature = Double.parseDouble(df.format(_analysis.getTemperature(mEmissivity)[1]));
                                    // Out-of-range readings only raise a toast. The value is still
                                    // sent to the page below.
                                    if (temperature >= 300 || temperature <= -20) {
                                        Toast.makeText(context, "超出传感器测量范围", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    return false;
                                }
                            }
                            // Gives for example {"type":"temp","value":"36.46"}.
                            String callback = "{\"type\":\"temp\",\"value\":\"" + temperature + "\"}";
                            mWebView.evaluateJavascript(sensorResultCallback, Arrays.asList(callback), null);

                        } else if (msg.arg1 == 215) { // 电量
                            rawdata = (byte[]) msg.obj;
                            // The value HexUtil.getInt returns for offset 3, doubled and divided
                            // by 1000. A reading of 1850 gives 3.7. It is only cached and never
                            // sent to the page.
                            double battery = HexUtil.getInt(rawdata, 3) * 2.0 / 1000;
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Power, battery);
                        }
                    }
                } else if (msg.what == Constants.HANDLER_MEASUREMENT_STARTED) { // 开始结束
                    // Sent by the start thread in startSensor, with arg1 1 after the requestor has
                    // started and 0 after init failed.
                    if (_waitingDialog != null) {
                        _waitingDialog.dismiss();
                    }
                    if (msg.arg1 == 1) // 成功开始
                    {
                        // Running_Status is stored as false once a start succeeds, and as true on
                        // stop and on disconnect.
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Running_Status, false);
                        Toast.makeText(context, "开始成功，请采集数据", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(context, "开始失败，请选择正确的传感器设备", Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.what == Constants.HANDLER_IOCONTROL_SETNAME) { // 设置名称结束
                    // The adapter is disabled before the result toast and enabled again after it.
                    BluetoothManager btManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (btManager != null) {
                        BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
                        bluetoothAdapter.disable();
                    }
                    if (_waitingDialog != null) {
                        _waitingDialog.dismiss();
                    }
                    if (msg.arg1 == 1) {
                        Toast.makeText(context, "设置名称成功", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(context, "设置名称失败", Toast.LENGTH_SHORT).show();
                    }

                    if (btManager != null) {
                        BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
                        bluetoothAdapter.enable();
                    }


                } else  if (msg.what == 1) {
                    // 搜索到一个Sensor
                    Sensor scan = (Sensor) msg.obj;

                    // Scans without a name are ignored entirely.
                    if(scan.Name != null) {
                        String result = scan.Name + "~" + scan.MAC;
                        // Skips a "Name~MAC" pair already in the list, so repeated scan hits do
                        // not duplicate entries.
                        if(senserList.indexOf(result) == -1) {
                            senserList.append(result);
                            senserList.append(",");
                        }
                        String list = senserList.toString();
                        // Drops the trailing comma. "A~11,B~22," is sent as "A~11,B~22", and each
                        // call passes the whole list found so far.
                        list = list.substring(0, list.length() - 1);
                        mWebView.evaluateJavascript(sensorListCallback, Arrays.asList(list), null);
                    }


                } else if (msg.what == 2) { // 搜索结束
                    // Calls the page's search-end callback with no arguments.
                    mWebView.evaluateJavascript(sensorSearchEndCallback, Arrays.asList(), null);
                    Toast.makeText(context, "传感器搜索结束", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 3) // 连接断开
                {
                    // Clears the requestor under the lock, so isRunning reports "0" and a new
                    // start is accepted.
                    synchronized (_lock) {
                        if (_requestor != null) {
                            _requestor.cancel();
                            _requestor = null;
                        }
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Running_Status, true);
                    }
                    Toast.makeText(context, "与传感器断开了连接，测量停止，请重新开始测量", Toast.LENGTH_SHORT).show();
                } else if (msg.what == Constants.HANDLER_REWRITE_CALIBRATION_CURVE) // 温度校准回调
                {
                    String noticeMsg = "";
                    try {
                        if (msg.arg1 == 1) {
                            // Takes the text between the first "[" and "]" and removes the colons.
                            // A cached "Probe [AA:BB:CC]" yields "AABBCC", so the curve file is
                            // "AABBCC-temp.txt".
                            String sensorAddress = String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Sensor_Name_Address));
                            sensorAddress = sensorAddress.substring(sensorAddress.indexOf("[") + 1, sensorAddress.indexOf("]")).replace(":", "");
                            // 根据数据路径和数据名字 加载对应曲线
                            String datapath = setting.getData_Media_Director(6);
                            String fileName = sensorAddress + "-temp.txt";
                            if (SystemUtil.isFileExist(datapath, fileName)) {
                                // The curve is loaded only when that file exists in media
                                // directory 6.
                                ReceivedDataAnalysis.getTemperatureCurve(fileName);
                            }
                            noticeMsg = ((String) msg.obj)
                                    + "。已停止测量，重新开始测量将加载新校准曲线";
                        } else {
                            noticeMsg = ((String) msg.obj) + "。已停止测量";
                        }
                        // The toast shows msg.obj as received. The longer noticeMsg goes to the
                        // stop routine as its notice.
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT)
                                .show();
                    } catch (Exception er) {

                        noticeMsg = "写入过程出现异常:" + er.getMessage();

                    } finally {

                        if (_waitingDialog != null) {
                            _waitingDialog.dismiss();
                        }

                        // Runs on success, failure and exception alike. Flag 0 makes the stop
                        // branch reset RPM and call the page's stop callback.
                        stopBluetoothMeasurment("停止", "校准完毕，正在停止测量，请稍后……", noticeMsg, 0);
                    }

                } else if (msg.what == Constants.HANDLER_BLUETOOTH_PAUSED) // 温度校验回调
                {
                    // Both values come from the cache as strings. The calibration point is parsed
                    // as an integer, so a stored "37.5" throws and is only logged by the outer
                    // catch.
                    double tempValue = Double.parseDouble(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Value_Temperature)));
                    // 标准值
                    double standard = Integer.parseInt(String.valueOf(CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration_Point_Value)));
                    double diff = Math.abs(tempValue - standard);
                } else if (msg.what == Constants.HANDLER_CALIBRATION_CURVE_ERROR) {
                    if (_waitingDialog != null) {
                        _waitingDialog.dismiss();
                    }
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                } else if (msg.what == Constants.HANDLER_BLUETOOTH_MEASURE_STOP) { // 停止结束
                    synchronized (_lock) {
                        if (_waitingDialog != null) {
                            _waitingDialog.dismiss();
                        }
                        CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Running_Status, true);
                        // With flag 1 only the dialog and the running status are updated. RPM, the
                        // page callback and the toast are skipped.
                        if (msg.arg2 != 1)
                        {
                            CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_RPM, 0);
                            if (!stopSensorCallback.equals("")) {
                                mWebView.evaluateJavascript(stopSensorCallback, Arrays.asList(), null);
                            }
                            // The success toast appears only when the notice is exactly "1".
                            // stopSensor passes the page's showTip as that notice.
                            if (((String)msg.obj).equals("1")) {
                                Toast.makeText(context, "已成功停止测量", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else if (msg.what == Constants.HANDLER_CHECK_CALIBRATION_CURVE) {
                    Toast.makeText(context, "曲线检测完毕，请查看日志", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                LogUtil.GetInstance().append(ex);
            }
            // Returning false lets Handler's own handleMessage run as well.
            return false;
        }
    });

	/**
	 * Stores the callback before stopping, so the stop branch of the handler can notify the page
	 * when the worker finishes.
	 */
	public void stopSensor(String callback, final String showTip) {
        stopSensorCallback = callback;
		stopBluetoothMeasurment("提示", "正在停止测量, 请稍后...", showTip, 0);
	}

// 在后台线程中停止测量，避免界面卡顿
public void stopBluetoothMeasurment(String title, String message, final String notice, final int flag) {
    // The dialog is shown under the lock. Cancelling the requestor runs on a worker thread, and
    // HANDLER_BLUETOOTH_MEASURE_STOP brings the outcome back to the handler thread.
    synchronized (_lock)
    {
        // Created on the calling thread. The handler dismisses it when the stop message arrives.
        _waitingDialog = ProgressDialog.show(context,
                title, message);
        _waitingDialog.setCancelable(false);
        try {
            new Thread() {
                @Override
                public void run() {
                    synchronized (_lock) {
                        if (_requestor != null) {
                            _requestor.cancel();
                            _requestor = null;
                        }
                    }
                    // arg1 1 marks a normal stop. The notice travels as msg.obj to the handler's
                    // success-toast check.
                    _handler.obtainMessage(Constants.HANDLER_BLUETOOTH_MEASURE_STOP, 1, flag ,notice).sendToTarget();
                }
            }.start();
        } catch (Exception ex) {
            if (_waitingDialog != null) {
                _waitingDialog.dismiss();
            }
            // Runs only if the thread cannot be started. It dismisses the dialog at once and still
            // sends the stop message, with arg1 0 and an error text.
            _handler.obtainMessage(Constants.HANDLER_BLUETOOTH_MEASURE_STOP, 0, flag, "stopBluetoothMeasurment出现异常:" + ex.getMessage()).sendToTarget();
        }
    }
}

    /**
     * Built lazily on first use and then reused for every permission check.
     */
    public PermissionsManager getPermissionsManager() {
        if (mPermissionsManager == null) {
            mPermissionsManager = new PermissionsManager(context);
        }
        return mPermissionsManager;
    }

    /**
     * Must run before searchSensor or startSensor. _operator is only assigned once the location
     * permission check succeeds, and calling this again also clears the found-sensor list.
     */
    public void initSensorOperator()
    {
        senserList = new StringBuilder();

        getPermissionsManager().checkLocationPermission(new PermissionsManager.OnResultListener() {
                    @Override
                    public void onSuccess() {
                        // 权限检查通过
                        try {
                            // The operator is given _handler, so messages it posts are processed
                            // by the callback above. An exception here leaves _operator unchanged.
                            _operator = new SensorOperator(_handler, context);
                        } catch (Exception ex) {

                        }
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onAlreadyDenied() {
                        // 权限申请未通过
                    }
                },
                true);
    }

    // region public
    // 正在采集
    public String isRunning()
    {
        // Returns a string for the web layer. "1" also covers the time while a start is still in
        // init.
        synchronized (_lock)
        {
            if (_requestor != null) {
               return "1";
            } else {
                return "0";
            }
        }
    }

    // 搜索传感器
	public void searchSensor()
    {
        // Scanning is refused while a measurement is active or starting.
        synchronized (_lock) {
            if (_requestor != null) {
                Toast.makeText(context, "正在测量，无法搜索传感器，请先停止测量", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Acts as a toggle: a second call while a scan is running stops it. The scan is started
        // with 5000 passed to startDiscovery.
        if (!_operator.isDiscovering()) {
            Toast.makeText(context, "开始搜素", Toast.LENGTH_SHORT).show();
            (_operator).startDiscovery(5000);
        } else {
            (_operator).stopDiscovery();
        }
    }
    // endregion

    // region private

    /**
     * 组装发送给传感器的请求命令列表
     */
    private List<BluetoothRequest> makeRequests() {
        // Both flags stay false when the cached value is missing or cannot be cast to boolean.
        boolean tempurature_calibration = false;
        boolean enable_rpm = false;
        try
        {
            tempurature_calibration = (boolean)CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration);
        }
        catch (Exception ex)
        {

        }

        List<BluetoothRequest> list = new ArrayList<>();
        byte[] command;
        short sampleRate;
        short sumPoint;
        short sumTime;
        int timeOut;

        // 振动命令
        command = new byte[]{0x7F, 0x14, (byte) 0xD1, 0x01,
                0x01, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
        };

        // Bytes 3 and 4 of the vibration command are overwritten here. A non-numeric _type throws
        // NumberFormatException out to the caller of startSensor.
        command[3] = 0x1;
        command[4] = (byte) (Integer.valueOf(_type) + 1);
        // 此处确定需要采样的 数据
        mSamplerate = Integer.valueOf("2560");
        if (mSamplerate > Integer.valueOf(mMaxSamplerate)) {
            sampleRate = Short.parseShort(mMaxSamplerate);
        } else {
            sampleRate = Short.parseShort("2560");
        }

        // The rate is written big-endian in bytes 5 and 6. 2560 is 0x0A00, giving 0x0A and then
        // 0x00.
        command[5] = (byte) ((sampleRate & 0xff00) >> 8);
        command[6] = (byte) (sampleRate & 0xff);
        // The 1024 points go big-endian into bytes 7 and 8 as 0x04, 0x00. mSamplepoint keeps the
        // same count.
        sumPoint = Short.parseShort("1024");
        mSamplepoint = sumPoint;
        // Two bytes per point gives 2048 bytes of data. recvLength adds 40 bytes, giving 2088.
        int dataLength = sumPoint * 2;
        int recvLength = dataLength + 40; // 再加点头尾
        command[7] = (byte) ((sumPoint & 0xff00) >> 8);
        command[8] = (byte) (sumPoint & 0xff);

        // The expected capture time in milliseconds. 1024 * 1000.0 / 2560 = 400.
        sumTime = (short) (sumPoint * 1000.0 / sampleRate);
        // The number of packets times the per-packet delay, plus the 400 capture time and a fixed
        // 6200. Integer division drops any partial packet.
        timeOut = dataLength / Constants.EveryPackageLen * Constants.EveryPackageDelay + sumTime + 6200;

        // In calibration mode the list holds only the temperature request, and the vibration
        // command built above is not sent.
        if (tempurature_calibration)
        {
            command = new byte[]{0x7F, 0x14, (byte) 0xD6, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
            };
            list.add(new BluetoothRequest(214, command, 20, null, 4000));
        }
        else
        {
            // Sent in this order: vibration, optional RPM, temperature, battery. Each id matches
            // the arg1 values the handler dispatches on.
            list.add(new BluetoothRequest(209, command, recvLength, null, timeOut));

            // 转速功能
            try {
                // The RPM request is added only when the cache holds true for Key_Enable_RPM.
                enable_rpm = (boolean)CacheControl.GetInstance().get(CacheControl.Key_Enable_RPM);
            } catch (Exception ex) {
            }
            if (enable_rpm) {
                command = new byte[]{0x7F, 0x14, (byte) 0xD3, 0x00,
                        0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00,};
                list.add(new BluetoothRequest(211, command, 20, null, 10000));
            }

            // 温度
            command = new byte[]{0x7F, 0x14, (byte) 0xD6, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,};
            list.add(new BluetoothRequest(214, command, 20, null, 4000));

            // 电量
            command = new byte[]{0x7F, 0x14, (byte) 0xD7, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,};
            list.add(new BluetoothRequest(215, command, 20, null, 4000));
        }
        return list;
    }

    /**
     * Stores the result callback first, so it is replaced even when the start is then refused.
     */
    public void startSensor(String callback, String address, String type) {
        sensorResultCallback = callback;

        synchronized (_lock) {
            // Refuses a second start while one is active or still in init.
            if (_requestor != null) {
                Toast.makeText(context, "正在测量，无法开始，请先停止测量", Toast.LENGTH_SHORT).show();
                return;
            }

            // Discovery is stopped before any validation. A null _operator throws here, so
            // initSensorOperator must have succeeded.
            _operator.stopDiscovery();
            if (address == null) {
                Toast.makeText(context, "请先搜索并选择一个传感器", Toast.LENGTH_SHORT).show();
                return;
            }
            _bluetoothAddress = address;
            // Must be set before makeRequests, which reads _type when it builds the vibration
            // command.
            _type = type;
            List<BluetoothRequest> requests = makeRequests();
            float e, roh, c, v, v0;
            try {

                // Checks the current emissivity: 0.98 by default, or the last value read back from
                // the cache. A value outside 0.7 to 1.0 cancels the start before any requestor
                // exists.
                e = mEmissivity;
                roh = Float.parseFloat("50.1");
                c = Float.parseFloat("1.06");
                v = Float.parseFloat("7.9");
                v0 = Float.parseFloat("0.0");
                // 发射率超出范围则阻止测量
                if (e<0.7f||e>1.0f) {
                    Toast.makeText(context,
                            "无效数值，发射率范围为0.7~1.0", Toast.LENGTH_SHORT)
                            .show();
                    return;
                } else {
                    // The handler's temperature branch reads this cached value back.
                    CacheControl.GetInstance().addOrUpdate(CacheControl.Key_Value_Txt_Default_E, e);

                }

            } catch (Exception ex) {
                Toast.makeText(context,
                        "五个分析初始值不正确，请正确填写五个浮点数", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // The cast requires the context passed to the constructor to be an Activity.
            ReceivedDataAnalysis.saveSensorPrams(
                    (Activity) context, _bluetoothAddress, roh, c, v,
                    v0);

            // A fresh analysis object per start. The handler synchronizes on this instance.
            _analysis = new ReceivedDataAnalysis(roh, c, v, v0);
            _analysis.InputTempPrams(address, 0);

            // Assigned under the lock before init runs. isRunning then reports "1", and further
            // starts are rejected until this one ends.
            _requestor = new DataRequestThread(_operator, address, requests, 0);
            _waitingDialog = ProgressDialog.show(context,
                    "开始测量", "开始中，请稍后…");
            _waitingDialog.setCancelable(false);

            boolean tempurature_calibration = false;
            try
            {
                tempurature_calibration = (boolean)CacheControl.GetInstance().get(CacheControl.Key_Tempurature_Calibration);
            }
            catch (Exception ex)
            {

            }
            // Calibration mode uses shorter timeouts to match its single temperature request.
            if (tempurature_calibration)
            {
                mTimeStartSum = 3000;
                mTimeConnectOut = 3000;
            }
            else
            {
                mTimeStartSum = 15000;
                mTimeConnectOut = 8000;
            }
            final DataRequestThread requestor = _requestor;
            new Thread() {
                @Override
                public void run() {
                    // init blocks, so it runs off the UI thread and uses its own copy of the
                    // requestor, which a stop may clear meanwhile. On failure the requestor is
                    // cancelled and cleared, unless a stop did so already, so a new start is
                    // accepted, and HANDLER_MEASUREMENT_STARTED reports the result with arg1 1 or 0.
                    if (requestor.init(mTimeStartSum, mTimeConnectOut)) {
                        requestor.start();
                        // Routes the success to the handler thread, which dismisses the dialog,
                        // stores the running status and shows a toast.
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
            }.start();
        }
    }
    // endregion
}
