package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationCallback: the SDK overrides onLocationResult.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
