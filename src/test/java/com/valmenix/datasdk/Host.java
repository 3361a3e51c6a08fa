/*
 * A harness built for each test. The constructor grants fine location, adds the two sensors and
 * pre-binds the MQTT and collection services, so bindService hands out those instances' binders.
 * step drains started-service intents in order into one controller per class, then advances the
 * main looper by the real time elapsed since the previous step. await and idle repeat step. The
 * device-side methods inject locations, sensor events and activity results. close destroys the
 * services, disconnects the subscriber and clears the SDK singletons and LocalBroadcastManager by
 * reflection.
 */
package com.valmenix.datasdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.valmenix.datasdk.model.NevaAppInfo;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * Plays what Robolectric leaves out of Android, and no more: it runs each started service's intent
 * on one instance per service class, hands bound clients that instance's binder and idles the main
 * looper. It also plays the device: two sensors, locations, sensor events and activity results.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order is kept, so close destroys services in the order they were created.
     */
    private final Map<Class<?>, ComponentController<?, ?>> services = new LinkedHashMap<>();
    /**
     * Increases with every startCommand, as the system would number start requests.
     */
    private int startId = 0;
    /**
     * The first step advances the looper by the time since construction.
     */
    private long lastStep = System.currentTimeMillis();
    private MqttClient subscriber;

    public Host() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        // The MQTT service is named by class name. Both binders are fixed here, before any test
        // code calls bindService.
        bindTo(new Intent().setClassName(app, MqttService.class.getName()));
        bindTo(new Intent(app, DataCollectionService.class));
    }

    private void bindTo(Intent intent) throws Exception {
        // service() creates the instance and runs onCreate if needed. onBind is called once, and
        // that binder answers every bind for this intent.
        Service service = (Service) service(Class.forName(intent.getComponent().getClassName())).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ComponentController<?, ?> service(Class<?> type) {
        ComponentController<?, ?> controller = services.get(type);
        if (controller == null) {
            // IntentService subclasses need the intent-service controller, which has handleIntent.
            controller = IntentService.class.isAssignableFrom(type)
                    ? Robolectric.buildIntentService((Class<IntentService>) type).create()
                    : Robolectric.buildService((Class<Service>) type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Runs the services started so far, then what the main looper holds. */
    public void step() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentController<?, ?> controller = service(Class.forName(intent.getComponent().getClassName()));
            // handleIntent and startCommand deliver the controller's intent field, so it is
            // replaced with each started intent.
            field(ComponentController.class, "intent").set(controller, intent);
            if (controller instanceof IntentServiceController) {
                ((IntentServiceController<?>) controller).handleIntent();
            } else {
                ((ServiceController<?>) controller).startCommand(0, ++startId);
            }
        }
        // Android's clock follows the real one, so that handlers and location intervals see time pass.
        long now = System.currentTimeMillis();
        // Paused-looper idling runs every task due within the elapsed span. If 110 ms passed since
        // the last step, tasks posted for up to 110 ms ahead run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
    }

    /** Steps until the condition holds or the time is up; tells whether it holds. */
    public boolean await(BooleanSupplier condition, long millis) throws Exception {
        // At least one step always runs, even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The short sleep lets background threads, such as the sensor looper and MQTT, make
            // progress between steps.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public void idle(long millis) throws Exception {
        // The condition is never true, so this steps for the whole span.
        await(() -> false, millis);
    }

    /** The device's GPS reports a location. */
    public void location(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        // The horizontal and vertical accuracies, 5 and 3, are the values CollectionTest expects
        // in gpsData.
        location.setAccuracy(5f);
        location.setVerticalAccuracyMeters(3f);
        // Both the wall clock and the elapsed-realtime clock are stamped with now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The device's sensor of this type reports a reading. */
    public void sensor(int type, float x, float y, float z) {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // getDefaultSensor returns the shadow sensors added in the constructor, and their events
        // go to every registered listener.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(sensorManager.getDefaultSensor(type), new float[]{x, y, z})
                .setTimestamp(System.nanoTime()).build());
    }

    /**
     * The device's activity classifier sends a result through the PendingIntent that
     * ActivityRecognitionService handed the activity client.
     */
    public void activity(int type, int confidence) throws Exception {
        // Null until ActivityRecognitionService has run, and send would then throw. Callers must
        // init and step first.
        PendingIntent pendingIntent = PendingIntent.getService(app, 0,
                new Intent(app, ActivityRecognitionDetectedService.class), PendingIntent.FLAG_NO_CREATE);
        // The empty intent is filled into the registered one, adding the result extra that
        // ActivityRecognitionDetectedService reads.
        pendingIntent.send(app, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT,
                new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(type, confidence)))));
    }

    /** A subscriber at the broker: each message on the topic sensor_data, gunzipped. */
    public BlockingQueue<String> subscribe() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // Uses the resource URI directly, not NevaAppInfo, so a reflected change to serverUri
        // leaves the subscriber on the real broker.
        subscriber = new MqttClient(app.getString(R.string.neva_mqtt_server_uri), MqttClient.generateClientId(),
                new MemoryPersistence());
        subscriber.connect();
        // Payloads are gzip-compressed and decoded as UTF-8 text.
        subscriber.subscribe("sensor_data", (topic, message) -> messages.add(new String(
                new GZIPInputStream(new ByteArrayInputStream(message.getPayload())).readAllBytes(), "UTF-8")));
        return messages;
    }

    /** Destroys the services and forgets the SDK's singletons, so that the next run starts anew. */
    public void close() throws Exception {
        for (ComponentController<?, ?> controller : services.values()) {
            // destroy runs onDestroy, which for ActivityRecognitionService removes its activity
            // updates.
            controller.destroy();
        }
        if (subscriber != null) {
            subscriber.disconnect();
            subscriber.close();
        }
        Object uploads = field(FileUploadManager.class, "instance").get(null);
        if (uploads != null) {
            ((FileUploadManager) uploads).deactivateForTrip();
        }
        for (Class<?> type : new Class<?>[]{DataCollectionManager.class, FileUploadManager.class,
                NwMQTTManager.class, LocationDataManager.class, SensorDataManager.class, NevaAppInfo.class}) {
            // Clearing each static instance makes the next sharedInstance or getInstance build a
            // fresh object for the next test.
            field(type, "instance").set(null, null);
        }
        // Clearing the static instance drops the receivers registered during this run.
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
    }

    public static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField only finds fields declared on this exact class, and setAccessible opens
        // private ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
