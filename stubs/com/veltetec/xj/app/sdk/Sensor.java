// Stand-in for the vendor SDK's com.veltetec.xj.app.sdk.Sensor (not served): a discovered sensor as
// posted with what=1 by SensorOperator.startDiscovery.
package com.veltetec.xj.app.sdk;

public class Sensor {

    public String Name;
    public String MAC;

    public Sensor(String name, String mac) {
        Name = name;
        MAC = mac;
    }
}
