/*
 * Static helpers for Messenger-based messaging. Two of them build register and unregister Messages
 * that carry the client's Messenger. The other two pull a Location or a sensor HashMap out of a
 * received Bundle, returning null when the bundle or its key is missing.
 */
package com.valmenix.datasdk.model;

import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.valmenix.datasdk.NevaConstants;

import java.util.HashMap;

public class NevaUtils {
    public static Message obtainRegisterClientMessage(Messenger messenger) {
        Message msg = Message.obtain(null, NevaConstants.MSG_REGISTER_CLIENT);
        // replyTo is the Message field Android provides so the receiver can send back to this
        // client's Messenger.
        msg.replyTo = messenger;
        return msg;
    }

    public static Message obtainUnregisterClientMessage(Messenger messenger) {
        Message msg = Message.obtain(null, NevaConstants.MSG_UNREGISTER_CLIENT);
        msg.replyTo = messenger;
        return msg;
    }

    /**
     * A null bundle and a bundle without the location key both give null, so callers must check
     * the result.
     */
    public static Location obtainLocation(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey(NevaConstants.EXTRA_LOCATION)) {
                return bundle.getParcelable(NevaConstants.EXTRA_LOCATION);
            }
        }
        return null;
    }

    public static HashMap obtainSensorMap(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey(NevaConstants.EXTRA_DATA_MAP)) {
                // The cast requires the value stored under the data-map key to be a HashMap; any
                // other Serializable throws ClassCastException.
                return (HashMap) bundle.getSerializable(NevaConstants.EXTRA_DATA_MAP);
            }
        }
        return null;
    }
}
