/*
 * Collects fused location updates and keeps the latest fix flattened into a map under the gpsData
 * key, with latitude and longitude in radians and speeds in km/h. startLocationDataCapture resets
 * the map and registers for high-accuracy updates, which arrive on a dedicated handler thread.
 * Each update stores the fix, rewrites the map and notifies the optional listener. getSnapshot and
 * getSnapshotLocation let callers read the latest values at any time.
 */
package com.valmenix.datasdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

class LocationDataManager {
    private static final String TAG = "LocationDataManager";

    private static final String KEY_GPS_DATA = "gpsData";
    private static final String KEY_GPS_LONGITUDE = "locationLongitude";
    private static final String KEY_GPS_LATITUDE = "locationLatitude";
    private static final String KEY_GPS_HORIZONTAL_ACCURACY = "locationHorizontalAccuracy";
    private static final String KEY_GPS_ALTITUDE = "locationAltitude";
    private static final String KEY_GPS_SPEED = "locationSpeed";
    private static final String KEY_GPS_TIMESTAMP = "locationTimestamp";
    private static final String KEY_GPS_HEADING = "locationTrueHeading";
    private static final String KEY_GPS_PROVIDER = "locationProvider";
    private static final String KEY_GPS_AGE = "locationAge";
    private static final String KEY_GPS_SPEED_ACCURACY = "locationSpeedAccuracy";
    private static final String KEY_GPS_VERTICAL_ACCURACY = "locationVerticalAccuracy";
    private static final String KEY_GPS_HEADING_ACCURACY = "locationTrueHeadingAccuracy";

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000; // 1 sec
    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Outer map with the single key gpsData, whose inner HashMap holds the flattened fix; the
     * listener receives this same map object.
     */
    private ConcurrentHashMap<String, HashMap> gpsValueMap = new ConcurrentHashMap<>();
    /**
     * Looper thread on which location callbacks run, so map updates happen off the caller's
     * thread; it is started once, in the constructor.
     */
    private final HandlerThread handlerThread = new HandlerThread("LocationHandlerThread");
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private Location lastLocation;
    private LocationDataListener locationDataListener;
    private static volatile LocationDataManager instance = null;
    private static final Object lock = new Object();

    private Context context = null;

    /**
     * Double-checked locking on lock with the volatile field yields one shared instance; only the
     * context from the first call is kept.
     */
    public static LocationDataManager sharedInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LocationDataManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until sharedInstance(Context) has created the instance.
     */
    public static LocationDataManager sharedInstance() {
        if (null != instance) {
            return instance;
        } else {
            throw new IllegalStateException(LocationDataManager.class.getSimpleName()
                    + " is not initialized, call sharedInstance(Context context) first");
        }
    }

    private LocationDataManager() {

    }

    /**
     * Fills the map with placeholder values before any fix so every key is present, and starts the
     * handler thread before a request can need its looper.
     */
    private LocationDataManager(Context context) {
        this.context = context;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        resetGpsValueMap();
        handlerThread.start();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest location in a batched result is kept; earlier ones in the same
                // result are dropped.
                Location location = locationResult.getLastLocation();

                Log.i("DataCollection", TAG + ": Location: " + location.getLatitude()
                        + "," + location.getLongitude());

                lastLocation = location;
                setMap(location);
            }
        };

        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Log.i("DataCollection", TAG + ": init location request: interval: "+ UPDATE_INTERVAL_IN_MILLISECONDS +
                ", fastestInterval: " + FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS +
                ", priority: " + LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void setLocationDataListener(LocationDataListener locationDataListener) {
        this.locationDataListener = locationDataListener;
    }

    /**
     * Replaces the inner map and writes a blank Location into it, so a new capture never shows
     * values from the previous one.
     */
    private synchronized void resetGpsValueMap() {
        gpsValueMap.clear();
        HashMap gpsData = new HashMap();
        gpsValueMap.put(KEY_GPS_DATA, gpsData);
        setMap(new Location(""));
    }

    /**
     * Runs on the handler thread for real fixes and on the caller's thread from resetGpsValueMap;
     * synchronization keeps the two from interleaving. Existing keys are overwritten in place.
     */
    private synchronized void setMap(Location location) {
        // Stored in radians: 45 degrees becomes about 0.785.
        gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_LATITUDE, Math.toRadians(location.getLatitude()));
        gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_LONGITUDE, Math.toRadians(location.getLongitude()));
        gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_HORIZONTAL_ACCURACY, location.getAccuracy());
        gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_ALTITUDE, location.getAltitude());
        gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_SPEED, getSpeedInKmPh(location.getSpeed()));
        gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_TIMESTAMP, location.getTime());
        gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_HEADING, location.getBearing());
        gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_PROVIDER, location.getProvider());

        // Vertical, speed and bearing accuracy need API 26, so on older devices these keys are
        // never written.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_VERTICAL_ACCURACY, location.getVerticalAccuracyMeters());
            gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_SPEED_ACCURACY, getSpeedInKmPh(location.getSpeedAccuracyMetersPerSecond()));
            gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_HEADING_ACCURACY, location.getBearingAccuracyDegrees());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Age of the fix in milliseconds: elapsed-realtime now minus the fix's
            // elapsed-realtime, both in nanoseconds, divided by 1,000,000; a fix taken
            // 2,500,000,000 ns ago gives 2500 ms.
            gpsValueMap.get(KEY_GPS_DATA).put(KEY_GPS_AGE, (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000);
        }

        // The listener gets the live map, not a copy, on whichever thread called setMap.
        if (locationDataListener != null) {
            locationDataListener.onLocationMapChanged(gpsValueMap);
            locationDataListener.onLocationValueChanged(location);
        }
        Log.i("DataCollection", TAG + ": map: " + gpsValueMap);
    }

    public void startLocationDataCapture() {
        // The reset clears the old fix before new updates can arrive.
        resetGpsValueMap();
        registerLocationUpdates();
        Log.i("DataCollection", TAG + ": start location capture");
    }

    public void stopLocationDataCapture() {
        unregisterLocationUpdates();
        Log.i("DataCollection", TAG + ": stop location capture");
    }

    /**
     * Copies only the outer map; the inner gpsData HashMap is the same object setMap keeps writing
     * to.
     */
    public HashMap getSnapshot() {
        return new HashMap(gpsValueMap);
    }

    /**
     * Null until the first real fix arrives; the placeholder written by a reset is not stored
     * here.
     */
    public Location getSnapshotLocation() {
        return lastLocation;
    }

    @SuppressLint("MissingPermission")
    private void registerLocationUpdates() {
        // Without fine-location permission the request is skipped and only logged, so no updates
        // arrive and the map keeps its placeholder values.
        if(checkPermission()) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, handlerThread.getLooper());
            Log.i("DataCollection", TAG + ": registered for location capture");
        } else {
            Log.e("DataCollection", TAG + ": FINE LOCATION permission not available!!");
        }
    }

    private void unregisterLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    private boolean checkPermission() {
        int permissionState = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return (permissionState == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Converts metres per second to km/h by multiplying by 18/5, that is 3.6: 10 m/s gives 36
     * km/h. Zero or negative input gives 0.
     */
    private float getSpeedInKmPh(float speed) {
        if(speed <= 0f) {
            return 0f;
        }
        return (speed * 18f) / 5f;    // metres per seconds to kilo metres per hour
    }
}
