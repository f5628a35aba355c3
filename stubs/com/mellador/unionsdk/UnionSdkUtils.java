package com.mellador.unionsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mellador.unionsdk.i.UnionAdCallback;
import com.umeng.analytics.MobclickAgent;
import com.mellador.unionsdk.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the union ad SDK: it shows no ads. Before initAdv every ad fails through its fail
 * callback; after it each ad plays through its callbacks on the main thread. Each step is logged
 * (tag "UnionSdk").
 */
public class UnionSdkUtils {
    private static final String TAG = "UnionSdk";
    private static final UnionSdkUtils instance = new UnionSdkUtils();
    private static boolean advInited = false;
    private UnionAdCallback callback;

    public static UnionSdkUtils getInstance() {
        return instance;
    }

    public void registerCallback(UnionAdCallback callback) {
        this.callback = callback;
    }

    public static void init(String config) {
        Log.i(TAG, "init");
    }

    public static void initAdv() {
        advInited = true;
        Log.i(TAG, "initAdv");
    }

    public static void release() {
        advInited = false;
        Log.i(TAG, "release");
    }

    /**
     * Calls the named callbacks in order on the main thread, or the fail callback before initAdv.
     */
    private static void play(final String fail, final String... steps) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String step : advInited ? steps : new String[]{fail}) {
                    Log.i(TAG, step);
                    try {
                        if (instance.callback != null) {
                            UnionAdCallback.class.getMethod(step).invoke(instance.callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void showRewardVideo() {
        play("onRewardVideoFail", "onRewardVideoShow", "onRewardVideoComplete", "onRewardVideoClose");
    }

    public static void showInterstitial() {
        play("onInterstitialShowFail", "onInterstitialShow", "onInterstitialClose");
    }

    public static void showSplash() {
        play("onSplashClose", "onSplashShow", "onSplashClose");
    }

    public static void showFeed() {
        play("onFeedRenderFail", "onFeedRenderSuccess");
    }

    public static void showBanner() {
        Log.i(TAG, advInited ? "banner shown" : "banner failed");
    }

    public static void removeBanner() {
        Log.i(TAG, "banners removed");
    }

    public static void removeBanner(String bannerId) {
        Log.i(TAG, "banner removed " + bannerId);
    }

    /**
     * Reports an analytics event whose data is a JSON object of strings.
     */
    public static void UMEvent(String eventId, String json) {
        Map<String, String> data = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, object.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MobclickAgent.onEvent(Utils.getContext(), eventId, data);
    }
}
