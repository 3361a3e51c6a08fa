/*
 * Receives activity recognition results on the IntentService worker thread and rebroadcasts every
 * probable activity locally as a user activity intent. When a reading's confidence is above the
 * threshold, it drives trip collection: being in a vehicle starts data collection, and being on
 * foot, still, walking or running stops it. After any such confident reading, remaining files are
 * batched whenever the upload manager is not running for a trip.
 */
package com.valmenix.datasdk;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.valmenix.datasdk.model.UserActivity;

import java.util.List;

public class ActivityRecognitionDetectedService extends IntentService {

    protected static final String TAG = "ActivityDetectedService";
    /**
     * The comparison is strict, so a confidence of exactly 70 only gets broadcast and changes
     * nothing else.
     */
    private static final int CONFIDENCE = 70;

    public ActivityRecognitionDetectedService() {
        super("ActivityDetectedService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when a new activity detection update is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        List<DetectedActivity> detectedActivities = result.getProbableActivities();
        // Activities are handled in list order. A result holding IN_VEHICLE at 80 and STILL at 75
        // would start collection and then stop it again.
        for (DetectedActivity activity : detectedActivities) {
            Log.i(TAG, "Detected activity: " + activity.getType() + ", " + activity.getConfidence());
            broadcastActivity(activity);
        }
    }

    /**
     * Broadcasts the detected activity locally and, when the confidence is high enough,
     * starts or stops data collection depending on the activity type.
     */
    @SuppressLint("MissingPermission")
    private void broadcastActivity(DetectedActivity activity) {
        int type = activity.getType();
        int confidence = activity.getConfidence();

        Intent intent = UserActivity.getUserActivityIntent(type, confidence);
        // Sent for every activity whatever its confidence, so listeners also see low-confidence
        // guesses.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if ( confidence > CONFIDENCE ) {
            // Activity types without a case here leave collection unchanged.
            switch( type ) {
                case DetectedActivity.IN_VEHICLE:
                    NevaSdk.startDataCollection(getApplicationContext());
                    break;
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                    NevaSdk.stopDataCollection(getApplicationContext());
                    break;
            }

            // Runs after every confident reading, including types the switch ignores.
            if ( !FileUploadManager.sharedInstance(getApplicationContext()).isRunningForTrip() ) {
                FileUploadManager.sharedInstance(getApplicationContext()).batchRemainingFiles();
            }
        }
    }
}
