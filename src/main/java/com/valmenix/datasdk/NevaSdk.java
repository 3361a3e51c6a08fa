/*
 * Entry point that apps call to drive the SDK. init loads app info, starts the activity
 * recognition service and queues any stored batch files for upload. Start and stop send action
 * intents to DataCollectionService, and bind attaches a ServiceConnection to it.
 */
package com.valmenix.datasdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.annotation.RequiresPermission;

import com.valmenix.datasdk.model.NevaAppInfo;

public class NevaSdk {


    /**
     * App info is loaded first, so the MQTT manager created through FileUploadManager can read its
     * server URI and client id.
     */
    public static void init(Context context) {
        initNevaInfo(context);
        initActivityRecognition(context);
        batchRemainingData(context);
    }

    private static void initActivityRecognition(Context context) {
        
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        context.startService(intent);

    }

    private static void initNevaInfo(Context context) {
        NevaAppInfo.getInstance(context);
    }

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public static void startDataCollection(Context context) {
        initNevaInfo(context);
        Intent intent = new Intent(context, DataCollectionService.class);
        intent.setAction(NevaConstants.ACTION_START_COLLECTION);
        context.startService(intent);
    }

    public static void bindDataCollection(Context context, ServiceConnection connection) {
        initNevaInfo(context);
        Intent intent = new Intent(context, DataCollectionService.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stopping also goes through startService, carrying the stop action in place of the start
     * action.
     */
    public static void stopDataCollection(Context context) {
        Intent intent = new Intent(context, DataCollectionService.class);
        intent.setAction(NevaConstants.ACTION_STOP_COLLECTION);
        context.startService(intent);
    }

    /** Reads all data files and upload them */
    private static void batchRemainingData(Context context) {
        initNevaInfo(context);
        FileUploadManager.sharedInstance(context).batchRemainingFiles();
    }
}
