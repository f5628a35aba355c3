/*
 * Application subclass that sets up shared utilities and analytics at process start, then lets the
 * game's entry activity drive SDK startup and teardown. onCreate stores the singleton, initializes
 * AppUtils, hands the context to the union SDK by reflection, initializes analytics and reads
 * manifest meta-data, which picks the entry activity and registers the lifecycle callbacks. When
 * the entry activity is created in the main process, initSdk fetches a remote config and
 * initializes CommonSdk on the main handler. Resume and pause drive real-name auth and StatSdk,
 * and destroy runs registered callbacks and releases the SDKs. SDK classes in other modules are
 * reached by reflection, and their failures are caught.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.mellador.common.listener.DestroyCallback;
import com.mellador.common.listener.OtherConfigCallback;
import com.mellador.common.bean.OtherConfig;
import com.mellador.common.utils.AppUtils;
import com.mellador.common.utils.HttpUtils;
import com.mellador.common.utils.Logger;
import com.mellador.common.utils.PrefsUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * 要求assets中添加UnionConfig.json ｛UMChannel:"xxx", UMKey:"xxx"｝
 */
public class BaseApplication extends MultiDexApplication {
    /**
     * Set in onCreate before super.onCreate, so code running during startup can already reach it
     * through getInstance; null before the application is created.
     */
    private static BaseApplication instance;

    /**
     * True only after a full analytics init with accepted privacy; preInit leaves it false so
     * ensureUmengInit can retry.
     */
    private boolean umInitialized = false;

    public static BaseApplication getInstance() {
        return instance;
    }

    public boolean getUmInitialized() {
        return umInitialized;
    }

    /**
     * Set from the remote config's realNameAuthOpen in initSdk; until then resume and pause skip
     * RealNameAuth.
     */
    private boolean realNameAuth = false;

    public boolean getRealNameAuth() {
        return realNameAuth;
    }

    private void setRealNameAuth(boolean flag) {
        realNameAuth = flag;
    }

