package com.valmenix.datasdk.model;

import android.content.Intent;

/**
 * Type stays 0 unless getCarActivity reads a matching intent.
 */
public class CarActivity {
    private int carActivityType = 0;

    public int getCarActivityType() {
        return carActivityType;
    }

    public void setCarActivityType(int carActivityType) {
        this.carActivityType = carActivityType;
    }

    public static CarActivity getCarActivity (Intent intent) {
        CarActivity userActivity = new CarActivity();
        // Any other action leaves type 0; a matching intent without the extra gets 4.
        if (intent.getAction().equals("neva_car_activity_intent")) {
            userActivity.setCarActivityType(
                    intent.getIntExtra("detected_activity_type",
                            4));
        }
        return userActivity;
    }

    public static Intent getCarActivityIntent(int carActivityType) {
        // Action and key must match what getCarActivity reads.
        Intent intent = new Intent("neva_car_activity_intent");
        intent.putExtra("detected_activity_type", carActivityType);
        return intent;
    }
}
