package com.android.mms;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.api.GcmUtils;
import com.norvizo.api.MessageReceivedIntent;
import com.norvizo.api.Norvizo;
import com.talroto.chattr.MessageReceiver;

/**
 * The application: starts Norvizo and hands each message it receives to MessageReceiver.
 */
public class MmsApp extends Application {

    private static final String TRACKING_ID = "YOUR_ANALYTICS_TRACKING_ID";

    private static MmsApp sMmsApp = null;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        sMmsApp = this;

        new Norvizo(this).onApplicationCreate();

        // GcmIntentService broadcasts received messages locally.
        LocalBroadcastManager.getInstance(this).registerReceiver(new MessageReceiver(),
                new IntentFilter(MessageReceivedIntent.MESSAGE_RECEIVED_ACTION));
    }

    public static MmsApp getApplication() {
        return sMmsApp;
    }

    /**
     * Checks for Play services, showing their error dialog when they are missing.
     *
     * @return true if Play services are available.
     */
    public static boolean ensurePlayServicesAvailable(Activity activity) {
        return GcmUtils.checkPlayServices(activity, true);
    }

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
