/*
 * A mutable holder with no checks. Fields start at zero, so an unset speed or axis reads as 0.
 */
package com.valmenix.datasdk.model;

/**
 * One reading for the crash and hard-brake checks: a GPS speed in m/s, or the three axes of a
 * linear acceleration in m/s².
 */
public class CrashModel {
    private double gpsSpeed;
    /**
     * The axes are floats like SensorEvent.values, while the speed is a double like Location's.
     */
    private float accelX;
    private float accelY;
    private float accelZ;

    public double getGpsSpeed() {
        return gpsSpeed;
    }

    public void setGpsSpeed(double gpsSpeed) {
        this.gpsSpeed = gpsSpeed;
    }

    public float getAccelX() {
        return accelX;
    }

    public void setAccelX(float accelX) {
        this.accelX = accelX;
    }

    public float getAccelY() {
        return accelY;
    }

    public void setAccelY(float accelY) {
        this.accelY = accelY;
    }

    public float getAccelZ() {
        return accelZ;
    }

    public void setAccelZ(float accelZ) {
        this.accelZ = accelZ;
    }
}
