package com.valmenix.datasdk.model;

import android.content.Intent;

public class UserActivity {
    private int confidence = 0;
    private int userActivityType = 4;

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
        // Other actions keep the field defaults; missing extras fall back to the same 0 and 4.
        if (intent.getAction().equals("neva_user_activity_intent")) {
           userActivity.setConfidence(intent.getIntExtra("detected_activity_confidence", 0));
           userActivity.setUserActivityType(intent.getIntExtra("detected_activity_type", 4));
        }
        return userActivity;
    }

    public static Intent getUserActivityIntent(int userActivityType, int confidence) {
        // Must match getUserActivity; CarActivity uses the same type key, so only the action tells
        // them apart.
        Intent intent = new Intent("neva_user_activity_intent");
        intent.putExtra("detected_activity_type", userActivityType);
        intent.putExtra("detected_activity_confidence", confidence);
        return intent;
    }
}
