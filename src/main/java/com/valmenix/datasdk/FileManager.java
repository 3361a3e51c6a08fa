/*
 * Stores data batches as app-private files named from a prefix, the trip id and the batch id. A
 * batch is converted to a JSON string and written as one serialized Java String object. Reading
 * restores that string, and every failure is reported as an empty result rather than an exception.
 * Files written here must be read with readFromFile, because the content is object-stream data
 * rather than plain text.
 */
package com.valmenix.datasdk;

import android.content.Context;
import android.util.Log;

import com.valmenix.datasdk.model.DataBatch;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class FileManager {

    private static final String TAG = "FileManager";
    static String FILE_PREFIX = "NEVA__";

    public static String getFileName(String tripId, int batchId) {
        // For trip "123" and batch 4 this gives "NEVA__123_4.txt".
        return FILE_PREFIX + tripId + "_" + batchId + ".txt";
    }

    public static boolean deleteFile(Context context, String tripId, int batchId) {
        String fileName = getFileName(tripId, batchId);

        return deleteFile(context, fileName);
    }

    public static boolean deleteFile(Context context, String fileName) {
        // Returns false when the file could not be deleted, for example when it does not exist.
        return context.deleteFile(fileName);
    }

    public static boolean writeToFile(String fileName, DataBatch data, Context context) {
        String dataToWrite = DataBatch.getJson(data);

        Log.i("DataCollection", TAG + ": Writing batch[" + data.getBatchId() + "] to:" + fileName);
        try {
            // MODE_PRIVATE replaces any existing file with the same name.
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(dataToWrite);
            os.close();

            fos.close();
            return true;
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            Log.i("DataCollection", TAG + ": EXCEPTION: write file : fileName:" + fileName + " : FileNotFoundException");

        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.i("DataCollection", TAG + ": EXCEPTION: write file : fileName:" + fileName + " : IOException");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DataCollection", TAG + ": EXCEPTION: write file : fileName:" + fileName + " : Exception");
        }

        // Reached after any exception. The stack trace and a log line are the only other trace of
        // the failure.
        return false;
    }

    public static String readFromFile(String fileName, Context context) {
        String dataToUpload;

        try {
            FileInputStream fis = context.openFileInput(fileName);

            ObjectInputStream is = new ObjectInputStream(fis);
            // A stored object that is not a String throws ClassCastException, which the catch
            // below turns into the empty result.
            dataToUpload = (String) is.readObject();
            is.close();

            fis.close();
        } catch (Exception e) {
            Log.i("DataCollection", TAG + ": EXCEPTION: read file : fileName:" + fileName);
            e.printStackTrace();

            return "";
        }

        // A file that holds a serialized null gives the same empty result as a failed read.
        if (null == dataToUpload) {
            Log.i("DataCollection", TAG + ": ERR: dataToUpload, from file [" + fileName + "], is null!!!");
            return "";
        }

        return dataToUpload;
    }
}
