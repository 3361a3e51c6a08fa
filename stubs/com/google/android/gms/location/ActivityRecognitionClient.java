package com.google.android.gms.location;

import android.app.PendingIntent;

/**
 * Stand-in for Google Play services' activity recognition client. On a device, Play services
 * classifies the motion and sends each result through the requested PendingIntent; that
 * classifier is not rebuilt here, so results arrive only when something else sends that
 * PendingIntent with a result in it.
 */
public class ActivityRecognitionClient {
    /**
     * Ignores both arguments and returns void, whereas Play services returns a Task.
     */
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
    }
}
