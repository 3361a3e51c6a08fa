/*
 * Stores one data batch in a file named from its trip and batch ids. Only when the write succeeds
 * is that file handed to FileUploadManager as an upload task, so nothing is queued for a batch
 * that never reached storage.
 */
package com.valmenix.datasdk;

import android.content.Context;
import android.util.Log;

import com.valmenix.datasdk.model.DataBatch;

class FileWriteTask implements Runnable {
    private static final String TAG = "FileWriteTask";
    private DataBatch dataBatch;
    private Context context;

    public FileWriteTask(DataBatch dataBatch, Context context) {
        this.dataBatch = dataBatch;
        this.context = context;
    }

    @Override
    public void run() {
        /** Write data to file */
        String fileName = FileManager.getFileName(dataBatch.getTripId(), dataBatch.getBatchId());
        boolean isDataStored = FileManager.writeToFile(fileName, dataBatch, context);
        Log.i("DataCollection", TAG + ": Writing batch["+ dataBatch.getBatchId() +"] to:" + fileName +
                " : status: " + isDataStored);

        /** If data was successfully wrote to file then start upload task */
        if(isDataStored) {
            FileUploadTask uploadDataTask = new FileUploadTask(fileName, context);
            // FileUploadManager must already be created, otherwise this no-argument sharedInstance
            // throws IllegalStateException.
            FileUploadManager.sharedInstance().submitTask(uploadDataTask);
        }
    }
}
