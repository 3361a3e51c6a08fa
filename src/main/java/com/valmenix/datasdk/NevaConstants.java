/*
 * Public constants shared between the SDK and apps: broadcast actions and intent extras, activity
 * codes for users and cars, message codes exchanged with the data-collection service, and service
 * action strings. Each group has an IntDef or StringDef annotation with SOURCE retention. Lint can
 * check arguments against these at compile time, but nothing of them remains at run time.
 */
package com.valmenix.datasdk;

import android.support.annotation.IntDef;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NevaConstants {
    public static final String BROADCAST_DETECTED_ACTIVITY_USER = "neva_user_activity_intent";
    public static final String BROADCAST_DETECTED_ACTIVITY_CAR = "neva_car_activity_intent";

    public static final String BROADCAST_DATA_COLLECTION_STARTED = "neva_data_collection_started";
    public static final String BROADCAST_DATA_COLLECTION_STOPPED = "neva_data_collection_stopped";
    public static final String BROADCAST_DATA_COLLECTION_ERROR = "neva_data_collection_error";

    public static final String EXTRA_DETECTED_ACTIVITY_TYPE = "detected_activity_type";
    public static final String EXTRA_DETECTED_ACTIVITY_CONFIDENCE = "detected_activity_confidence";

    /**
     * Lists the car event codes that are declared further down, after NevaUserActivity; an
     * annotation may refer to constants declared later in the class.
     */
    @IntDef({CAR_CRASH, HARD_BRAKE, OVER_SPEEDING, SEAT_BELT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NevaCarActivity {}
    /**
     * User activity codes run from 0 to 8 with no 6. They share numbers with other groups, such as
     * 1 for both ON_BICYCLE and CAR_CRASH, so a value has meaning only within its own annotation.
     */
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int RUNNING = 8;
    public static final int STILL = 3;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int UNKNOWN = 4;

    @IntDef({ON_FOOT, IN_VEHICLE, ON_BICYCLE, RUNNING, TILTING, WALKING, STILL, UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NevaUserActivity {}
    public static final int CAR_CRASH = 1;
    public static final int HARD_BRAKE = 2;
    public static final int OVER_SPEEDING = 3;
    public static final int SEAT_BELT = 4;

//    To be broadcasted from the service module
    @StringDef({BROADCAST_DATA_COLLECTION_STARTED, BROADCAST_DATA_COLLECTION_STOPPED,
            BROADCAST_DATA_COLLECTION_ERROR, BROADCAST_DETECTED_ACTIVITY_USER, BROADCAST_DETECTED_ACTIVITY_CAR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NevaBroadcasts {}

//    Message which will be sent to Android Service Client
    public static final int MSG_DATA_COLLECTION_STARTED = 101;
    /**
     * The codes 101 to 105 sit apart from the client-to-service codes 1 and 2 below.
     */
    public static final int MSG_DATA_COLLECTION_STOPPED = 102;
    public static final int MSG_DATA_COLLECTION_ERROR = 103;
    public static final int MSG_DATA_COLLECTION_LOCATION = 104;
    public static final int MSG_DATA_COLLECTION_MAP = 105;

    @IntDef({MSG_DATA_COLLECTION_STARTED, MSG_DATA_COLLECTION_STOPPED,
            MSG_DATA_COLLECTION_ERROR, MSG_DATA_COLLECTION_LOCATION, MSG_DATA_COLLECTION_MAP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NevaMsgToClient {}

    /**
     * Codes a client sends to the service to register or unregister; 1 and 2 also appear in the
     * activity groups.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;

    @IntDef({MSG_REGISTER_CLIENT, MSG_UNREGISTER_CLIENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NevaMsgFromClient {}

    /**
     * Intent actions for the data collection service; NevaSdk sets them on the intents it sends to
     * start and stop collection.
     */
    public static final String ACTION_START_COLLECTION = "start_data_collection";
    public static final String ACTION_STOP_COLLECTION = "stop_data_collection";

    public static final String EXTRA_LOCATION = "data_collection_location";
    public static final String EXTRA_DATA_MAP = "data_collection_map";

    @StringDef({ACTION_START_COLLECTION, ACTION_STOP_COLLECTION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NevaServiceAction {}
}
