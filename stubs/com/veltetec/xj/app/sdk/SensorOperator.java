// Stand-in for the vendor SDK's com.veltetec.xj.app.sdk.SensorOperator (not served): instead of
// talking to AIC vibration/temperature sensors over BLE it simulates a few sensors. Discovery posts
// them to the app's handler; ioControl answers each command with a frame computed from the request
// and the simulated sensor's state (shaft speed, probe temperature, battery).
//
// Reply frames: byte 0 head 0x7D, byte 1 0x14 (the 20-byte packet length), byte 2 the command,
// the last byte the CRC, the low byte of the sum of all bytes before it.
//  - 0xD1 (wave): a 20-byte head (3 axis, 4 data type, 5 unit = data type, 6-7 rate, 8-9 point
//    count, both big-endian), two bytes per point (signed, big-endian, counts), then a 20-byte tail
//    beginning with 7D 7D 7D 7D. Total: points * 2 + 40 bytes.
//  - 0xD3 speed (rpm * 10), 0xD6 probe voltage (microvolts), 0xD7 battery (millivolts / 2): a
//    four-byte big-endian integer at byte 3 of a 20-byte frame.
//  - 0xD4 rename: byte 3 is 0x5A when the frame carries a name, 0xA5 otherwise.
package com.veltetec.xj.app.sdk;

