/*
 * Publishes sensor-data JSON over MQTT: each batch is gzip-compressed and published to the
 * sensor_data topic. The caller's NwCompletion learns whether the publish succeeded or failed. The
 * constructor builds and connects the client once, using the server URI and client id from
 * NevaAppInfo, with automatic reconnect and a persistent session. sharedInstance(Context) creates
 * the single instance, and the no-argument form returns it.
 */
package com.valmenix.datasdk;

import android.content.Context;
import android.util.Log;

import com.valmenix.datasdk.model.NevaAppInfo;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class NwMQTTManager implements NwFactory, MqttCallbackExtended {
    private static final String TAG = "NwMQTTManager";

    private static final Object lock = new Object();
    private static volatile NwMQTTManager instance = null;
    private String topicName = "sensor_data";
    private String clientId, serverURI;
    public static NwMQTTManager sharedInstance(Context context) {
        if(instance == null) {
            synchronized (lock) {
                if(instance == null) {
                    instance = new NwMQTTManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Unlike the other managers, this returns null instead of throwing when no instance has been
     * created yet.
     */
    public static NwMQTTManager sharedInstance() {
        return instance;
    }

    private MqttAndroidClient mqttAndroidClient;
    Context context;

    private NwMQTTManager(Context context) {
        this.context = context;
        serverURI = NevaAppInfo.getInstance(context).getServerUri();
        clientId = NevaAppInfo.getInstance(context).getClientId();
        mqttAndroidClient = new MqttAndroidClient(context, serverURI, clientId, MqttAndroidClient.Ack.AUTO_ACK);
        mqttAndroidClient.setCallback(this);
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // The client reconnects on its own after a dropped link, and the non-clean session asks
        // the broker to keep session state across reconnects.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(false);
        try {
            // connect is asynchronous and no listener is passed, so a connection that fails later
            // is not reported here; only exceptions thrown at call time are printed.
            mqttAndroidClient.connect(mqttConnectOptions);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postSensorData(String sensorData, final NwCompletion completion) {
        // Counts bytes in the platform default charset, while the payload below uses UTF-8.
        Log.i("DataCollection", TAG + ": JSON bytes count: " + sensorData.getBytes().length);

        ByteArrayOutputStream jsonGzip = new ByteArrayOutputStream();
        try {
            byte[] data = sensorData.getBytes("UTF-8");
            OutputStream zipper = new GZIPOutputStream(jsonGzip);
            zipper.write(data);
            // Closing the gzip stream writes its trailer, so the buffer is read only after close
            // to get a complete gzip stream.
            zipper.close();
            Log.i("DataCollection", TAG + ": GZIP bytes count: " + jsonGzip.toByteArray().length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            MqttMessage message = new MqttMessage();
            message.setPayload(jsonGzip.toByteArray());
            // The listener maps the client's result onto the completion; a synchronous
            // MqttException from publish reports failure in the catch below.
            mqttAndroidClient.publish(topicName, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    completion.success();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    completion.failure();
                }
            });
        } catch (MqttException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            e.printStackTrace();
            completion.failure();
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {

    }

    @Override
    public void connectionLost(Throwable cause) {

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
}
