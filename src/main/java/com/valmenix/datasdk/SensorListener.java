/*
 * Implementations are called on SensorDataManager's handler thread, never on the main thread, once
 * per sensor event.
 */
package com.valmenix.datasdk;

import android.hardware.SensorEvent;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SensorDataManager calls onSensorMapChanged first, then onSensorValueChanged, passing its live
 * map.
 */
interface SensorListener {
    void onSensorValueChanged(SensorEvent sensorEvent);
    void onSensorMapChanged(ConcurrentHashMap<String, HashMap> latestSensorValue);
}
