/*
 * Plays detected activities through Host.activity, which needs the PendingIntent that
 * ActivityRecognitionService registers. For that reason init and a step come first. Outcomes are
 * read from the broadcasts recorded by HostTest: the rebroadcast UserActivity, and the counts of
 * the start and stop broadcasts.
 */
package com.valmenix.datasdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.location.DetectedActivity;
import com.valmenix.datasdk.model.UserActivity;

import org.junit.Test;

/**
 * Detected activities are broadcast; above 70 confidence they start or stop collection.
 */
public class ActivityRecognitionTest extends HostTest {

    /**
     * Keeps the last matching broadcast, so each assertion sees the newest result.
     */
    private UserActivity lastUserActivity() {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (NevaConstants.BROADCAST_DETECTED_ACTIVITY_USER.equals(intent.getAction())) {
                last = intent;
            }
        }
        return UserActivity.getUserActivity(last);
    }

    @Test
    public void confidentResultsStartAndStopCollection() throws Exception {
        NevaSdk.init(host.app);
        // Runs the services that init started, so that the PendingIntent exists before any
        // activity is sent.
        host.step();

        // Exactly 70 is the edge case. The result is still rebroadcast with confidence 70, yet
        // collection must not start.
        host.activity(DetectedActivity.IN_VEHICLE, 70);
        // A missing start can only be shown by waiting, so the test idles instead of awaiting.
        host.idle(300);
        assertEquals(70, lastUserActivity().getConfidence());
        assertEquals(0, count(NevaConstants.BROADCAST_DATA_COLLECTION_STARTED));

        host.activity(DetectedActivity.IN_VEHICLE, 90);
        host.await(() -> count(NevaConstants.BROADCAST_DATA_COLLECTION_STARTED) == 1, 2000);
        assertEquals(DetectedActivity.IN_VEHICLE, lastUserActivity().getUserActivityType());
        assertEquals(90, lastUserActivity().getConfidence());
        assertEquals(1, count(NevaConstants.BROADCAST_DATA_COLLECTION_STARTED));

        // STILL at 90 is enough to stop the collection the vehicle result started.
        host.activity(DetectedActivity.STILL, 90);
        host.await(() -> count(NevaConstants.BROADCAST_DATA_COLLECTION_STOPPED) == 1, 2000);
        assertEquals(DetectedActivity.STILL, lastUserActivity().getUserActivityType());
        assertEquals(1, count(NevaConstants.BROADCAST_DATA_COLLECTION_STOPPED));
    }
}
