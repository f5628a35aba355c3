package com.mellador.unionsdk.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the union ad SDK's context holder, which BaseApplication reaches by reflection.
 */
public class Utils {
    private static Context context;
    private static Activity activity;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * The activity the SDK holds; this stand-in finds none of its own.
     */
    public static Activity findAct() {
        return activity;
    }
}
