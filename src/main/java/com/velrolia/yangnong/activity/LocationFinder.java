/*
 * Reads the newest cached fix from the system LocationManager once, in the constructor. No updates
 * are requested, so the values never change after that. canGetLocation tells whether the GPS or
 * network provider is enabled, and the getters read the stored fix.
 */
package com.velrolia.yangnong.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 从系统 LocationManager 取最近一次的定位结果。
 */
public class LocationFinder {

    private boolean canGetLocation;
    private Location location;

    public LocationFinder(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        canGetLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both providers off, location stays null and both getters return 0.
        if (!canGetLocation) {
            return;
        }
        // 取各个可用定位源中最新的一次定位
        for (String provider : locationManager.getProviders(true)) {
            // getProviders(true) lists only enabled providers. A provider without a cached fix
            // gives null and is skipped, and on equal times the earlier provider's fix is kept.
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /**
     * 没有定位结果时为 0
     */
    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    /**
     * 没有定位结果时为 0
     */
    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }
}
