/*
 * A process-wide singleton that listens to the accelerometer and linear-acceleration sensors on
 * its own looper thread. Every event becomes a fresh x, y, z and timestamp map, stored under its
 * sensor's key in a concurrent map. The listener is then given both the map and the raw event.
 * sharedInstance(Context) must run once before the no-argument form. Collection runs between
 * startMotionDataCapture and stopMotionDataCapture. Readers on other threads take copies with
 * getSnapshot.
 */
package com.valmenix.datasdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest accelerometer and linear-acceleration readings in a map, one entry per sensor,
 * and notifies one optional listener on every event.
 */
class SensorDataManager implements SensorEventListener {
    private static final String TAG = "SensorDataManager";

    /**
     * These strings are the keys readers see in snapshots. CollectionTest reads
     * "accelerometerData", "linearAccelerationData" and "x" literally, so renaming them changes
     * the data format.
     */
    private static final String KEY_ACCELEROMETER = "accelerometerData";
    private static final String KEY_LINEAR_ACCELERATION = "linearAccelerationData";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_Z = "z";
    private static final String KEY_TIMESTAMP = "timestamp";

    /**
     * Each event puts a new inner HashMap for its sensor, so a snapshot keeps the readings it
     * was taken with.
     */
    private ConcurrentHashMap<String, HashMap> sensorValueMap = new ConcurrentHashMap<>();
    /**
     * Sensor events arrive on this thread's looper.
     */
    private final HandlerThread handlerThread = new HandlerThread("SensorEventHandlerThread");
    private Handler handler;
    private SensorManager sensorManager;
    private SensorListener sensorListener;
    /**
     * The double-checked locking needs volatile here. Without it, another thread could see the
     * reference before the constructor's writes.
     */
    private static volatile SensorDataManager instance = null;
    private static final Object lock = new Object();

    /**
     * Only the first call's context is used, to look up the sensor service. Later calls ignore
     * their argument and return the existing instance.
     */
    public static SensorDataManager sharedInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SensorDataManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until the Context form has created the instance.
     */
    public static SensorDataManager sharedInstance() {
        if (null != instance) {
            return instance;
        } else {
            throw new IllegalStateException(SensorDataManager.class.getSimpleName()
                    + " is not initialized, call sharedInstance(Context context) first");
        }
    }

    private SensorDataManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The thread must be started first, because HandlerThread.getLooper returns null for a
        // thread that is not alive.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void setSensorListener(SensorListener sensorListener) {
        this.sensorListener = sensorListener;
    }

    public void startMotionDataCapture() {
        // Cleared first so readings from an earlier capture are not reported as current.
        sensorValueMap.clear();
        registerSensorListener(Sensor.TYPE_ACCELEROMETER);
        registerSensorListener(Sensor.TYPE_LINEAR_ACCELERATION);
        Log.i("DataCollection", TAG + ": start motion capture");
    }

    public void stopMotionDataCapture() {
        // One call removes this listener from both sensors. The map keeps its last entries until
        // the next start clears them.
        sensorManager.unregisterListener(this);
        Log.i("DataCollection", TAG + ": stop motion capture");
    }

    /**
     * A new outer map holding the latest reading of each sensor that has reported one.
     */
    public HashMap getSnapshot() {
        // Empty until a sensor reports after start. A sensor that is missing on the device never
        // gets a key.
        return new HashMap(sensorValueMap);
    }

    private void registerSensorListener(int sensorType) {
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        if (sensor != null) {
            // Passing the handler delivers callbacks on handlerThread rather than the main thread,
            // at the SENSOR_DELAY_GAME rate.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, handler);
        } else {
            // A missing sensor is only logged. The other sensor still registers, and only its key
            // will appear.
            Log.e("DataCollection", TAG + ": no sensor of type " + sensorType + "!!");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        HashMap values = new HashMap();
        // Indexes 0 to 2 hold the x, y and z axes for both registered sensor types.
        values.put(KEY_X, sensorEvent.values[0]);
        values.put(KEY_Y, sensorEvent.values[1]);
        values.put(KEY_Z, sensorEvent.values[2]);
        values.put(KEY_TIMESTAMP, sensorEvent.timestamp);
        // Any type other than linear acceleration lands under the accelerometer key. Only these
        // two types are ever registered.
        sensorValueMap.put(sensorEvent.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION
                ? KEY_LINEAR_ACCELERATION : KEY_ACCELEROMETER, values);

        if (sensorListener != null) {
            // The live map is passed, not a copy, and this runs on handlerThread. The listener may
            // therefore see entries change after the call.
            sensorListener.onSensorMapChanged(sensorValueMap);
            sensorListener.onSensorValueChanged(sensorEvent);
        }
    }

    /**
     * Accuracy changes are ignored, and readings are stored whatever their accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
