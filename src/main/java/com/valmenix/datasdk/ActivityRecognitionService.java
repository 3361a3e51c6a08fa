/*
 * A started service that keeps activity-recognition updates flowing only while it exists. onCreate
 * registers them with the activity client, and onDestroy removes the same PendingIntent. Binding
 * is refused.
 */
package com.valmenix.datasdk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

/**
 * Asks the activity recognition client for updates, delivered to
 * ActivityRecognitionDetectedService, while it lives; NevaSdk.init starts it.
 */
public class ActivityRecognitionService extends Service {

    private static final String TAG = "ActivityRecognition";
    /**
     * Three seconds, passed to requestActivityUpdates as the interval in milliseconds.
     */
    private static final long DETECTION_INTERVAL_IN_MILLISECONDS = 3000;

    private ActivityRecognitionClient activityRecognitionClient;
    private PendingIntent pendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        activityRecognitionClient = ActivityRecognition.getClient(this);
        Intent intent = new Intent(this, ActivityRecognitionDetectedService.class);
        // Request code 0 and this target give a fixed PendingIntent identity. Host.activity and
        // FilesTest look it up again with FLAG_NO_CREATE, so both values must stay in step with
        // them.
        pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        activityRecognitionClient.requestActivityUpdates(DETECTION_INTERVAL_IN_MILLISECONDS, pendingIntent);
        Log.i(TAG, "requested activity updates");
    }

    @Override
    public void onDestroy() {
        // Removal matches by PendingIntent, so it must be the instance created in onCreate.
        activityRecognitionClient.removeActivityUpdates(pendingIntent);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
