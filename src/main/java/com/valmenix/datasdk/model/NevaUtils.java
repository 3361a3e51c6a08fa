package com.valmenix.datasdk.model;

import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.util.HashMap;

public class NevaUtils {
    public static Message obtainRegisterClientMessage(Messenger messenger) {
        // Code 1 registers, 2 unregisters; replyTo gives the receiver the client's Messenger.
        Message msg = Message.obtain(null, 1);
        msg.replyTo = messenger;
        return msg;
    }

    public static Message obtainUnregisterClientMessage(Messenger messenger) {
        Message msg = Message.obtain(null, 2);
        msg.replyTo = messenger;
        return msg;
    }

    /**
     * Null when the bundle is null or lacks the key.
     */
    public static Location obtainLocation(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("data_collection_location")) {
                return (Location) bundle.getParcelable("data_collection_location");
            }
        }
        return null;
    }

    /**
     * Same null rules; the stored value must be a HashMap or the cast throws.
     */
    public static HashMap obtainSensorMap(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("data_collection_map")) {
                return (HashMap) bundle.getSerializable("data_collection_map");
            }
        }
        return null;
    }
}
