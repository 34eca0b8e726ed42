/*
 * Provides one shared location client that requests high-accuracy fixes with address lookup every
 * 5000 ms and caches the latest latitude, longitude and address in static fields. LocationReceiver
 * writes those fields on each callback, and the getters and hasLocation read them. startLocation
 * creates the client if needed, starts it and asks for a fix; stopLocation zeroes the coordinates
 * and stops the client, which ActivityStack.exit calls during shutdown.
 */
package com.elvetia.attendance.util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.lib.util.Logger;

public class LocationHelper {

    /**
     * Created on first use through double-checked locking in getInstance.
     */
    private static LocationHelper instance;
    private static double latitude;
    private static double longitude;
    /**
     * Stays null until a callback delivers an address.
     */
    private static String address;
    private LocationClient client;
    private LocationReceiver listener = new LocationReceiver();

    public static String getAddress() {
        return address;
    }


    private LocationHelper() {
        if (client == null) {
            createClient();
        }
    }

    public static LocationHelper getInstance() {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                }
            }
        }
        return instance;
    }

    private void createClient() {
        client = new LocationClient(AttendanceApp.getInstance());
        configureClient();
    }

    /**
     * Registers the shared LocationReceiver and sets the options: GPS on, address lookup on, and a
     * 5000 ms scan span for periodic callbacks.
     */
    private void configureClient() {
        client = new LocationClient(AttendanceApp.getInstance());
        client.registerLocationListener(listener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        client.setLocOption(option);
    }

    public void startLocation() {
        Logger.debug(" startLocation() ");
        if (client == null) {
            createClient();
        }
        // start() begins delivery; requestLocation then asks for a fix as long as the client
        // reports started.
        if (!client.isStarted()) {
            client.start();
        }
        if (client != null && client.isStarted())
            client.requestLocation();
    }

    public void stopLocation() {
        Logger.debug(" stopLocation() ");
        // The coordinates are zeroed before stopping, so hasLocation reports false at once.
        latitude = 0;
        longitude = 0;
        if (client != null && client.isStarted()) {
            client.stop();
        }
    }

    /**
     * Both values must be strictly positive, so the 0/0 left by stopLocation or a failed fix
     * counts as no location, and so does any coordinate at or below zero.
     */
    public boolean hasLocation() {
        return (latitude > 0 && longitude > 0);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    private static class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null callback clears the coordinates but keeps the last address.
            if (location == null) {
                latitude = 0;
                longitude = 0;
                return;
            }

            latitude = location.getLatitude();
            longitude = location.getLongitude();

            address = location.getAddrStr();

            // A Double.MIN_VALUE coordinate is treated as no fix, so the coordinates and address
            // are reset.
            if (latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE) {
                latitude = 0;
                longitude = 0;
                address = "";
            }

        }

        @Override
        public void onConnectHotSpotMessage(String s, int i) {
        }
    }
}
