/*
 * Interface through which collected sample maps and location updates are pushed to a listener.
 */
package com.valmenix.datasdk;

import android.location.Location;

import java.util.HashMap;

interface DataCollectionCallbacks {
    void onDataMapChanged(HashMap sensorHashMap);
    void onLocationDataChanged(Location location);
}
