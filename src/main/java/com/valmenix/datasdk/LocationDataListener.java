/*
 * Callback contract through which LocationDataManager reports each new fix and its refreshed value
 * map.
 */
package com.valmenix.datasdk;

import android.location.Location;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

interface LocationDataListener {
    void onLocationValueChanged(Location location);
    void onLocationMapChanged(ConcurrentHashMap<String, HashMap> latestLocationValue);
}
