/*
 * Hosts the Unity player in an Android activity and acts as the bridge between game scripts and
 * the ad, analytics and account SDKs. Lifecycle, focus, memory and input events are forwarded to
 * the UnityPlayer, while the back key needs two presses within two seconds to exit. Game code
 * calls request with a JSON command whose integer type indexes FuncType, and calls getConfig with
 * an index into ConfigType. Ad callbacks are registered only after privacy consent. Their results
 * return to the game as JSON through SendMsgToUnity, which stays silent until a Listener request
 * has named the receiving game object.
 */
package com.mellador.bigvilla;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.mellador.common.CommonSdk;
import com.mellador.common.callback.PrivacyCallback;
import com.mellador.unionsdk.UnionSdkUtils;
import com.mellador.unionsdk.i.UnionAdCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 means
     * the first press always shows it.
     */
    private long firstTime                = 0;
    /**
     * Name of the Unity game object that receives every message; it stays null until a Listener
     * request sets it.
     */
    private String mListenerGOName;
    private String[] mRewardIds  = new String[]{"1591619618302", "1591619618630"};

    private String[] mForceIds   = new String[]{"1591619615918", "1591619617974"};
	private String mPlayingRewardAdId;

    /**
     * Each of these banner ids is removed in onDestroy.
     */
    private String[] mBannerIds = new String[] {"1591619615143", "1591619615431"};

    private String mSplashId = "";
    private String mFeedId = "";
    /**
     * Cleared when a reward ad is requested and set by the completion callback;
     * onRewardAdCompleted reads it to turn a close into status 2 or 3.
     */
    private boolean mIsRewardComplted;

    private final String TAG = "PSDK";


    /**
     * Order matters because request uses the JSON type as an ordinal, so type 0 is Listener, 5 is
     * Vibrate and 6 is RewardAd; reordering or inserting values changes what each number does.
     */
    public enum FuncType {
        Listener, InitPay, Pay, Exit, Report, Vibrate, RewardAd, ForceAd, BannerAd, InfoStreamAd, SplashAd, LoadRewardAd, LoadForceAd, ShowRealName, ShowRatingView
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
		// Plugin setup waits for the privacy consent callback, so no ad callbacks exist and no ad
		// results reach the game before the user accepts.
		CommonSdk.registerCallback(new PrivacyCallback() {
			@Override
			public void onPrivacyAccept() {
				initPlugins();
			}
		});
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the newest one rather than the
        // launch intent.
        this.setIntent(intent);
    }


    @Override protected void onDestroy()
    {
        mUnityPlayer.destroy();
        super.onDestroy();
        // Runs after the player and activity are torn down.
        for (int i = 0; i< mBannerIds.length; i++) {
            UnionSdkUtils.removeBanner(mBannerIds[i]);
        }
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        MobclickAgent.onPause(this);
    }

    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        MobclickAgent.onResume(this);
    }

    @Override protected void onStart()
    {
        super.onStart();
        mUnityPlayer.start();
    }

    @Override protected void onStop()
    {
        super.onStop();
        mUnityPlayer.stop();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level is forwarded; lower trim levels do not reach the player.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Multiple-action key events go straight to the player; all others take normal dispatch
        // and reach onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
        {
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP){
            long secondTime = System.currentTimeMillis();
            // Example: a press at time t shows the toast and stores t; a press at t+1500 exits,
            // while a press at t+2500 shows the toast again and stores t+2500.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;// 更新firstTime
                return true;
            } else {
                // Ends the whole process without passing the event to the player.
                System.exit(0);
            }
        }
        // Keys other than back reach the player here; the back key's down event is injected by
        // onKeyDown.
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    private void initPlugins() {
        Log.e(TAG, "UnityPlayerActivity.initPlugins");

        // Reward events go through onRewardAdCompleted and interstitial events through
        // onForceAdCompleted as 1 shown, 2 closed and 0 failed; splash and feed events are not
        // reported to the game.
        UnionSdkUtils.getInstance().registerCallback(new UnionAdCallback() {
            @Override
            public void onSplashShow() {

            }

            @Override
            public void onSplashClose() {

            }

            @Override
            public void onFeedRenderSuccess() {

            }

            @Override
            public void onFeedRenderFail() {

            }

            @Override
            public void onRewardVideoShow() {
                onRewardAdCompleted(1);
            }

            @Override
            public void onRewardVideoFail() {
                onRewardAdCompleted(0);
            }

            @Override
            public void onRewardVideoClose() {
                // Reports 2 after onRewardVideoComplete, 3 for a video closed before its end.
                onRewardAdCompleted(2);
            }

            @Override
            public void onRewardVideoComplete() {
                // Recording completion lets the later close callback report 2 instead of 3.
                mIsRewardComplted = true;
                onUmEvent("Video_AllSuccessfullyPlay", "Video_AllSuccessfullyPlay", "Video_AllSuccessfullyPlay");
            }

            @Override
            public void onInterstitialShow() {

                onForceAdCompleted(1);
            }

            @Override
            public void onInterstitialClose() {

                onForceAdCompleted(2);
            }

            @Override
            public void onInterstitialShowFail() {

                onForceAdCompleted(0);
            }

        });

    }

    private void initAds() {
                Log.e(TAG, "UnityPlayerActivity.initAds");
    }

    //=================广告回调=====================


    private void onRewardAdCompleted(int state) {
        //status:0:失败,1:打开成功,2:播完结束,3:不完整视频
        if (2 == state && !mIsRewardComplted) {
            // The flag is not reset here, so it holds until the next RewardAd request clears it.
            state = 3;
        }
        // The game receives a body such as {"status":1} as method OnRewardAd on the listener
        // object.
        Map<String, Object> data = new HashMap();
        data.put("status", state);
        SendMsgToUnity("OnRewardAd", (new JSONObject(data)).toString());
    }

    private void onForceAdCompleted(int state) {
        //status:0:失败,1:播放成功,2:播完结束
        Map<String, Object> data = new HashMap();
        data.put("status", state);
        SendMsgToUnity("OnForceAd", (new JSONObject(data)).toString());
    }

    /**
     * Wraps one key-value pair as a JSON string for the analytics event; a JSONException is only
     * printed and the event is then not sent.
     */
    private void onUmEvent(String eventId, String keyStr, String valueStr) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(keyStr, valueStr);
            UnionSdkUtils.UMEvent(eventId, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void request(String funcKey) {
        Log.e(TAG, "Andoird.request");
        //{"type”:1,”listenerGOName":""}
        try {
            // Malformed JSON, a missing type or a type outside FuncType's range throws and is
            // caught below, so a bad command only prints a stack trace.
            JSONObject jsonObject = new JSONObject(funcKey);

            int paramsType = jsonObject.getInt("type");
            // InitPay, Pay, Exit and ShowRatingView have no case, and the two Load cases are
            // empty, so those commands do nothing.
            switch (FuncType.values()[paramsType]) {
                case Listener://监听
                    initAds();
                    mListenerGOName = jsonObject.getString("listenerGOName");
                    // Sent after the name is stored because SendMsgToUnity needs it; this is the
                    // first message that can reach the game.
                    SendMsgToUnity("OnInitSuccess", "");
                    break;
                case Vibrate:
                    int vibrateType = jsonObject.getInt("mode");
                    // Mode 1 vibrates for 100 ms and mode 2 for 40 ms. Mode 3 plays the pattern
                    // once, because of repeat index -1, alternating 500 ms waits and buzzes for
                    // three pulses. Any other mode does nothing.
                    switch (vibrateType) {
                        case 1:
                            Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                            vibrator.vibrate(100);
                            break;
                        case 2:
                            Vibrator vv = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                            vv.vibrate(40);
                            break;
                        case 3:
                            Vibrator vvv = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                            vvv.vibrate(new long[]{500, 500, 500, 500, 500, 500}, -1);
                            break;
                    }
                    break;
                case RewardAd://播放奖励广告
                    // Clearing the flag before showing makes a close without completion report 3.
                    mIsRewardComplted = false;
                    onUmEvent("Video_AllClick", "Video_AllClick", "Video_AllClick");
                    UnionSdkUtils.showRewardVideo();
                    break;
                case LoadRewardAd://预加载奖励广告
                    break;
                case ForceAd://显示插屏广告
                	UnionSdkUtils.showInterstitial();
                    break;
                case LoadForceAd://预加载插页广告
                    break;
                case BannerAd://显示横幅广告
                    // Any showing banner is removed first, so status 1 replaces it and a missing
                    // or other status just hides it.
                    UnionSdkUtils.removeBanner();
                    int status = jsonObject.has("status") ? jsonObject.getInt("status") : 0;
                    if (1 == status) {
                        UnionSdkUtils.showBanner();
                    }
                    break;
                case InfoStreamAd://信息流广告
                    UnionSdkUtils.showFeed();
                    break;
                case SplashAd://播放开屏广告
                    UnionSdkUtils.showSplash();
                    break;
                case Report://事件上报
                    // eventId, key and value are all required; if one is missing, getString throws
                    // and the event is skipped.
                    onUmEvent(jsonObject.getString("eventId"), jsonObject.getString("key"), jsonObject.getString("value"));
                    break;

                case ShowRealName:
                    CommonSdk.showAuth();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum ConfigType {
        AppVersion, VersionCode, BMSName, AuthFlag, UserAge, DeviceConfig
    }

    /**
     * Returns a string for the ConfigType at the given index. An index at or past the end returns
     * an error text. A negative index throws inside the try and yields an empty string, as does
     * DeviceConfig, which has no case.
     */
    public String getConfig(int paramsType) {
        Log.e(TAG, "Andoird.getConfig " + paramsType);
        try {
            if (paramsType >= ConfigType.values().length) {
                return String.format("错误的类型%d", paramsType);
            }
            switch (ConfigType.values()[paramsType]) {
                case AppVersion:
                    // Looking up the app's own package can throw a checked name-not-found
                    // exception, which the catch turns into an empty result.
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    Log.e(TAG, "Android Back Config:" + packageInfo.versionName);
                    return packageInfo.versionName;
                case VersionCode:
                    PackageInfo packageInfo2 = getPackageManager().getPackageInfo(getPackageName(), 0);
                    Log.e(TAG, "Android Back Config:" + Integer.toString(packageInfo2.versionCode));
                    return Integer.toString(packageInfo2.versionCode);
                case BMSName:
                    String bundleIdentifer = "villaandroid";
                    Log.e(TAG, "Android Back Config:" + bundleIdentifer);
                    return bundleIdentifer;
                case AuthFlag:
                    // Answered as the words Yes or No because the bridge only returns strings.
                    return CommonSdk.isUserAuth() ? "Yes" : "No";
                case UserAge:
                    return String.valueOf(CommonSdk.getUserAge());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 其实也算一个桥梁
     *
     * @param func
     * @param param
     */
    private void SendMsgToUnity(String func, String param) {
        // Messages are dropped, not queued, until a Listener request sets the receiver name, so ad
        // results that arrive before then are lost.
        if (mListenerGOName != null && !mListenerGOName.equals("")) {
            UnityPlayer.UnitySendMessage(mListenerGOName, func, param);
        }
    }
}
