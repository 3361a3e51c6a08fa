/*
 * Runs one scripted drive through the SDK's public API and prints everything an app would receive.
 * Broadcasts arrive through a local receiver, and location and sensor-map messages through a
 * Messenger registered with the bound service. The first batch the SDK publishes arrives through
 * the broker. Host plays the device, feeding in an activity result, sensor readings and GPS fixes
 * between idle steps. After the batch arrives, the test waits for the app's file list to empty,
 * then reports a still activity and stops collection.
 */
package com.valmenix.datasdk.example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmenix.datasdk.Host;
import com.valmenix.datasdk.NevaConstants;
import com.valmenix.datasdk.NevaSdk;
import com.valmenix.datasdk.model.CarActivity;
import com.valmenix.datasdk.model.NevaUtils;
import com.valmenix.datasdk.model.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

/**
 * Uses the SDK as an app does and prints what the app gets: `mvn -q test -Dtest=NevaSdkExample`,
 * with mosquitto running. Host plays the parts of Android and of the device that Robolectric
 * leaves out.
 */
@RunWith(RobolectricTestRunner.class)
public class NevaSdkExample {
    /**
     * Counts sensor-map messages across handler calls. The handler prints only every tenth one, so
     * the count has to live outside the lambda.
     */
    private int maps = 0;

    @Test
    public void drive() throws Exception {
        Host host = new Host();
        Application app = host.app;
        // Messages that the host's broker subscription receives; later the drive takes the first
        // one as the uploaded batch.
        BlockingQueue<String> broker = host.subscribe();

        // The app: a receiver for the SDK's broadcasts, init, and a client bound to the service.
        IntentFilter filter = new IntentFilter();
        // Unlike HostTest, this filter includes the error action, so a failed collection is
        // printed too.
        for (String action : Arrays.asList(NevaConstants.BROADCAST_DETECTED_ACTIVITY_USER,
                NevaConstants.BROADCAST_DETECTED_ACTIVITY_CAR, NevaConstants.BROADCAST_DATA_COLLECTION_STARTED,
                NevaConstants.BROADCAST_DATA_COLLECTION_STOPPED, NevaConstants.BROADCAST_DATA_COLLECTION_ERROR)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (NevaConstants.BROADCAST_DETECTED_ACTIVITY_USER.equals(intent.getAction())) {
                    UserActivity activity = UserActivity.getUserActivity(intent);
                    System.out.println("broadcast: user activity " + activity.getUserActivityType()
                            + " at " + activity.getConfidence());
                } else if (NevaConstants.BROADCAST_DETECTED_ACTIVITY_CAR.equals(intent.getAction())) {
                    System.out.println("broadcast: car activity " + CarActivity.getCarActivity(intent).getCarActivityType());
                } else {
                    System.out.println("broadcast: " + intent.getAction());
                }
            }
        }, filter);

        NevaSdk.init(app);

        final Messenger client = new Messenger(new Handler(msg -> {
            if (msg.what == NevaConstants.MSG_DATA_COLLECTION_LOCATION) {
                Location location = NevaUtils.obtainLocation(msg.getData());
                System.out.println("client: location " + location.getLatitude() + ", " + location.getLongitude()
                        + " at " + location.getSpeed() + " m/s");
            } else if (msg.what == NevaConstants.MSG_DATA_COLLECTION_MAP) {
                HashMap map = NevaUtils.obtainSensorMap(msg.getData());
                // The post-increment compares the old count, so maps 0, 10 and 20 pass. That
                // prints the 1st, 11th and 21st maps, labelled 1, 11 and 21.
                if (maps++ % 10 == 0) {
                    System.out.println("client: data map " + maps + ": " + map);
                }
            } else {
                System.out.println("client: message " + msg.what);
            }
            return true;
        }));
        NevaSdk.bindDataCollection(app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    // Registers client so that the service sends it location and map messages. A
                    // RemoteException is rethrown unchecked so that the test fails.
                    new Messenger(service).send(NevaUtils.obtainRegisterClientMessage(client));
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // Gives the bind and the client registration time to finish before the device starts
        // producing data.
        host.idle(1000);

        // The device: its classifier sees a vehicle, then a drive of seven seconds speeds up to 20 m/s.
        host.activity(DetectedActivity.IN_VEHICLE, 90);
        host.idle(100);
        // Ticks 0 to 70 make 71 rounds, each ending with idle(100). Fixes come on ticks 0, 10, …,
        // 70, eight in all. Latitude goes from 48.137 to 48.144, and speed, tick/3, goes from 0 to
        // about 23.3 m/s.
        for (int tick = 0; tick <= 70; tick++) {
            host.sensor(Sensor.TYPE_ACCELEROMETER, 0.1f, 0.3f, 9.8f);
            host.sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0.1f, 0.3f, 0.2f);
            if (tick % 10 == 0) {
                host.location(48.137 + tick * 0.0001, 11.575, tick / 3f);
            }
            host.idle(100);
        }

        // Blocks until the first published message arrives, with a limit of 10000 in Host's units.
        host.await(() -> !broker.isEmpty(), 10000);
        // Takes that single message and reads TripID, PartID and the length of the sensor array
        // from its JSON.
        JsonObject batch = JsonParser.parseString(broker.poll()).getAsJsonObject();
        System.out.println("broker: sensor_data, TripID " + batch.get("TripID") + ", PartID " + batch.get("PartID")
                + ", " + batch.getAsJsonArray("sensor").size() + " samples");
        // Waits until the app's private file list is empty, so the line below should print [].
        host.await(() -> app.fileList().length == 0, 3000);
        System.out.println("batch files left after the upload: " + Arrays.toString(app.fileList()));

        // Sends a still result, then the stop call, with idle steps between them so that each is
        // handled before the next and before close.
        host.activity(DetectedActivity.STILL, 90);
        host.idle(500);
        NevaSdk.stopDataCollection(app);
        host.idle(500);
        host.close();
    }
}
