/*
 * Converts between a user-activity broadcast Intent and a UserActivity holding an activity type
 * and a confidence. getUserActivityIntent puts both values in as extras under the type and
 * confidence keys, and getUserActivity reads them back into a new object.
 */
package com.valmenix.datasdk.model;

import android.content.Intent;

import com.valmenix.datasdk.NevaConstants;

public class UserActivity {
    private int confidence = 0;
    /**
     * Starts as NevaConstants.UNKNOWN, so an intent that is not read reports an unknown activity
     * rather than a real type.
     */
    private int userActivityType = NevaConstants.UNKNOWN;

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public int getUserActivityType() {
        return userActivityType;
    }

    public void setUserActivityType(int userActivityType) {
        this.userActivityType = userActivityType;
    }

    public static UserActivity getUserActivity (Intent intent) {
        UserActivity userActivity = new UserActivity();
        // An intent with another action keeps the defaults, confidence 0 and type UNKNOWN; a
        // missing extra falls back to the same default.
        if (intent.getAction().equals(NevaConstants.BROADCAST_DETECTED_ACTIVITY_USER)) {
           userActivity.setConfidence(intent.getIntExtra(NevaConstants.EXTRA_DETECTED_ACTIVITY_CONFIDENCE, 0));
           userActivity.setUserActivityType(intent.getIntExtra(NevaConstants.EXTRA_DETECTED_ACTIVITY_TYPE, NevaConstants.UNKNOWN));
        }
        return userActivity;
    }

    public static Intent getUserActivityIntent(int userActivityType, int confidence) {
        Intent intent = new Intent(NevaConstants.BROADCAST_DETECTED_ACTIVITY_USER);
        // CarActivity uses the same type key for its broadcast, so only the action string tells
        // the two apart.
        intent.putExtra(NevaConstants.EXTRA_DETECTED_ACTIVITY_TYPE, userActivityType);
        intent.putExtra(NevaConstants.EXTRA_DETECTED_ACTIVITY_CONFIDENCE, confidence);
        return intent;
    }
}
