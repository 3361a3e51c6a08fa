/*
 * Queues file-upload tasks and drains them one per tick from a 2-second RxJava interval on the io
 * scheduler, skipping ticks while the device has no connected network. submitTask and
 * batchRemainingFiles add tasks and start the interval if it is stopped; each tick polls one task
 * and runs it. For a whole trip, between activateForTrip and deactivateForTrip, the interval keeps
 * running; outside a trip it stops itself once the queue is empty. queueLock guards the queue, and
 * the instance monitor guards the running flags and the observer.
 */
package com.valmenix.datasdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

class FileUploadManager {
    private static final String TAG = "FileUploadManager";
    /**
     * Delay before the first tick and between ticks; since each tick takes one task, five queued
     * files need at least 10 seconds before all of them have been started.
     */
    private static final int UPLOAD_TASK_PERIOD_MILLIS = 2 * 1000;

    /**
     * Pending uploads in FIFO order; contains relies on FileUploadTask.equals, so a given file
     * name is queued at most once.
     */
    private ArrayDeque<FileUploadTask> taskQueue = new ArrayDeque<>();
    private Object queueLock = new Object();
    private ConnectivityManager connectivityManager;
    private boolean isRunning = false;
    private DisposableObserver<Long> periodicObserver;
    private Observable<Long> periodicObservable;
    /**
     * True between activateForTrip and deactivateForTrip; while it is set, doProcessing does not
     * stop the interval when the queue runs dry.
     */
    private boolean isActivateForTrip = false;
    private static final Object lock = new Object();
    private static volatile FileUploadManager instance = null;
    private Context context = null;

    /**
     * Double-checked locking on lock with the volatile field gives every caller one shared
     * instance; only the context from the first call is kept.
     */
    public static FileUploadManager sharedInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FileUploadManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Lets code without a Context, such as FileUploadTask, reach the instance, but throws
     * IllegalStateException until the Context form has run once.
     */
    public static FileUploadManager sharedInstance() {
        if (null != instance) {
            return instance;
        } else {
            throw new IllegalStateException(FileUploadManager.class.getSimpleName()
                    + " is not initialized, call sharedInstance(Context context) first");
        }
    }

    private FileUploadManager() {

    }

    private FileUploadManager(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Created here so that the MQTT client is connecting before the first upload tick.
        NwMQTTManager.sharedInstance(context);
    }

    public Context getContext() {
        return context;
    }

    public void activateForTrip() {
        Log.i("DataCollection", TAG + ": starting data upload manager for trip");
        isActivateForTrip = true;
        activate();
    }

    /**
     * Builds a fresh interval subscription only when none is running; the observer kept in
     * periodicObserver is what deactivate later disposes. Errors and completion are only logged.
     */
    private synchronized void activate() {
        if (!isRunning) {
            Log.i("DataCollection", TAG + ": starting data upload manager");
            periodicObservable = Observable.interval(UPLOAD_TASK_PERIOD_MILLIS, TimeUnit.MILLISECONDS, Schedulers.io());
            periodicObserver = new DisposableObserver<Long>() {
                @Override
                public void onNext(Long t) {
                    doProcessing();
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("DataCollection", TAG + ": onError:" + e);
                }

                @Override
                public void onComplete() {
                    Log.e("DataCollection", TAG + ": onComplete");
                }
            };
            periodicObservable.subscribeWith(periodicObserver);
        } else {
            Log.e("DataCollection", TAG + ": already started data upload manager");
        }
        // Set on both branches, so a repeated call leaves the running interval untouched.
        isRunning = true;
    }

    public void deactivateForTrip() {
        Log.e("DataCollection", TAG + ":  stopping data upload manager for trip");
        isActivateForTrip = false;
        deactivate();
    }

    /**
     * Disposing the observer cancels the interval so no more ticks reach doProcessing; the queue
     * is kept, so a later submitTask or batchRemainingFiles resumes with what is left.
     */
    private synchronized void deactivate() {
        Log.e("DataCollection", TAG + ":  stopping data upload manager");
        if(periodicObserver != null) {
            Log.i("DataCollection", TAG + ": Cancelling upload task");
            periodicObserver.dispose();
            periodicObserver = null;
        } else {
            Log.e("DataCollection", TAG + ":  No upload task found to be cancelled!!");
        }
        isRunning = false;
    }

    /**
     * Adds the task unless one with the same file name is already queued, then starts the interval
     * if it is stopped; a task resubmitted after a failed post comes back through here and
     * restarts processing after an auto-stop.
     */
    public synchronized void submitTask(final FileUploadTask inTask) {
        synchronized (queueLock) {
            if(!taskQueue.contains(inTask)) {
                taskQueue.add(inTask);
            }
        }
        if(!isRunning && !isQueueEmpty()) {
            Log.i("DataCollection", TAG + " : activating while submitting task");
            activate();
        }
    }

    private FileUploadTask poll() {
        synchronized (queueLock) {
            return taskQueue.poll();
        }
    }

    private boolean isQueueEmpty() {
        synchronized (queueLock) {
            return taskQueue.isEmpty();
        }
    }

    public boolean isRunningForTrip() {
        return isActivateForTrip;
    }

    /**
     * Runs on an io-scheduler thread once per tick. With no active network the tick is skipped and
     * the queue left intact, so uploads wait instead of failing. Otherwise at most one task is
     * taken and run; running only starts an asynchronous post, whose result arrives later.
     */
    private synchronized void doProcessing() {
        Log.e("DataCollection", TAG + ":  Polling Task!!");

        if (connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isConnected()) {
            Log.e("DataCollection", TAG + ":  No internet!! Skipping.");
            return;
        }

        FileUploadTask aTask = poll();
        if(aTask != null) {
            aTask.run();
        }

        // Outside a trip the interval stops as soon as the queue is empty, for example right after
        // the last file has been handed to the network.
        if(!isActivateForTrip && isQueueEmpty()) {
            deactivate();
        }
    }

    /** Batch upload all remaining data
     */
    public synchronized void batchRemainingFiles() {
        Log.i("DataCollection", TAG + ": batchRemainingFiles");
        // Scans the app's private files and queues one task per name starting with
        // FileManager.FILE_PREFIX, skipping names already queued, so files left from an earlier
        // run get uploaded; the interval then starts if anything is pending.
        String[] fileList = context.fileList();
        for(String filename : fileList) {
            if(!TextUtils.isEmpty(filename) && filename.startsWith(FileManager.FILE_PREFIX)) {
                FileUploadTask fileUploadTask = new FileUploadTask(filename, context);
                synchronized (queueLock) {
                    if(!taskQueue.contains(fileUploadTask)) {
                        taskQueue.add(fileUploadTask);
                    }
                }
            }
        }

        if(!isRunning && !isQueueEmpty()) {
            Log.i("DataCollection", TAG + ": batchRemainingFiles : activating");
            activate();
        }
    }
}
