/*
 * A lazily built singleton. The first call loads the client id from private shared preferences, or
 * creates a random UUID and saves it. It then reads the broker URI from resources. Both values
 * stay fixed for the process.
 */
package com.valmenix.datasdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmenix.datasdk.R;

import java.util.UUID;

/**
 * The host app's info that the SDK needs: a client id that stays the same for the install, and
 * the MQTT broker's URI, the string resource neva_mqtt_server_uri, which the app may override.
 */
public class NevaAppInfo {
    private static final String PREFERENCES_NAME = "neva_app_info";
    private static final String KEY_CLIENT_ID = "client_id";

    private static volatile NevaAppInfo instance = null;
    private static final Object lock = new Object();

    private String clientId;
    /**
     * Not final. FilesTest points it at a closed port through reflection.
     */
    private String serverUri;

    public static NevaAppInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // The application context is kept from the first caller. Later callers'
                    // contexts are ignored.
                    instance = new NevaAppInfo(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private NevaAppInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        clientId = preferences.getString(KEY_CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            // apply writes in the background. This process already holds the id in memory, and the
            // saved copy serves later launches.
            preferences.edit().putString(KEY_CLIENT_ID, clientId).apply();
        }
        serverUri = context.getString(R.string.neva_mqtt_server_uri);
    }

    public String getClientId() {
        return clientId;
    }

    public String getServerUri() {
        return serverUri;
    }
}