import android.content.Context;
import android.os.Handler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SensorOperator {

    /**
     * A simulated sensor: its shaft turns at shaftHz, its probe looks at an object of
     * temperature degrees, and its battery holds batteryMillivolts.
     */
    private static class SimulatedSensor {
        final String name;
        final String mac;
        final double shaftHz;
        final double temperature;
        final int batteryMillivolts;

        SimulatedSensor(String name, String mac, double shaftHz, double temperature, int batteryMillivolts) {
            this.name = name;
            this.mac = mac;
            this.shaftHz = shaftHz;
            this.temperature = temperature;
            this.batteryMillivolts = batteryMillivolts;
        }
    }

    /**
     * The last one advertises no name, as BLE devices may.
     */
    private static final SimulatedSensor[] SENSORS = {
            new SimulatedSensor("AIC-A01", "C8:FD:19:10:00:01", 25.0, 36.5, 3700),
            new SimulatedSensor("AIC-B02", "C8:FD:19:10:00:02", 49.5, 80.0, 3500),
            new SimulatedSensor(null, "C8:FD:19:10:00:03", 12.5, 20.0, 3900),
    };

    private static final byte HEAD = 0x7D;
    private static final int PACKAGE_LENGTH = 20;
    /**
     * The probe gives 10 mV per degree. A command is answered after 50 ms, and each 20-byte packet
     * of a wave takes 2 ms more.
     */
    private static final int MICROVOLTS_PER_DEGREE = 10000;
    private static final int ANSWER_MILLISECONDS = 50;
    private static final int PACKAGE_MILLISECONDS = 2;

    private final Handler _handler;
    private final Set<String> _discovered = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean _discovering = false;
    private volatile SimulatedSensor _connected = null;

    private final Runnable _discoveryEnd = new Runnable() {
        @Override
        public void run() {
            _discovering = false;
            _handler.obtainMessage(2).sendToTarget();
        }
    };

    public SensorOperator(Handler handler, Context context) {
        _handler = handler;
    }

    public Handler get_handler() {
        return _handler;
    }

    /**
     * Posts what=1 with a Sensor for each simulated sensor, then what=2 after milliseconds.
     */
    public void startDiscovery(int milliseconds) {
        _discovering = true;
        for (SimulatedSensor s : SENSORS) {
            _discovered.add(s.mac);
            _handler.obtainMessage(1, new Sensor(s.name, s.mac)).sendToTarget();
        }
        _handler.postDelayed(_discoveryEnd, milliseconds);
    }

    public void stopDiscovery() {
        _handler.removeCallbacks(_discoveryEnd);
        _discovering = false;
    }

    public boolean isDiscovering() {
        return _discovering;
    }

    /**
     * "#OK" for an address found by discovery, an error text otherwise.
     */
    public String open(String address, int timeout) {
        if (_discovered.contains(address)) {
            for (SimulatedSensor s : SENSORS) {
                if (s.mac.equals(address)) {
                    _connected = s;
                    return "#OK";
                }
            }
        }
        return "#DeviceNotFound:" + address;
    }

    public String open(String address, int timeout, int retryTimes) {
        return open(address, timeout);
    }

    public void close() {
        _connected = null;
    }

    /**
     * Answers the command in byte 2 of request after the time the sensor would take; null when no
     * sensor is open, it is closed meanwhile, or the command is unknown.
     */
    public byte[] ioControl(int type, byte[] request, int timeout, int responseLength) throws InterruptedException {
        SimulatedSensor sensor = _connected;
        if (sensor == null) {
            return null;
        }
        byte[] frame;
        switch (request[2] & 0xFF) {
            case 0xD1:
                frame = waveFrame(sensor, request);
                int rate = u16(request, 5);
                int points = u16(request, 7);
                Thread.sleep(ANSWER_MILLISECONDS + points * 1000L / rate + frame.length / PACKAGE_LENGTH * PACKAGE_MILLISECONDS);
                return _connected == sensor ? frame : null;
            case 0xD3:
                frame = valueFrame(request[2], (int) Math.round(sensor.shaftHz * 60 * 10));
                break;
            case 0xD6:
                frame = valueFrame(request[2], (int) Math.round(sensor.temperature * MICROVOLTS_PER_DEGREE));
                break;
            case 0xD7:
                frame = valueFrame(request[2], sensor.batteryMillivolts / 2);
                break;
            case 0xD4:
                boolean named = false;
                for (int i = 3; i < request.length; i++) {
                    named |= request[i] != 0;
                }
                frame = valueFrame(request[2], 0);
                frame[3] = named ? (byte) 0x5A : (byte) 0xA5;
                frame[PACKAGE_LENGTH - 1] = crc(frame, PACKAGE_LENGTH - 1);
                break;
            default:
                return null;
        }
        Thread.sleep(ANSWER_MILLISECONDS);
        return _connected == sensor ? frame : null;
    }

    /**
     * The shaft's vibration: its rotation frequency with the second and third harmonics at half and
     * a quarter of the amplitude. The amplitude falls with the axis number and the data type
     * (acceleration, speed, displacement).
     */
    private static byte[] waveFrame(SimulatedSensor sensor, byte[] request) {
        int axis = request[3];
        int dataType = request[4];
        int rate = u16(request, 5);
        int points = u16(request, 7);
        byte[] frame = new byte[points * 2 + 2 * PACKAGE_LENGTH];
        frame[0] = HEAD;
        frame[1] = PACKAGE_LENGTH;
        frame[2] = request[2];
        frame[3] = request[3];
        frame[4] = request[4];
        frame[5] = request[4];
        System.arraycopy(request, 5, frame, 6, 4);
        double amplitude = 8000.0 / axis / dataType;
        for (int i = 0; i < points; i++) {
            double phase = 2 * Math.PI * sensor.shaftHz * i / rate;
            short count = (short) Math.round(amplitude * (Math.sin(phase) + 0.5 * Math.sin(2 * phase) + 0.25 * Math.sin(3 * phase)));
            frame[PACKAGE_LENGTH + 2 * i] = (byte) (count >> 8);
            frame[PACKAGE_LENGTH + 2 * i + 1] = (byte) count;
        }
        int tail = frame.length - PACKAGE_LENGTH;
        for (int i = 0; i < 4; i++) {
            frame[tail + i] = HEAD;
        }
        frame[frame.length - 1] = crc(frame, frame.length - 1);
        return frame;
    }

    private static byte[] valueFrame(byte command, int value) {
        byte[] frame = new byte[PACKAGE_LENGTH];
        frame[0] = HEAD;
        frame[1] = PACKAGE_LENGTH;
        frame[2] = command;
        frame[3] = (byte) (value >> 24);
        frame[4] = (byte) (value >> 16);
        frame[5] = (byte) (value >> 8);
        frame[6] = (byte) value;
        frame[PACKAGE_LENGTH - 1] = crc(frame, PACKAGE_LENGTH - 1);
        return frame;
    }

    private static byte crc(byte[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
