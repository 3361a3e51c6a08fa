/*
 * Uploads one stored batch file: run reads the file and posts its contents through the shared MQTT
 * manager. Once the post succeeds the file is deleted; on failure a new task for the same file is
 * queued with FileUploadManager. Tasks compare equal by file name, which the manager's queue uses
 * to skip duplicates.
 */
package com.valmenix.datasdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

class FileUploadTask implements Runnable, Serializable {
    private static final String TAG = "FileUploadTask";
    private String fileName;
    private Context context;

    public FileUploadTask(String fileName, Context context) {
        this.fileName = fileName;
        this.context = context;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public void run() {
        /** Read data from file and post to network */
        String sensorDataJson = FileManager.readFromFile(fileName, context);
        // The no-argument accessor needs the manager to exist already; FileUploadManager's
        // constructor creates it. run returns before the post completes, and the callbacks below
        // report the outcome.
        NwFactory networkFactory = NwMQTTManager.sharedInstance();
        networkFactory.postSensorData(sensorDataJson, new NwCompletion() {
            @Override
            public void success() {
                Log.i("DataCollection", TAG + ": success posting batch - " + fileName);
                /** As data post was successful, delete the file */
                if(FileManager.deleteFile(context, fileName)) {
                    Log.i("DataCollection", TAG + ": Successfully deleted file [" + fileName + "]");
                } else {
                    Log.i("DataCollection", TAG + ": ERR deleting the file [" + fileName + "]");
                }
            }

            @Override
            public void failure() {
                Log.i("DataCollection", TAG + ": failure posting batch - " + fileName);
                /** As post failed, re-submit the task for later*/
                resubmit();
            }
        });
    }

    /**
     * Submits a fresh task with the same name; the manager drops it if that file is already
     * queued, and restarts the interval if it had stopped.
     */
    private void resubmit() {
        Log.i("DataCollection", TAG + ": resubmit batch - " + fileName);
        FileUploadTask fileUploadTask = new FileUploadTask(fileName, context);
        FileUploadManager.sharedInstance().submitTask(fileUploadTask);
    }

    @Override
    public boolean equals(Object obj) {
        // Tasks are equal when they refer to the same non-empty file name
        if(obj != null) {
            String objFileName = ((FileUploadTask) obj).getFileName();
            String myFileName = getFileName();
            if(!TextUtils.isEmpty(objFileName) && !TextUtils.isEmpty(myFileName)) {
                if (objFileName.equals(myFileName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
