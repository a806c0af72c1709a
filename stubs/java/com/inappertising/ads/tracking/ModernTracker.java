// Stand-in for the ad SDK's tracker: sends nothing, only logs each event.
package com.inappertising.ads.tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class ModernTracker {
    private static final String TAG = "ModernTracker";
    private static final ModernTracker INSTANCE = new ModernTracker();

    public enum TrackEvent {
        CONVERSION, IMPRESSION, CLICK
    }

    public static ModernTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void sendEvent(TrackEvent event, Map<String, String> params) {
        sendEvent(event.name(), params);
    }

    public void sendEvent(String event, Map<String, String> params) {
        Log.d(TAG, "sendEvent " + event + " " + params);
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
    }
}
