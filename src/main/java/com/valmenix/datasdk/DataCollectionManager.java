/*
 * Singleton that samples merged sensor and location snapshots every 100 ms during a trip. It
 * forwards each sample to a listener and groups samples into numbered batches that are written to
 * files. The sensor and location managers push events into it as listener callbacks, and these
 * events feed crash, over-speed and hard-brake checks whose alerts go out as local broadcasts.
 * startDataCollection sets the trip id before sampling counts, since doProcessing skips ticks
 * while it is null. stopDataCollection flushes the partial batch, clears the trip and stops
 * capture. Two bounded buffers, of GPS speeds and of linear accelerations, are shared between
 * threads through synchronized methods.
 */
package com.valmenix.datasdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valmenix.datasdk.model.CarActivity;
import com.valmenix.datasdk.model.CrashModel;
import com.valmenix.datasdk.model.DataBatch;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class DataCollectionManager implements SensorListener, LocationDataListener {

    private static final String TAG = "DataCollectionManager";

    private static final String KEY_META_DATA = "metaData";
    private static final String KEY_META_TIMESTAMP = "loggingTimestamp";
    private static final int CURRENT_BATCH_TIME_INTERVAL_MILLIS = 5000;
    private static final int SENSOR_READING_TASK_PERIOD_MILLIS = 100;
    /**
     * 5000 / 100 gives 50 samples per batch, so each full batch file covers about five seconds of
     * ticks.
     */
    private int inferredBatchSize =
            CURRENT_BATCH_TIME_INTERVAL_MILLIS / SENSOR_READING_TASK_PERIOD_MILLIS;

    /**
     * Kept so that stopDataCollection can dispose the interval. It is null once collection has
     * been stopped.
     */
    private DisposableObserver<Long> periodicObserver;
    private Observable<Long> periodicObservable;

    private String currentTripId = null;
    /**
     * Incremented before each write, so the first file of a trip is batch 1. Trip id plus batch id
     * name the file.
     */
    private int batchId = 0;

    /**
     * Null means no samples are pending. It is created lazily on the first tick after a write.
     */
    private ArrayList<HashMap> currentBatch = null;

    /**
     * Compared against Location.getSpeed, which is in metres per second: 19.44 m/s is about 70
     * km/h.
     */
    private static final double SPEED_LIMIT = 19.44;
    /**
     * In milliseconds. After a hard-brake alert, further hard-brake checks are skipped for this
     * long.
     */
    private static final long HARD_BRAKE_THRESHOLD = 2000;

    /**
     * Reused snapshot of crashModels, so the crash check can iterate without holding the lock.
     */
    private ArrayList<CrashModel> tempCrashModels = new ArrayList<>();
    /**
     * Holds up to 55 GPS speeds, oldest first. Entries are added on each sampling tick that has a
     * location.
     */
    private ArrayDeque<CrashModel> crashModels = new ArrayDeque<>();

    private ArrayList<CrashModel> tempHardBrakeModels = new ArrayList<>();
    /**
     * Holds up to 20 linear-acceleration readings, oldest first. Entries are added on each sensor
     * event.
     */
    private ArrayDeque<CrashModel> hardBrakeModels = new ArrayDeque<>();

    /**
     * Starts at 0, so the first location update is always allowed to run the hard-brake check.
     */
    private long hardBrakeTimeStamp = 0;

    private DataCollectionCallbacks mListener;

    private Context context = null;

    private static volatile DataCollectionManager instance = null;
    private static final Object lock = new Object();
    /**
     * Double-checked locking on a volatile field creates one instance. Only the context from the
     * first call is kept, and later calls ignore their argument.
     */
    public static DataCollectionManager sharedInstance(Context context) {
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = new DataCollectionManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Calling the context-taking sharedInstance first sets up each manager singleton, so the
     * no-argument sharedInstance calls used elsewhere have one to return. The manager then
     * registers itself for sensor and location callbacks.
     */
    private DataCollectionManager(Context context) {
        this.context = context;

        SensorDataManager.sharedInstance(this.context);
        SensorDataManager.sharedInstance().setSensorListener(this);

        LocationDataManager.sharedInstance(this.context);
        LocationDataManager.sharedInstance().setLocationDataListener(this);

        FileUploadManager.sharedInstance(this.context);

        Log.e("DataCollection", TAG + ": data capturing ctr");
    }

    /**
     * stopDataCollection clears this, so it must be set again before the next trip to keep
     * receiving callbacks.
     */
    public void setListener(DataCollectionCallbacks listener) {
        this.mListener = listener;
    }

    /**
     * This method will start getting location + sensor data.
     */
    public void startDataCollection(String tripId ) {
        // Capture starts before the trip id is set. Samples only begin once the interval below is
        // subscribed.
        SensorDataManager.sharedInstance().startMotionDataCapture();
        LocationDataManager.sharedInstance().startLocationDataCapture();
        FileUploadManager.sharedInstance().activateForTrip();

        this.currentTripId = tripId;
        // Batch numbering restarts for every trip.
        this.batchId = 0;

        Log.i("DataCollection", TAG + ": start data capturing");
        Log.i("DataCollection", TAG + ": tripID: " + this.currentTripId);
        Log.i("DataCollection", TAG + ": sensor reading period: " + SENSOR_READING_TASK_PERIOD_MILLIS);
        Log.i("DataCollection", TAG + ": sensor batch time interval: " + CURRENT_BATCH_TIME_INTERVAL_MILLIS);
        Log.i("DataCollection", TAG + ": sensor batch inferred size: " + this.inferredBatchSize);

        /**
         * Running a task every SENSOR_READING_TASK_PERIOD_MILLIS to sample the sensor and get it's value.
         * These values are then added into a batch, which is written to a file once it is full.
         */
        periodicObservable = Observable.interval(SENSOR_READING_TASK_PERIOD_MILLIS, TimeUnit.MILLISECONDS, Schedulers.io());
        // Each tick arrives on an io-scheduler thread. Because doProcessing is synchronized, a
        // tick and stopDataCollection never overlap.
        periodicObserver = periodicObservable.subscribeWith(new DisposableObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                doProcessing();
            }

            @Override
            public void onError(Throwable e) {
                Log.i("RX_JAVA", "onError:" + e);
            }

            @Override
            public void onComplete() {
                Log.i("RX_JAVA", "onComplete");
            }
        });
    }

    /**
     * Builds one sample per tick: it records the GPS speed for crash detection, then merges sensor
     * and location snapshots. It adds a metadata map with the tick time, hands the sample to the
     * listener, and appends it to the current batch. Once the batch is full it writes it out.
     */
    private synchronized void doProcessing() {
        if (null == currentTripId) {
            Log.e("DataCollection", TAG + ": sensorReadingTask: No tripId found!!. Skipping");
            return;
        }

        long timeStamp = System.currentTimeMillis();

        // The same location snapshot feeds the crash buffer. A null location adds nothing there.
        Location snapShot = LocationDataManager.sharedInstance().getSnapshotLocation();

        // keep the speed history for crash detection
        updateCrashModelArray(snapShot);

        HashMap sensorValueHashMap = SensorDataManager.sharedInstance().getSnapshot();

        HashMap locationHashMap = LocationDataManager.sharedInstance().getSnapshot();

        // Location entries overwrite any sensor entries that have the same key.
        sensorValueHashMap.putAll(locationHashMap);

        HashMap metaDataHashMap = new HashMap();
        metaDataHashMap.put(KEY_META_TIMESTAMP, timeStamp);

        sensorValueHashMap.put(KEY_META_DATA, metaDataHashMap);

        if (this.mListener != null) this.mListener.onDataMapChanged(sensorValueHashMap);

        if (null == this.currentBatch) {
            this.currentBatch = new ArrayList<HashMap>(inferredBatchSize);
        }

        this.currentBatch.add(sensorValueHashMap);
        // On the 50th appended sample the batch is written. The next tick then starts a new list.
        if (this.currentBatch.size() >= inferredBatchSize) {

            Log.i("DataCollection", TAG + ": current batch is greater than inferred batch size: " + this.inferredBatchSize);
            // The array holds its own references, so clearing the list afterwards does not empty
            // the batch being written.
            HashMap[] batchTmp = this.currentBatch.toArray(new HashMap[0]);
            ++batchId;
            Log.i("DataCollection", TAG + ": Batch: [" + batchId + "] ts: " + timeStamp);

            DataBatch dataBatch = new DataBatch();
            dataBatch.setBatchId(batchId);
            dataBatch.setTripId(this.currentTripId);
            dataBatch.setData(batchTmp);

            FileWriteTask batchToFileTask = new FileWriteTask(dataBatch, this.context);

            // run() is called directly, so the file write happens synchronously on the sampling
            // thread while the lock is held.
            batchToFileTask.run();

            // Nullifying currentBatch so it can pick up next chunk
            this.currentBatch.clear();
            this.currentBatch = null;
        }
    }

    @Override
    public void onSensorValueChanged(SensorEvent sensorEvent) {

        // Only linear acceleration drives the crash and hard-brake checks. Raw accelerometer
        // events are ignored.
        switch (sensorEvent.sensor.getType()) {

            case Sensor.TYPE_LINEAR_ACCELERATION:
                checkCrashViaAccelerometer(sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);
                updateHardBrakeArray(sensorEvent.values);
                break;

            case Sensor.TYPE_ACCELEROMETER:
                break;
        }
    }

    @Override
    public void onSensorMapChanged(ConcurrentHashMap<String, HashMap> map) {
    }

    @Override
    public void onLocationValueChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationDataChanged(location);
        }

        checkSpeedLimit(location);

        checkCrashViaLocation();

        // Skips the hard-brake check until HARD_BRAKE_THRESHOLD ms have passed since the last
        // hard-brake alert.
        if (System.currentTimeMillis() - hardBrakeTimeStamp > HARD_BRAKE_THRESHOLD) {
            checkHardBrake();
        }
    }

    @Override
    public void onLocationMapChanged(ConcurrentHashMap<String, HashMap> map) {
    }

    /**
     * This method will cancel recurring task (A.K.A stop ) the sensor capture.
     */
    public synchronized void stopDataCollection() {
        // Disposing ends the interval. Being synchronized, this cannot cut a tick's processing in
        // half.
        if ( null != periodicObserver) {
            Log.i("DataCollection", TAG + ": Cancelling sensor reading task");
            periodicObserver.dispose();
            periodicObserver = null;
        } else {
            Log.e("DataCollection", TAG + ": ERR: No sensor reading task found to be cancelled!!");
        }
        // The samples since the last full batch go to a last, shorter file of this trip.
        if (null != this.currentBatch) {
            DataBatch dataBatch = new DataBatch();
            // Pre-increment numbers the remainder after the last full batch. After three full
            // batches, the leftover samples become batch 4.
            dataBatch.setBatchId(++batchId);
            dataBatch.setTripId(this.currentTripId);
            dataBatch.setData(this.currentBatch.toArray(new HashMap[0]));
            new FileWriteTask(dataBatch, this.context).run();
            this.currentBatch = null;
        }
        // A tick that still arrives after this sees a null trip id and is skipped.
        this.currentTripId = null;

        SensorDataManager.sharedInstance().
               stopMotionDataCapture();

        LocationDataManager.sharedInstance().
                stopLocationDataCapture();

        FileUploadManager.sharedInstance().deactivateForTrip();

        this.mListener = null;
    }

    /**
     * Clean the DataCollection Manager object
     */
    public void clean() {
        this.stopDataCollection();
    }

    private void checkSpeedLimit(Location location) {
        // Sends an alert on every location update at or above the limit, with no suppression
        // between alerts.
        if (location.getSpeed() >= SPEED_LIMIT) {
            sendOverSpeedAlert();
        }
    }

    private void checkCrashViaAccelerometer(float x, float y, float z) {
        // An alert is sent when any axis reaches 86 m/s² in either direction. For example, x = -90
        // triggers it.
        double threshold = 86;

        if (x >= threshold || x <= -threshold
                || y >= threshold || y <= -threshold
                || z >= threshold || z <= -threshold) {
            sendCrashAlert();
        }
    }

    /**
     * Runs only when the snapshot holds more than 10 speeds. It averages the first nine entries,
     * which are the oldest, and subtracts the newest speed, truncating the result to an int. A
     * drop of at least 50 and under 1000 sends a crash alert. For example, nine old speeds
     * averaging 60 with a newest speed of 5 give a drop of 55, which triggers the alert.
     */
    private void checkCrashViaLocation() {
        createTempCrashModels();
        if (tempCrashModels.size() > 10) {

            float tempCrashValue = 0;
            int tempAvgCount = 0;

            for (int i = 0; i < tempCrashModels.size(); i++) {
                try {
                    tempCrashValue = tempCrashValue + (float) tempCrashModels.get(i).getGpsSpeed();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                tempAvgCount++;
                if (tempAvgCount == 9) {
                    break;
                }
            }

            float avgSpeed = tempCrashValue / tempAvgCount;

            // The last element is the newest, because updateCrashModelArray appends at the end.
            int currentSpeedVsAvgSpeed = (int) (avgSpeed - (float) tempCrashModels.get(tempCrashModels.size() - 1).getGpsSpeed());

            if (currentSpeedVsAvgSpeed >= 50 && currentSpeedVsAvgSpeed < 1000) {
                sendCrashAlert();
            }
        }
    }

    /**
     * Shallow Copy
     * dep: CrashModel
     */
    private synchronized void createTempCrashModels() {
        // Synchronized together with updateCrashModelArray, so the copy never sees a half-finished
        // append and removal.
        if (crashModels != null && tempCrashModels != null) {
            tempCrashModels.clear();
            tempCrashModels.addAll(crashModels);
        }
    }

    private synchronized void updateCrashModelArray(Location location) {
        if (location != null) {
            // Crash model
            CrashModel crashModel = new CrashModel();
            crashModel.setGpsSpeed(location.getSpeed());

            // Once 55 entries are held, the newest is appended and the oldest dropped, so the size
            // stays at 55.
            if (crashModels.size() == 55) {
                crashModels.addLast(crashModel);
                crashModels.removeFirst();
                return;
            }

            crashModels.add(crashModel);
        }
    }

    /**
     * Runs only when the snapshot holds exactly 20 readings. It takes the mean acceleration
     * magnitude of the older ten and of the newer ten, then divides their difference by 9.8 to
     * express it in g. An absolute value strictly between 0.3 and 1.2 sends an alert. For example,
     * means of 6 and 1 give 5 / 9.8 ≈ 0.51.
     */
    private void checkHardBrake() {

        createCloneListForHardBrake();

        double avgMagnitudeForFirstSet = 0;
        double avgMagnitudeForSecondSet = 0;

        if (tempHardBrakeModels.size() == 20) {

            // calculate for first set
            for (int i = 0; i < 10; i++) {
                avgMagnitudeForFirstSet = avgMagnitudeForFirstSet +
                        Math.sqrt(Math.pow(tempHardBrakeModels.get(i).getAccelX(), 2) +
                                Math.pow(tempHardBrakeModels.get(i).getAccelY(), 2) +
                                Math.pow(tempHardBrakeModels.get(i).getAccelZ(), 2));
            }

            avgMagnitudeForFirstSet = avgMagnitudeForFirstSet / 10;

            // calculate for second set
            for (int i = 10; i < 20; i++) {
                avgMagnitudeForSecondSet = avgMagnitudeForSecondSet +
                        Math.sqrt(Math.pow(tempHardBrakeModels.get(i).getAccelX(), 2) +
                                Math.pow(tempHardBrakeModels.get(i).getAccelY(), 2) +
                                Math.pow(tempHardBrakeModels.get(i).getAccelZ(), 2));
            }

            avgMagnitudeForSecondSet = avgMagnitudeForSecondSet / 10;

            double finalValue = avgMagnitudeForFirstSet - avgMagnitudeForSecondSet;

            finalValue = finalValue / 9.8;

            if (Math.abs(finalValue) > 0.3 && Math.abs(finalValue) < 1.2) {
                sendHardBrakeAlert();
            }
        }
    }

    /**
     * Shallow Cloning
     * dep: CrashModel
     */
    private synchronized void createCloneListForHardBrake() {
        if (hardBrakeModels != null && tempHardBrakeModels != null) {
            tempHardBrakeModels.clear();
            tempHardBrakeModels.addAll(hardBrakeModels);
        }
    }

    private synchronized void updateHardBrakeArray(float[] sensorData) {
        if (sensorData != null) {
            CrashModel crashModel = new CrashModel();

            crashModel.setAccelX(sensorData[0]);
            crashModel.setAccelY(sensorData[1]);
            crashModel.setAccelZ(sensorData[2]);

            // Keeps a sliding window of 20 readings, matching the size checkHardBrake requires.
            if (hardBrakeModels.size() == 20) {
                hardBrakeModels.addLast(crashModel);
                hardBrakeModels.removeFirst();
                return;
            }

            hardBrakeModels.add(crashModel);
        }
    }

    private void sendHardBrakeAlert() {
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(CarActivity.getCarActivityIntent(NevaConstants.HARD_BRAKE));

        // Starts the suppression window checked in onLocationValueChanged.
        hardBrakeTimeStamp = System.currentTimeMillis();
    }

    private void sendOverSpeedAlert() {
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(CarActivity.getCarActivityIntent(NevaConstants.OVER_SPEEDING));
    }

    private void sendCrashAlert() {
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(CarActivity.getCarActivityIntent(NevaConstants.CAR_CRASH));
    }
}
