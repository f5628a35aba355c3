/*
 * Holds process-wide references for the SDK: the Application passed to init, the resumed activity
 * tracked through lifecycle callbacks, and a game activity set from outside. It also forwards
 * analytics events. init must run before getApplication, PrefsUtils or logEvent are used, since
 * each reads the stored Application.
 */
package com.mellador.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

import java.util.Collections;

public class AppUtils {
    private static Application application;
    /**
     * The resumed activity, null while none is in front.
     */
    private static Activity topActivity;
    /**
     * The game activity, set by BaseApplication once the remote config arrives.
     */
    private static Activity activity;

    public static void init(Application app) {
        application = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Whichever activity resumed last becomes the top one.
                topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clears only if the paused activity is the one recorded, so a late pause of an
                // older activity, arriving after a newer one resumed, does not wipe out the newer
                // one.
                if (topActivity == activity) {
                    topActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Application getApplication() {
        return application;
    }

    public static Activity getTopActivity() {
        return topActivity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    public static void clearActivity() {
        activity = null;
    }

    /**
     * Drops both activity references; the application reference stays.
     */
    public static void release() {
        activity = null;
        topActivity = null;
    }

    public static void logEvent(LogEvent event) {
        // The constant's name becomes the event id, for example PRIVACY_ACCEPT, with no
        // attributes.
        MobclickAgent.onEvent(application, event.name(), Collections.<String, String>emptyMap());
    }
}
