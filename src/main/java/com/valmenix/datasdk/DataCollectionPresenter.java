/*
 * Mediates between the foreground service and the collection manager singleton. init stores the
 * service and registers itself as the manager's listener, so it must run before start or stop do
 * anything. start generates a trip id and starts the manager, then notifies the service; stop does
 * the reverse. Data callbacks from the manager are relayed to the service only while both the data
 * and the service are non-null.
 */
package com.valmenix.datasdk;

import android.location.Location;
import android.util.Log;

import com.valmenix.datasdk.DataCollectionContracts.DataCollectionPresenterContract;
import com.valmenix.datasdk.DataCollectionContracts.DataCollectionServiceContract;

import java.util.HashMap;

class DataCollectionPresenter implements DataCollectionPresenterContract
        , DataCollectionCallbacks {
    private static final String TAG = "DataCollectionPresenter";

    private DataCollectionServiceContract mService;
    private DataCollectionManager mDataCollectionManager;
    private String mTripId;

    @Override
    public void init(DataCollectionServiceContract serviceContract) {
        Log.i(DataCollectionService.TAG, TAG + ": init");
        mService = serviceContract;

        mDataCollectionManager = DataCollectionManager.sharedInstance(mService.getContext());
        mDataCollectionManager.setListener(this);
    }

    @Override
    public void clean() {
        // The service is detached before the manager is cleaned, so the stop triggered by clean
        // sends no service callbacks.
        mService = null;

        if (mDataCollectionManager != null) {
            mDataCollectionManager.clean();
        }

        // Dropping the reference makes later start and stop calls skip the manager.
        mDataCollectionManager = null;
    }

    @Override
    public void startDataCollection() {
        Log.i(DataCollectionService.TAG, TAG + ": startDataCollection");

        // The trip id is the current epoch-millisecond clock as a decimal string, so trips started
        // in different milliseconds get distinct file names.
        mTripId = System.currentTimeMillis() + "";

        if (mDataCollectionManager != null)
            mDataCollectionManager.startDataCollection(mTripId);

        if (mService != null)
            mService.onDataCollectionStarted();
    }

    @Override
    public void stopDataCollection() {
        if (mDataCollectionManager != null)
            mDataCollectionManager.stopDataCollection();

        if (mService != null)
            mService.onDataCollectionStopped();
    }

    @Override
    public void initDataCollection() {
    }

    @Override
    public void onDataMapChanged(HashMap sensorHashMap) {
        if (sensorHashMap != null && mService != null) {
            mService.onDataMapChanged(sensorHashMap);
        }
    }

    @Override
    public void onLocationDataChanged(Location location) {
        if(location != null && mService != null)
            mService.onLocationDataChanged(location);
    }
}
