/*
 * Starts a trip, then feeds GPS speeds and acceleration readings. It checks the exact order of the
 * alert codes that carActivities collects from the broadcasts.
 */
package com.valmenix.datasdk;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * Over-speed (3), crash (1) and hard-brake (2) broadcasts during collection.
 */
public class AlertsTest extends HostTest {

    @Test
    public void overSpeedFromGpsSpeed() throws Exception {
        startCollection();
        // 19 m/s raises nothing and 20 m/s raises over-speeding, so the limit sits between them.
        // The 1.1 s idle lets a new sampled location pass.
        host.location(45, 9, 19f);
        host.idle(1100);
        assertEquals(Collections.emptyList(), carActivities());
        host.location(45, 9, 20f);
        host.await(() -> !carActivities().isEmpty(), 1000);
        assertEquals(Collections.singletonList(NevaConstants.OVER_SPEEDING), carActivities());
    }

    @Test
    public void crashFromLinearAccelerationOrSpeedDrop() throws Exception {
        startCollection();
        host.sensor(Sensor.TYPE_ACCELEROMETER, 90f, 0f, 0f);
        // A single crash is expected even though both sensors report a magnitude of 90. The two
        // readings must not raise one crash each.
        host.sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0f, -90f, 0f);
        host.idle(100);
        assertEquals(Collections.singletonList(NevaConstants.CAR_CRASH), carActivities());

        // The newest sampled speed is compared with the oldest ones at the next location.
        host.location(45, 9, 60f);
        host.idle(1200);
        host.location(45, 9, 5f);
        host.idle(1100);
        host.location(45, 9, 5f);
        host.idle(100);
        // The traced order is: the sensor crash, then over-speeding for 60 m/s, then the
        // speed-drop crash once 5 m/s is compared with the sampled 60.
        assertEquals(Arrays.asList(NevaConstants.CAR_CRASH, NevaConstants.OVER_SPEEDING, NevaConstants.CAR_CRASH),
                carActivities());
    }

    @Test
    public void hardBrakeWhenAccelerationFallsAway() throws Exception {
        startCollection();
        // Twenty steady 5 m/s² readings, followed by a location, raise nothing.
        for (int i = 0; i < 20; i++) {
            host.sensor(Sensor.TYPE_LINEAR_ACCELERATION, 5f, 0f, 0f);
        }
        host.location(45, 9, 10f);
        host.idle(1100);
        assertEquals(Collections.emptyList(), carActivities());

        for (int i = 0; i < 20; i++) {
            // Ten readings with x at 8 and then ten with x at 0 and z at 2 make the acceleration
            // fall away. That is expected to raise exactly one hard brake at the next location.
            host.sensor(Sensor.TYPE_LINEAR_ACCELERATION, i < 10 ? 8f : 0f, 0f, i < 10 ? 0f : 2f);
        }
        host.location(45, 9, 10f);
        host.idle(100);
        assertEquals(Collections.singletonList(NevaConstants.HARD_BRAKE), carActivities());
    }
}
