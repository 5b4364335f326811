/*
 * Shared constants held as interface fields: status and connection codes, command bytes and
 * frame-head hex strings for the sensor protocol, handler message codes, frame error codes and
 * asset page URLs.
 */
package com.velrolia.yangnong.common;

/**
 * 常量池
 */
public interface Constants {

    /**
     * Status codes take 0 to 3 and the connection states below take 4 to 6, so those seven values
     * never clash.
     */
    int Start = 0;
    int Finish = 1;
    int Success = 2;
    int Failed = 3;

    //处理蓝牙
    int notConnect = 4;//未连接
    int connected = 5;//已连接
    int disConnected = 6;//连接断开
    String BLEXML = "BLEXML";
    String BLEAddress = "BLEAddress";
    /**
     * Ends with a space, so TOKEN_PREFIX + "abc" yields "Bearer abc".
     */
    String TOKEN_PREFIX = "Bearer ";

    int EveryPackageLen = 20;
    int EveryPackageDelay = 10;

    /**
     * 0xD7 is 215, beyond the byte range, so the cast stores -41; each command byte below is cast
     * the same way.
     */
    byte CMD_Type_GetCharge = (byte) 0xD7;
    byte CMD_Type_GetTemper = (byte) 0xD6;
    /**
     * Each head's last two hex digits match a command byte: d7 GetCharge, d6 GetTemper, d3
     * CaiJiZhuanSu, d2 ReadSensorParams.
     */
    String ChargeHead = "7d14d7";
    String TemperHead = "7d14d6";
    String ShaftsHead = "7d14d3";
    String OtherParaHead = "7d14d2";
    String VibrationHead = "7d7d7d7d";
    //采集转速
    byte CMD_Type_CaiJiZhuanSu = (byte) 0xD3;
    //设置传感器名字命令
    byte CMD_Type_SetSensorName = (byte) 0xD4;
    //设置传感器参数，下发
    byte CMD_Type_SetSensorParams = (byte) 0xD5;
    //读取传感器参数
    byte CMD_Type_ReadSensorParams = (byte) 0xD2;
    //采集命令
    byte CMD_Type_CaiJi = (byte) 0xD1;


    /**
     * Axis values and sensor-type values both start at 0x01, so a byte alone does not tell which
     * set it belongs to.
     */
    byte Sensor_AX_Type_One = 0x01;
    byte Sensor_AX_Type_Two = 0x02;
    byte Sensor_AX_Type_Thress = 0x03;
    byte CMD_Sensor_Type_JiaSuDu = 0x01;
    byte CMD_Sensor_Type_SuDu = 0x02;
    byte CMD_Sensor_Type_WeiYi = 0x03;
    byte CMD_Sensor_Type_All = 0x04;

    String IsNeedLoginAuth = "11300101004";
    int HANDLER_MEASUREMENT_STARTED = 10001;        //开始测量
    int HANDLER_IOCONTROL = 10002;                  //回复IO状态
    int HANDLER_IOCONTROL_SETNAME = 10003;          //设置传感器名称
    int HANDLER_REWRITE_CALIBRATION_CURVE = 10004;  //重新写屏幕校准曲线
    int HANDLER_BLUETOOTH_PAUSED = 10005;           //暂停蓝牙采集
    int HANDLER_CALIBRATION_CURVE_ERROR = 10006;    //校准曲线有问题
    int HANDLER_BLUETOOTH_MEASURE_STOP = 10007;     //蓝牙测量停止
    int HANDLER_READY_TO_REWRITE_CALIBRATION = 10008;   //下发前提醒用户保留校准记录
    int HANDLER_READ_CALIBRATION_CURVE = 10009;     //读取校准曲线
    int HANDLER_CHECK_CALIBRATION_CURVE = 10010;    //检查校准曲线
    int Error_HeaderUnmatch = 1;    //帧头不正确
    int Error_CRCUnmatch = 2;       //CRC不正确
    int Error_LengthUnmatch = 3;    //帧长度不正确
    int Error_CommandUnmatch = 4;   //命令字不正确
    int Error_OtherUnmatch = 5;     //其他错误

    String URL_ERROR_NO_DATA = "file:///android_asset/web/error_no_data.html";
    String URL_ERROR_NO_DATA_PINGSHUO = "file:///android_asset/web/error_no_data_pingshuo.html";
    String URL_ERROR_NO_INTERNET = "file:///android_asset/web/error_no_network.html";
    String pingShuoEnStr = "W5Z2tPMAU9v4MLyjMMu9hNymL0/WjSlZzp2C5OEpKp2a+1wK50C+QFLwT9bzeHqe";
}