    /**
     * Class name of the activity that triggers SDK init, from GAME_ENTRY meta-data or else the
     * first launcher activity; empty or null disables every gated callback.
     */
    private String gameEntry = "";
    /**
     * Held in a HashSet, so adding the same callback twice keeps one entry, and run order is not
     * defined.
     */
    private Set<DestroyCallback> destroyCallbacks = new HashSet<>();
    private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            try {
                // Three gates: an entry is configured, the created activity is that entry, and
                // this is the main process (its name equals the package name); otherwise nothing
                // is initialized.
                if (TextUtils.isEmpty(gameEntry))
                    return;
                if (!activity.getClass().getName().equals(gameEntry))
                    return;
                String processName = getProcessName(BaseApplication.this);
                if (!getPackageName().equals(processName))
                    return;
                // Runs on each creation of the entry activity in the main process, so a recreated
                // entry activity calls initSdk again.
                initSdk(activity);
            } catch (Exception e) {
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            try {
                if (!TextUtils.isEmpty(gameEntry)
                        && activity.getClass().getName().equals(gameEntry)
                        && getPackageName().equals(getProcessName(BaseApplication.this))
                        && getRealNameAuth()) {
                    // Auth resume runs only once the remote config has enabled real-name auth.
                    RealNameAuth.getInstance().onResume();
                }
                try {
                    // StatSdk is notified for every activity, not only the entry one; a missing
                    // class only prints a stack trace.
                    Class c = Class.forName("com.mellador.stat.StatSdk");
                    Method method = c.getMethod("onResume", Context.class);
                    method.invoke(null, activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            try {
                if (!TextUtils.isEmpty(gameEntry)
                        && activity.getClass().getName().equals(gameEntry)
                        && getPackageName().equals(getProcessName(BaseApplication.this))
                        && getRealNameAuth()) {
                    RealNameAuth.getInstance().onPause();
                }
                try {
                    // Same reflective pattern as on resume, calling the static onPause with the
                    // activity.
                    Class c = Class.forName("com.mellador.stat.StatSdk");
                    Method method = c.getMethod("onPause", Context.class);
                    method.invoke(null, activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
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
            try {
                if (TextUtils.isEmpty(gameEntry))
                    return;
                if (!activity.getClass().getName().equals(gameEntry))
                    return;
                String processName = getProcessName(BaseApplication.this);
                if (!getPackageName().equals(processName))
                    return;
                // Teardown order is destroy callbacks, auth, AppUtils, union SDK, then StatSdk. A
                // missing union SDK class does not skip StatSdk release.
                runDestroyCallbacks();
                RealNameAuth.getInstance().onDestroy();
                AppUtils.release();
                try {
                    Class c = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                    Method method = c.getMethod("release");
                    method.invoke(null);
                } catch (Exception e) {
                }
                // Unlike the union release, a failure here is caught only by the outer catch,
                // which also ends the method silently.
                Class c = Class.forName("com.mellador.stat.StatSdk");
                Method method = c.getMethod("release");
                method.invoke(null);
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        AppUtils.init(this);
        try {
            // Hands the application context to the union SDK's utility class before analytics and
            // manifest setup; if that class is absent the error is printed and startup continues.
            Class c = Class.forName("com.mellador.unionsdk.utils.Utils");
            Method method = c.getMethod("setContext", Context.class);
            method.invoke(null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initUmeng();
        // Runs last and registers the lifecycle callbacks; activity events from before that
        // registration are not delivered.
        readManifestConfig();
    }

    protected void readManifestConfig() {
        try {
            // Reads GAME_ENTRY and the two auth flags, each false when absent, from the
            // application's meta-data.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo && null != appInfo.metaData) {
                gameEntry = appInfo.metaData.getString("GAME_ENTRY");
                boolean useApiAuth = appInfo.metaData.getBoolean("USE_API_AUTH", false);
                RealNameAuth.getInstance().setUseApiAuth(useApiAuth);
                boolean testAuth = appInfo.metaData.getBoolean("TEST_AUTH", false);
                RealNameAuth.getInstance().setTestAuth(testAuth);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A lookup failure leaves the entry empty so the launcher fallback below applies.
            gameEntry = "";
        }
        if (TextUtils.isEmpty(gameEntry)) {
            // If no launcher activity resolves this is null, which TextUtils.isEmpty also treats
            // as unset.
            gameEntry =findLauncherActivity(getPackageName(), this);
        }
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }


    /**
     * 读取配置文件
     */
    private String readUnionAppId() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo && null != appInfo.metaData) {
                // Meta-data UNION_APP_ID wins; the assets file's unionSdkAppId is read only when
                // that is empty or absent.
                String id = appInfo.metaData.getString("UNION_APP_ID");
                if (!TextUtils.isEmpty(id))
                    return id;
            }
            String json = readStream(BaseApplication.this.getAssets().open("UnionConfig.json"));
            if (!TextUtils.isEmpty(json)) {
                JSONObject object = new JSONObject(json);
                // getString throws when the key is missing, which lands in the catch and the empty
                // return.
                String id = object.getString("unionSdkAppId");
                if (!TextUtils.isEmpty(id))
                    return id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The fetch runs on RealNameAuth's handler and the callback on the main handler. The callback
     * is never called if the app id is empty, the handler is null or the response is empty or not
     * valid JSON.
     */
    private void fetchOtherConfig(final OtherConfigCallback callback) {
        final String appId = readUnionAppId();
        if (TextUtils.isEmpty(appId))
            return;
        if (null == RealNameAuth.getInstance().getHandler())
            return;
        RealNameAuth.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                final OtherConfig config;
                // Example: with app id 100 the request goes to the host followed by
                // /union_sdk/v1.1/pro/game/common/100.json.
                String url = String.format("%s/union_sdk/v1.1/pro/game/common/%s.json", HttpUtils.getHost(), appId);
                String json = HttpUtils.getInstance().fetch(url);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        // config is final so the posted Runnable can capture it; a parse failure
                        // returns before anything is posted.
                        config = new Gson().fromJson(json, OtherConfig.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        return;
                    }
                    CommonSdk.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onConfigReceived(config);
                        }
                    });
                }
            }
        });
    }

    /**
     * synchronized only covers the call that posts the fetch; the callback runs later on the main
     * handler outside this lock.
     */
    private synchronized void initSdk(final Activity activity) {
        fetchOtherConfig(new OtherConfigCallback() {
            @Override
            public void onConfigReceived(OtherConfig config) {
                String json = "";
                try {
                    // The assets JSON is handed unchanged to CommonSdk.init; if reading fails, the
                    // finally block still runs with an empty string.
                    json = readStream(BaseApplication.this.getAssets().open("UnionConfig.json"));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clears the stored activity and asks the union SDK to find one, then stores
                    // the triggering activity in both places only if AppUtils.getActivity still
                    // returns null.
                    AppUtils.clearActivity();
                    try {
                        Class c = Class.forName("com.mellador.unionsdk.utils.Utils");
                        Method method = c.getMethod("findAct");
                        method.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (null == AppUtils.getActivity()) {
                        AppUtils.setActivity(activity);
                        try {
                            Class c = Class.forName("com.mellador.unionsdk.utils.Utils");
                            Method method = c.getMethod("setActivity", Activity.class);
                            method.invoke(null, activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A realNameAuthOpen of 1 enables the auth hooks in resume and pause; any
                    // other value leaves them off.
                    BaseApplication.this.setRealNameAuth(1 == config.realNameAuthOpen);
                    CommonSdk.getInstance().init(json, config);
                    // Logging is switched off after init, so Logger output only appears during
                    // startup.
                    Logger.setEnabled(false);
                }
            }
        });
    }

    private void runDestroyCallbacks() {
        // Runs each registered callback on each entry-activity destruction; the set is not
        // cleared, so the callbacks run again if the entry is destroyed again.
        Iterator<DestroyCallback> it = destroyCallbacks.iterator();
        while (it.hasNext()) {
            DestroyCallback callback = it.next();
            callback.onDestroy();
        }
    }

    public void addDestroyCallback(DestroyCallback callback) {
        destroyCallbacks.add(callback);
    }

    public void removeDestroyCallback(DestroyCallback callback) {
        // Removing a callback that is not registered does nothing.
        if (destroyCallbacks.contains(callback))
            destroyCallbacks.remove(callback);
    }

    private String logTag = BaseApplication.class.getName();

    /**
     * Returns a two-slot array of general device id and MAC address; the slots stay null if
     * context is null or a lookup throws.
     */
    private static String[] getDeviceIds(Context context) {
        String[] deviceIds = new String[2];
        try {
            if (context != null) {
                deviceIds[0] = DeviceConfig.getDeviceIdForGeneral(context);
                deviceIds[1] = DeviceConfig.getMac(context);
                Log.e("um test", deviceIds[0] + "====" + deviceIds[1]);
            }
        } catch (Exception e) {
        }

        return deviceIds;
    }

    private void initUmeng() {
        // Analytics setup only happens in the main process, whose name matches the package; other
        // processes skip it.
        String currentProcName = getProcessName(this);
        if (getPackageName().equals(currentProcName)) {
            Logger.log(logTag, "Base Init");
            UMConfigure.setLogEnabled(true);
            String UM_KEY = "";
            String UM_CHANNEL = "";
            try {
                // UnionConfig.json in assets is tried first; UMKey and UMChannel must both exist,
                // or getString throws and both values stay empty.
                String json = readStream(BaseApplication.this.getAssets().open("UnionConfig.json"));
                if (!TextUtils.isEmpty(json)) {
                    JSONObject object = new JSONObject(json);
                    String key = object.getString("UMKey");
                    UM_CHANNEL = object.getString("UMChannel");
                    UM_KEY = key;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(UM_KEY)) {
                try {
                    // Falls back to UM_KEY and UM_CHANNEL meta-data only when the assets key is
                    // empty.
                    ApplicationInfo appInfo = BaseApplication.this.getPackageManager().getApplicationInfo(BaseApplication.this.getPackageName(), PackageManager.GET_META_DATA);
                    if (null != appInfo && null != appInfo.metaData) {
                        UM_KEY = appInfo.metaData.getString("UM_KEY");
                        UM_CHANNEL = appInfo.metaData.getString("UM_CHANNEL");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (TextUtils.isEmpty(UM_KEY)) {
                Logger.log(logTag, "友盟初始化失败,请检查Manifest中是否配置了UM_KEY");
            } else {
                // Full init needs the stored PRIVACY_KEY preference; otherwise only preInit runs
                // and umInitialized stays false, so a later ensureUmengInit call tries again.
                boolean acceptPrivacy = PrefsUtils.getBoolean("PRIVACY_KEY", false);
                if (acceptPrivacy) {
                    UMConfigure.init(this, UM_KEY, UM_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null);
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                    umInitialized = true;
                } else {
                    UMConfigure.preInit(this, UM_KEY, UM_CHANNEL);
                }
            }
        }
    }

    /**
     * Repeats initUmeng until a full init has set umInitialized; after that the call does nothing.
     */
    public void ensureUmengInit() {
        if (false == umInitialized) {
            initUmeng();
        }
    }

    /**
     * Returns the first activity in the package that answers MAIN with LAUNCHER, or null when the
     * package or any such activity is not found; with several matches, query order decides.
     */
    private String findLauncherActivity(String pkg, Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi == null)
            return null;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pi.packageName);

        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo ri = apps.isEmpty() ? null : apps.get(0);
        if (ri != null) {
            return ri.activityInfo.name;
        }
        return null;
    }

    @SneakyThrows
    public static String readStream(InputStream inStream) {
        // Decodes with the default charset, which is UTF-8 on Android.
        InputStreamReader inputStreamReader = new InputStreamReader(inStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        // Lines are joined without their line breaks, e.g. a three-line {, "a":1, } becomes
        // {"a":1}, which JSON parsing accepts.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        // Closing the reader also closes the wrapped asset stream.
        reader.close();
        return sb.toString();
    }

    /**
     * Matches this pid against running processes; returns null if none matches or the lookup
     * throws, which makes every package-name comparison false.
     */
    private String getProcessName(Context context) {
        String processName = null;
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }
}
