// Stand-in for the Baidu location SDK's LocationClient: hands on to Android's LocationManager
// and delivers fixes on the main looper, at most one per scan span.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private long lastDelivery;
    private Location pending;
    private final Runnable flush = () -> {
        lastDelivery = SystemClock.elapsedRealtime();
        Location location = pending;
        pending = null;
        deliver(location);
    };

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            pending = location;
            handler.removeCallbacks(flush);
            long wait = lastDelivery + option.scanSpan - SystemClock.elapsedRealtime();
            if (wait <= 0) {
                flush.run();
            } else {
                handler.postDelayed(flush, wait);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        lastDelivery = -option.scanSpan;
        for (String provider : providers()) {
            try {
                // With a scan span of 0, the default, updates are requested with no minimum
                // interval and the throttle waits for nothing, so fixes keep arriving until
                // stop(); the Baidu SDK instead treats any span under 1000 ms as a request for a
                // single fix.
                manager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
            } catch (SecurityException e) {
                // Without the location permission no fix comes, as with the SDK.
            }
        }
        requestLocation();
    }

    /**
     * Unlike the SDK, which answers asynchronously through the listener, this gives the listeners
     * the newest cached fix at once, on the caller's thread and outside the scan-span throttle;
     * when no provider has a cached fix, nothing is delivered.
     */
    public void requestLocation() {
        Location best = null;
        for (String provider : providers()) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // No permission, no last fix.
            }
        }
        if (best != null) {
            deliver(best);
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(updates);
        handler.removeCallbacks(flush);
        pending = null;
    }

    private List<String> providers() {
        List<String> all = manager.getAllProviders();
        List<String> used = new ArrayList<>();
        if (option.openGps && all.contains(LocationManager.GPS_PROVIDER)) {
            used.add(LocationManager.GPS_PROVIDER);
        }
        if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            used.add(LocationManager.NETWORK_PROVIDER);
        }
        return used;
    }

    private void deliver(Location location) {
        BDLocation bd = new BDLocation(location.getLatitude(), location.getLongitude(), address(location));
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(bd);
        }
    }

    private String address(Location location) {
        if (!option.needAddress || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list == null || list.isEmpty()) {
                return null;
            }
            Address a = list.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                sb.append(a.getAddressLine(i));
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
