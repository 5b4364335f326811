// Stand-in for the vendor SDK's com.veltetec.xj.app.ble.BluetoothRequest (not served): one request
// of the polling list, with the fields DataRequestThread reads and writes.
package com.veltetec.xj.app.ble;

public class BluetoothRequest {

    public int _requestType;
    public byte[] _requestData;
    public int _responseLength;
    public int _timeoutMilliseconds;
    public int _packageReceiveCount;

    /**
     * The fourth argument is always null in the app and is not kept.
     */
    public BluetoothRequest(int requestType, byte[] requestData, int responseLength, Object unused, int timeoutMilliseconds) {
        _requestType = requestType;
        _requestData = requestData;
        _responseLength = responseLength;
        _timeoutMilliseconds = timeoutMilliseconds;
    }
}
