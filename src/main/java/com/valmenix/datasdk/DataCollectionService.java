/*
 * Runs collection as a foreground service controlled by intent actions. The start action replaces
 * any running presenter with a new one, shows the ongoing notification and returns START_STICKY.
 * Any other non-empty action stops collection and the service. Clients bind through a Messenger
 * and register a reply Messenger to receive status, location and data-map messages. Status changes
 * are also sent as local broadcasts. The presenter reports back through the service contract
 * methods, which fan out to both channels.
 */
package com.valmenix.datasdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenix.datasdk.DataCollectionContracts.DataCollectionPresenterContract;
import com.valmenix.datasdk.DataCollectionContracts.DataCollectionServiceContract;

import java.util.HashMap;

public class DataCollectionService extends Service implements
        DataCollectionServiceContract {

    public static final String TAG = "DataCollection";

    private static final int ONGOING_NOTIFICATION_ID = 501;

    private static final String ONGOING_NOTIFICATION_CHANNEL_ID =
            "data_collection_channel";

    /**
     * Its binder is what onBind returns. Incoming messages are handled on the thread that created
     * the handler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler()); // target we publish for clients to send messages to IncomingHandler.
    /**
     * Only one client is held at a time. A new registration replaces the previous one.
     */
    private Messenger mClient; // Messenger of the callee to send message to.
    private DataCollectionPresenterContract mPresenter;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // a sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;

        // A null intent or empty action skips both branches and returns START_NOT_STICKY, leaving
        // collection untouched.
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case NevaConstants.ACTION_START_COLLECTION:
                    startCollection();
                    initiateForeground();
                    return START_STICKY;

                case NevaConstants.ACTION_STOP_COLLECTION:
                // Unknown actions are treated the same as the stop action.
                default:
                    stopCollection();
                    stopForeground(true);
                    stopSelf();
                    break;
            }
        }
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        Toast.makeText(getApplicationContext(), "binding", Toast.LENGTH_SHORT).show();
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Stops collection even when the service ends without a stop action.
        stopCollection();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void initiateForeground() {
        // From Android 8 on, a notification needs an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ONGOING_NOTIFICATION_CHANNEL_ID,
                    getText(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new NotificationCompat.Builder(this, ONGOING_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(getText(R.string.notification_message))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .build();

        // Posts the notification and moves the service to the foreground.
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    @Override
    public void onDataCollectionStarted() {
        sendBroadcast(NevaConstants.BROADCAST_DATA_COLLECTION_STARTED);
        sendMessageToClient(Message.obtain(null, NevaConstants.MSG_DATA_COLLECTION_STARTED, 0, 0));
    }

    @Override
    public void onDataCollectionStopped() {
        sendBroadcast(NevaConstants.BROADCAST_DATA_COLLECTION_STOPPED);
        sendMessageToClient(Message.obtain(null, NevaConstants.MSG_DATA_COLLECTION_STOPPED, 0, 0));
    }

    @Override
    public void onDataCollectionError(int type) {
        sendBroadcast(NevaConstants.BROADCAST_DATA_COLLECTION_ERROR);
        // The error type travels in arg1 of the message.
        sendMessageToClient(Message.obtain(null, NevaConstants.MSG_DATA_COLLECTION_ERROR, type, 0));
    }

    // Required Methods
    @Override
    public void onLocationDataChanged(Location location) {
        Message msg = Message.obtain(null, NevaConstants.MSG_DATA_COLLECTION_LOCATION, 0, 0);
        Bundle bundle = new Bundle();
        // Location is Parcelable, so it can be carried across processes in the bundle.
        bundle.putParcelable(NevaConstants.EXTRA_LOCATION, location);
        msg.setData(bundle);
        sendMessageToClient(msg);
    }

    @Override
    public void onDataMapChanged(HashMap sensorHashMap) {
        Message msg = Message.obtain(null, NevaConstants.MSG_DATA_COLLECTION_MAP, 0, 0);
        Bundle bundle = new Bundle();
        // HashMap is Serializable, so the whole sample map is serialized into the bundle.
        bundle.putSerializable(NevaConstants.EXTRA_DATA_MAP, sensorHashMap);
        msg.setData(bundle);
        sendMessageToClient(msg);
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

/** IPC BEGINS **/

    class IncomingHandler extends Handler { // Handler of incoming messages from clients.

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case NevaConstants.MSG_REGISTER_CLIENT:
                    // The sender's replyTo becomes the target for every later sendMessageToClient
                    // call.
                    mClient = msg.replyTo; // Store the client messenger in the service
                    break;
                case NevaConstants.MSG_UNREGISTER_CLIENT:
                    mClient = null;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void sendMessageToClient(Message msg) {
        try {
            // Without a registered client, messages are silently dropped.
            if (mClient != null) {
                mClient.send(msg);
            }
        } catch (RemoteException e) {
            // If we get here, the client is dead, and we should remove it
            mClient = null;
        }
    }

    /** IPC ENDS **/
/** MVP METHODS BEGINS **/

    private void stopCollection() {
        // Stops and then cleans the current presenter. The reference is kept, so later calls reach
        // the same presenter.
        if (mPresenter != null) {
            mPresenter.stopDataCollection();
            mPresenter.clean();
        }
    }

    private void startCollection() {
        // Any previous presenter is stopped first, so starting twice does not leave two
        // collections running.
        stopCollection();

        mPresenter = new DataCollectionPresenter();
        mPresenter.init(this);
        mPresenter.startDataCollection();
    }

/** MVP METHODS ENDS **/

    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
