package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services' ActivityRecognition: only the member that the SDK calls.
 */
public class ActivityRecognition {
    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
