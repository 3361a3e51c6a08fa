/*
 * Converts between a car-activity broadcast Intent and a CarActivity holding one integer type:
 * getCarActivityIntent builds the broadcast, and getCarActivity reads it back.
 */
package com.valmenix.datasdk.model;

import android.content.Intent;

import com.valmenix.datasdk.NevaConstants;

public class CarActivity {
    private int carActivityType = 0;

    public int getCarActivityType() {
        return carActivityType;
    }

    public void setCarActivityType(int carActivityType) {
        this.carActivityType = carActivityType;
    }

    public static CarActivity getCarActivity (Intent intent) {
        CarActivity carActivity = new CarActivity();
        // Only an intent with the car broadcast action is read; otherwise the type stays 0. A
        // matching intent without the type extra gets 4 instead.
        if (intent.getAction().equals(NevaConstants.BROADCAST_DETECTED_ACTIVITY_CAR)) {
            carActivity.setCarActivityType(
                    intent.getIntExtra(NevaConstants.EXTRA_DETECTED_ACTIVITY_TYPE,
                            4));
        }
        return carActivity;
    }

    public static Intent getCarActivityIntent(int carActivityType) {
        Intent intent = new Intent(NevaConstants.BROADCAST_DETECTED_ACTIVITY_CAR);
        intent.putExtra(NevaConstants.EXTRA_DETECTED_ACTIVITY_TYPE, carActivityType);
        return intent;
    }
}
