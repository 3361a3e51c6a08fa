/*
 * Binds a Messenger client to the collecting service and starts a trip. It then plays one reading
 * from each sensor and one GPS fix. It checks the foreground notification, the messages the client
 * receives and the sampling rate. It also checks that samples stop after stopDataCollection. A
 * client that unregisters before the start must receive nothing.
 */
package com.valmenix.datasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.valmenix.datasdk.model.NevaUtils;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Start and stop of collection, and the live events that a bound client gets.
 */
public class CollectionTest extends HostTest {
    /**
     * The list is copy-on-write because the handler adds while the test thread filters.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    /**
     * Each message is copied, because the looper recycles the original after the handler returns.
     */
    private final Messenger client = new Messenger(new Handler(msg -> messages.add(Message.obtain(msg))));
    private Messenger service;

    private void bindClient() throws Exception {
        NevaSdk.bindDataCollection(host.app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // The register message is sent before service is set, so once await sees
                    // service, registration has already been sent.
                    new Messenger(binder).send(NevaUtils.obtainRegisterClientMessage(client));
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
                service = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // The connection callback runs from the main looper, which only moves forward while await
        // steps.
        host.await(() -> service != null, 2000);
    }

    private List<Message> messages(int what) {
        return messages.stream().filter(msg -> msg.what == what).collect(Collectors.toList());
    }

    @Test
    public void collectsSensorsAndLocationEvery100msUntilStopped() throws Exception {
        bindClient();
        startCollection();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id, the notification id 501 and the title must match what the service posts.
        // "android.title" is Notification.EXTRA_TITLE.
        assertNotNull(notifications.getNotificationChannel("data_collection_channel"));
        assertEquals("Trip recording", shadowOf(notifications).getNotification(501).extras.getString("android.title"));
        assertTrue(shadowOf(shadowOf(notifications).getNotification(501).contentIntent).isImmutable());

        host.sensor(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 9.8f);
        host.sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0.5f, 0f, 0f);
        host.location(45, 90, 10f);
        // One second should give about ten map messages at the 100 ms rate.
        host.idle(1000);

        assertEquals(1, messages(NevaConstants.MSG_DATA_COLLECTION_STARTED).size());
        List<Message> locations = messages(NevaConstants.MSG_DATA_COLLECTION_LOCATION);
        Location location = NevaUtils.obtainLocation(locations.get(locations.size() - 1).getData());
        assertEquals(45, location.getLatitude(), 1e-9);

        List<Message> maps = messages(NevaConstants.MSG_DATA_COLLECTION_MAP);
        HashMap first = NevaUtils.obtainSensorMap(maps.get(0).getData());
        HashMap last = NevaUtils.obtainSensorMap(maps.get(maps.size() - 1).getData());
        // Sensor values stay boxed Floats, so they compare equal to 1f and 0.5f.
        assertEquals(1f, ((HashMap) last.get("accelerometerData")).get("x"));
        assertEquals(0.5f, ((HashMap) last.get("linearAccelerationData")).get("x"));
        HashMap gps = (HashMap) last.get("gpsData");
        // Location values are converted before they reach the map. Latitude 45 and longitude 90
        // become π/4 and π/2, so they are in radians. A speed of 10 m/s becomes 36, which is 10 ×
        // 3.6. The accuracies 5 and 3 come from Host.location.
        assertEquals(Math.PI / 4, (double) gps.get("locationLatitude"), 1e-9);
        assertEquals(Math.PI / 2, (double) gps.get("locationLongitude"), 1e-9);
        assertEquals(36f, (float) gps.get("locationSpeed"), 1e-4);
        assertEquals(5f, gps.get("locationHorizontalAccuracy"));
        assertEquals(3f, gps.get("locationVerticalAccuracy"));
        long span = (long) ((HashMap) last.get("metaData")).get("loggingTimestamp")
                - (long) ((HashMap) first.get("metaData")).get("loggingTimestamp");
        // The mean gap is the span divided by (messages − 1), and it must be within 20 ms of 100.
        assertEquals(100, span / (maps.size() - 1), 20);

        NevaSdk.stopDataCollection(host.app);
        assertTrue(host.await(() -> count(NevaConstants.BROADCAST_DATA_COLLECTION_STOPPED) == 1, 2000));
        assertEquals(1, messages(NevaConstants.MSG_DATA_COLLECTION_STOPPED).size());
        int samples = messages(NevaConstants.MSG_DATA_COLLECTION_MAP).size();
        host.idle(500);
        // The count of map messages taken at stop must not grow in the next 500 ms.
        assertEquals(samples, messages(NevaConstants.MSG_DATA_COLLECTION_MAP).size());
    }

    @Test
    public void unregisteredClientGetsNoMessages() throws Exception {
        bindClient();
        service.send(NevaUtils.obtainUnregisterClientMessage(client));
        // Delivers the unregister message before collection starts.
        host.step();
        startCollection();
        host.idle(300);
        assertEquals(1, count(NevaConstants.BROADCAST_DATA_COLLECTION_STARTED));
        // Not even the started message arrives, although the broadcast went out.
        assertTrue(messages.isEmpty());
    }
}
