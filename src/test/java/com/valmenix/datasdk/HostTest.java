/*
 * Base class for the SDK's Robolectric tests. Before each test it builds a new Host and registers
 * a local receiver on that host's app. The receiver records every user-activity, car-activity,
 * collection-started and collection-stopped broadcast in the order they arrive. Tests read that
 * record through count and carActivities. startCollection makes the SDK's public start call and
 * blocks until the started broadcast shows up. After each test the host is closed.
 */
package com.valmenix.datasdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valmenix.datasdk.model.CarActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test gets a Host and, as the app, a record of the SDK's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Host host;
    /**
     * This list only grows, and JUnit runs each test on a new instance, so each test starts with
     * an empty list.
     */
    protected final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter(NevaConstants.BROADCAST_DETECTED_ACTIVITY_USER);
        filter.addAction(NevaConstants.BROADCAST_DETECTED_ACTIVITY_CAR);
        filter.addAction(NevaConstants.BROADCAST_DATA_COLLECTION_STARTED);
        filter.addAction(NevaConstants.BROADCAST_DATA_COLLECTION_STOPPED);
        // The error broadcast is not in this filter, so counting it here always gives zero.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void closeHost() throws Exception {
        host.close();
    }

    protected long count(String action) {
        // action must not be null, because it is the receiver of equals.
        return broadcasts.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    protected List<Integer> carActivities() {
        List<Integer> types = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (NevaConstants.BROADCAST_DETECTED_ACTIVITY_CAR.equals(intent.getAction())) {
                // Duplicates and arrival order are kept, so tests can check a sequence of car
                // states.
                types.add(CarActivity.getCarActivity(intent).getCarActivityType());
            }
        }
        return types;
    }

    /** Starts collection as the app does and waits until it has started. */
    protected void startCollection() throws Exception {
        NevaSdk.startDataCollection(host.app);
        // Must run after startHost has registered the receiver. The wait goes through Host.await
        // with a limit of 2000, and Host defines that limit's unit and what happens when it runs
        // out.
        host.await(() -> count(NevaConstants.BROADCAST_DATA_COLLECTION_STARTED) > 0, 2000);
    }
}
