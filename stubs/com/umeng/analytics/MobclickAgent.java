package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Umeng analytics: writes sessions and events to the log (tag "Umeng").
 */
public class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i("Umeng", "page collection " + mode);
    }

    public static void onResume(Context context) {
        Log.i("Umeng", "session resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i("Umeng", "session pause " + context.getClass().getSimpleName());
    }

    /**
     * Only logs here; Umeng's agent records the event for upload.
     */
    public static void onEvent(Context context, String eventId, Map<String, String> data) {
        Log.i("Umeng", "event " + eventId + " " + data);
    }
}
