package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' ActivityRecognitionResult: the probable activities of one
 * detection, carried as an extra of the intent that the activity client's PendingIntent sends.
 * The device's classifier is not rebuilt: whoever plays it puts a result under EXTRA_RESULT.
 */
public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;

    /**
     * Takes only the activity list and copies it, while Play services' constructor also needs
     * detection times.
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<>(probableActivities);
    }

    /** The result that the intent carries, or null when it carries none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        return (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
