/*
 * Holds the two interfaces that link a presenter to the collecting service. The service passes
 * itself to init and supplies the context. The presenter then drives the init, start and stop of
 * collection. The service receives the lifecycle events, error codes, location fixes and
 * sensor-map updates in return.
 */
package com.valmenix.datasdk;

import android.content.Context;
import android.location.Location;

import java.util.HashMap;

class DataCollectionContracts {

    /**
     * Presenter side: init must come before start, and clean after stop.
     */
    public interface DataCollectionPresenterContract {
        void init(DataCollectionServiceContract serviceContract);
        void clean();
        void initDataCollection();
        void startDataCollection();
        void stopDataCollection();
    }

    /**
     * Service side receiving lifecycle and data events. getContext supplies the context the
     * presenter builds the manager with.
     */
    public interface DataCollectionServiceContract {

        //Methods usually for view
        void onDataCollectionStarted();
        void onDataCollectionStopped();
        void onDataCollectionError(int errorCode);
        void onLocationDataChanged(Location location);
        void onDataMapChanged(HashMap sensorHashMap);

        Context getContext();
    }
}
