/*
 * Polling thread for one sensor connection. Call init first to open the device, and report failure
 * to the operator's handler. Then start the thread: each loop sleeps _interval ms and sends one
 * round of requests. onPause and onResume only toggle sending, so the loop keeps sleeping while
 * paused. cancel ends the loop and closes the operator.
 */
package com.velrolia.yangnong.utils;

import com.velrolia.yangnong.common.Constants;
import com.veltetec.xj.app.ble.BluetoothRequest;
import com.veltetec.xj.app.sdk.SensorOperator;

import java.util.List;

/**
 * Polling loop. Every _interval ms it sends each request in list order through ioControl and posts
 * the reply as Constants.HANDLER_IOCONTROL (arg1 request type, arg2 packet count). Errors are posted as what=-10000
 * with a text.
 */
public class DataRequestThread extends Thread {

    private int _interval = 1000;

    private String _device = null;

    /**
     * Both flags are volatile because cancel, onPause and onResume are called from other threads
     * than the loop.
     */
    private volatile boolean _stopFlag = false;

    private List<BluetoothRequest> _requests = null;

    private volatile boolean _stopSend = false;

    private SensorOperator _operator = null;

    public DataRequestThread(SensorOperator operator, String device, List<BluetoothRequest> requests, int interval) {

        _operator = operator;

        _interval = interval;

        _device = device;

        _requests = requests;
    }

    public boolean init(int timeout) {
        try {
            String reply = _operator.open(_device, timeout);

            // Only the exact reply "#OK" counts as connected, and any other reply is posted as a
            // failure. A null reply throws, and the catch below posts it.
            if (reply.equals("#OK"))
                return true;
            else {
                _operator.get_handler().obtainMessage(-10000, 0, 0, "连接失败:" + reply).sendToTarget();
            }
        } catch (Exception ex) {
            _operator.get_handler().obtainMessage(-10000, 0, 0, ex.getMessage()).sendToTarget();
        }

        return false;
    }

    public boolean init(int timeout, int retryTimes) {
        try {
            String reply = _operator.open(_device, timeout, retryTimes);

            if (reply.equals("#OK"))
                return true;
            else {
                _operator.get_handler().obtainMessage(-10000, 0, 0, "连接失败:" + reply).sendToTarget();
            }
        } catch (Exception ex) {
            _operator.get_handler().obtainMessage(-10000, 0, 0, ex.getMessage()).sendToTarget();
        }

        return false;
    }

    @Override
    public void run() {

        while (!_stopFlag) {

            try {
                // The sleep comes first, so the first round starts one interval after start. Any
                // exception from a round posts a message and ends the thread for good.
                sleep(_interval);

                send();
            } catch (Exception ex) {
                LogUtil.GetInstance().append(ex);

                _operator.get_handler().obtainMessage(-10000, 0, 0, "异常，数据请求停止：" + ex.getMessage()).sendToTarget();

                break;
            }
        }
    }

    private void send() throws Exception {
        if (!_stopSend) {
            for (BluetoothRequest request : _requests) {
                // Checked before each request, so cancel can stop a round part way through.
                if (_stopFlag)
                    return;

                // The count is reset before the call, and the value posted as arg2 is read only
                // after ioControl returns.
                request._packageReceiveCount = 0;

                byte[] data = _operator.ioControl(request._requestType,
                        request._requestData,
                        request._timeoutMilliseconds,
                        request._responseLength);

                _operator.get_handler().obtainMessage(Constants.HANDLER_IOCONTROL, request._requestType, request._packageReceiveCount, data).sendToTarget();
            }
        }
    }

    /**
     * cancel does not interrupt a sleep in progress, so the loop can take up to one interval to
     * notice the flag.
     */
    public void cancel() {
        _stopFlag = true;

        if (_operator != null)
            _operator.close();
    }

    public void onPause() {
        _stopSend = true;
    }

    public void onResume() {
        _stopSend = false;
    }
}
