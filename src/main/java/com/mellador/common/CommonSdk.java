/*
 * Runs an SDK's startup sequence: a privacy-consent step, then an optional runtime-permission
 * request, then a reflective ad initialisation, plus age-based recharge checks for users under 18.
 * init calls a union class by reflection, then either opens the privacy screen or treats consent
 * as given. Each acceptance path logs the event, notifies the registered callback if one is set,
 * and calls checkAutoRequest, which reads UnionConfig.json and posts the permission request to the
 * main thread. Recharge checks combine an age decoded from stored identity data with a per-month
 * total kept in preferences, and refuse amounts over the limits through one shared dialog.
 */
package com.mellador.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mellador.common.listener.PrivacyAcceptListener;
import com.mellador.common.listener.PermissionListener;
import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.activity.RequestActivity;
import com.mellador.common.bean.OtherConfig;
import com.mellador.common.callback.PrivacyCallback;
import com.mellador.common.utils.AppUtils;
import com.mellador.common.utils.CryptoUtils;
import com.mellador.common.utils.DateUtils;
import com.mellador.common.utils.LogEvent;
import com.mellador.common.utils.Logger;
import com.mellador.common.utils.PrefsUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static and shared across callers; the single instance mainly owns the main-thread
 * handler and the private permission steps.
 */
public class CommonSdk {

    /**
     * Set only through registerCallback. It is read at the moment consent is reached, so a
     * callback registered later misses an acceptance that has already happened.
     */
    private static PrivacyCallback privacyCallback;
    /**
     * Cached so that repeated refusals from the same activity reuse one dialog instead of stacking
     * new ones.
     */
    private static AlertDialog limitDialog;

    private Handler mainHandler;

    private CommonSdk() {
    }

    /**
     * The holder class is initialised only on the first getInstance call. Class initialisation in
     * the JVM runs once, so exactly one CommonSdk is ever created, without explicit locking.
     */
    private static final class InstanceHolder {
        private static final CommonSdk instance = new CommonSdk();
    }

    public static CommonSdk getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The privacy decision runs whether or not the reflective call succeeds. After an Exception
     * the method returns normally; after any other Throwable the same steps run and the Throwable
     * is then rethrown to the caller.
     */
    public void init(String unionConfig, OtherConfig otherConfig) {
        try {
            Class<?> clazz = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
            Method method = clazz.getMethod("init", new Class[]{String.class});
            method.invoke(null, unionConfig);
        } catch (Exception e) {
            // A privacyOpen value of 1 sends the user to the consent screen. Any other value
            // counts as consent already given and goes straight to the permission step.
            if (otherConfig.privacyOpen == 1) {
                CommonSdk.showPrivacy(otherConfig.privacyLink, otherConfig.termsLink);
            } else {
                AppUtils.logEvent(LogEvent.PRIVACY_ACCEPT);
                if (privacyCallback != null) {
                    privacyCallback.onPrivacyAccept();
                    CommonSdk.getInstance().checkAutoRequest();
                } else {
                    CommonSdk.getInstance().checkAutoRequest();
                }
            }
            return;
        } catch (Throwable e) {
            if (otherConfig.privacyOpen == 1) {
                CommonSdk.showPrivacy(otherConfig.privacyLink, otherConfig.termsLink);
            } else {
                AppUtils.logEvent(LogEvent.PRIVACY_ACCEPT);
                if (privacyCallback != null) {
                    privacyCallback.onPrivacyAccept();
                }
                CommonSdk.getInstance().checkAutoRequest();
            }
            throw e;
        }

        if (otherConfig.privacyOpen == 1) {
            CommonSdk.showPrivacy(otherConfig.privacyLink, otherConfig.termsLink);
        } else {
            AppUtils.logEvent(LogEvent.PRIVACY_ACCEPT);
            if (privacyCallback != null) {
                privacyCallback.onPrivacyAccept();
                CommonSdk.getInstance().checkAutoRequest();
            } else {
                CommonSdk.getInstance().checkAutoRequest();
            }
        }
    }

    /**
     * Created lazily on the first call and bound to the application's main looper, so
     * AppUtils.getApplication() must already be non-null by then.
     */
    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(AppUtils.getApplication().getMainLooper());
        }
        return mainHandler;
    }
    
    /**
     * When true, the recharge methods write their running monthly totals to Logger.
     */
    private static boolean logEnabled = false;

    /**
     * Uses default policy and terms links when the caller supplies none.
     */
    public static void showPrivacy() {
        String privacyLink = "http://sdk-legal.example/#/privacy";
        String termsLink = "http://sdk-legal.example/#/terms";
        showPrivacy(privacyLink, termsLink);
    }

    /**
     * If there is no application, nothing happens. Otherwise the work is posted to the main
     * thread. A stored PRIVACY_KEY of true skips the screen and runs the acceptance steps at once,
     * so calling this after consent is idempotent apart from repeating those steps.
     */
    public static void showPrivacy(String privacyLink, String termsLink) {
        try {
            if (AppUtils.getApplication() != null) {
                CommonSdk.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!PrefsUtils.getBoolean("PRIVACY_KEY", false)) {
                                Intent intent = new Intent(AppUtils.getApplication(), PrivacyActivity.class);
                                // The context is the application rather than an activity, and
                                // starting an activity from a non-activity context needs NEW_TASK.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("PRIVACY_LINK_KEY", privacyLink);
                                intent.putExtra("TERMS_LINK_KEY", termsLink);
                                AppUtils.getApplication().startActivity(intent);
                            } else {
                                AppUtils.logEvent(LogEvent.PRIVACY_ACCEPT);
                                if (privacyCallback != null) {
                                    privacyCallback.onPrivacyAccept();
                                }
                                CommonSdk.getInstance().checkAutoRequest();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure while reading preferences is reported as not accepted.
     */
    public static boolean isPrivacyAccept() {
        try {
            boolean privacyAccept = PrefsUtils.getBoolean("PRIVACY_KEY", false);
            if (privacyAccept) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces any earlier callback; passing null stops notifications.
     */
    public static void registerCallback(PrivacyCallback callback) {
        privacyCallback = callback;
    }

    /**
     * Receives the outcome of the permission step. It is called directly from
     * checkAndRequestPermissions when nothing is missing.
     */
    public static PermissionListener sdkListener = new PermissionListener() {
        @Override
        public void onGranted() {
            AppUtils.logEvent(LogEvent.PERMISSION_GRANTED);
            // When real-name auth is enabled and the user is already authenticated, the ad
            // initialisation is skipped. Otherwise initAdv is called by reflection and any failure
            // is ignored.
            if (BaseApplication.getInstance().getRealNameAuth() && RealNameAuth.getInstance().isAuthed()) {

            } else {
                try {
                    Class<?> clazz = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                    Method method = clazz.getMethod("initAdv", new Class[]{});
                    method.invoke(null, new Object[]{});
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onDenied() {
            AppUtils.logEvent(LogEvent.PERMISSION_DENIED);
        }

        @Override
        public void onResumed() {
            AppUtils.logEvent(LogEvent.PERMISSION_RESUMED);
            if (BaseApplication.getInstance().getRealNameAuth() && RealNameAuth.getInstance().isAuthed()) {

            } else {
                try {
                    Class<?> clazz = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                    Method method = clazz.getMethod("initAdv", new Class[]{});
                    method.invoke(null, new Object[]{});
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Stores PRIVACY_KEY before notifying, so a later showPrivacy or isPrivacyAccept sees consent
     * and does not open the screen again.
     */
    public static PrivacyAcceptListener privacyListener = new PrivacyAcceptListener() {
        @Override
        public void onAccept() {
            PrefsUtils.putBoolean("PRIVACY_KEY", true);
            AppUtils.logEvent(LogEvent.PRIVACY_ACCEPT);
            if (privacyCallback != null) {
                privacyCallback.onPrivacyAccept();
            }
            CommonSdk.getInstance().checkAutoRequest();
        }
    };

    /**
     * Runs on every acceptance path, after the analytics init is ensured.
     */
    private void checkAutoRequest() {
        BaseApplication.getInstance().ensureUmengInit();
        String str = "";
        try {
            str = BaseApplication.readStream(AppUtils.getApplication().getAssets().open("UnionConfig.json"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // permissions are requested unless the config turns auto request off
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONObject obj = new JSONObject(str);
                    int auto = obj.getInt("autoRequestPermission");
                    if (auto == 0) {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            CommonSdk.requestPermission();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissions.size() == 0) {
            if (sdkListener != null) {
                sdkListener.onGranted();
            }
        } else {
            try {
                Intent intent = new Intent(AppUtils.getApplication(), RequestActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Devices below API 23 grant permissions at install time, so they go straight to the granted
     * handler.
     */
    private void dispatchPermissionRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions(AppUtils.getApplication());
        } else {
            if (sdkListener != null) {
                sdkListener.onGranted();
            }
        }
    }

    /**
     * Posts the work to the main thread, so it runs asynchronously even when called from the main
     * thread.
     */
    public static void requestPermission() {
        try {
            CommonSdk.getInstance().getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    CommonSdk.getInstance().dispatchPermissionRequest();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isUserAuth() {
        return PrefsUtils.getBoolean("REAL_NAME_AUTH", false);
    }

    /**
     * Returns -1 when no identity data is stored. It returns 0 when decryption or parsing fails,
     * or when the current date is empty. Otherwise it returns the current year minus the first
     * four characters of the decrypted value read as a year; for example, a birth year Y with a
     * current year of Y+15 gives 15. Month and day are ignored.
     */
    public static int getUserAge() {
        String identified = PrefsUtils.getString("USER_IDENTIFIED", "");
        if (!TextUtils.isEmpty(identified)) {
            try {
                int age = 0;
                try {
                    String birthYear = CryptoUtils.decrypt(identified).substring(0, 4);
                    int byTmp = Integer.parseInt(birthYear);
                    String curDate = DateUtils.getCurrentDate();
                    if (!TextUtils.isEmpty(curDate)) {
                        String[] strArr = curDate.split("-");
                        // The first part of the hyphen-separated current date is read as the year.
                        int curYear = Integer.parseInt(strArr[0]);
                        age = curYear - byTmp;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return age;
            } catch (Throwable e) {
                return 0;
            }
        }
        return -1;
    }

    public static void showAuth() {
        RealNameAuth.getInstance().show(false, false);
    }

    /**
     * Amounts are in hundredths of the currency, as the messages show: 5000 maps to 50 and 20000
     * to 200. For ages 8 to 15 the limits are 5000 per payment and 20000 per month; for ages 16
     * and 17 they are 10000 and 40000; at 18 and above every amount passes.
     */
    public static boolean rechargeConfirm(int recharge) {
        int age = CommonSdk.getUserAge();
        // With no stored identity a toast is shown and false is returned. If neither a top
        // activity nor an application exists, -1 falls through to the under-8 branch below, which
        // also returns false.
        if (age < 0) {
            //提示是否已经完成用户认证
            if (AppUtils.getTopActivity() != null) {
                Toast.makeText(AppUtils.getTopActivity(), "请先完成用户实名认证", Toast.LENGTH_SHORT).show();
                return false;
            } else if (AppUtils.getApplication() != null) {
                Toast.makeText(AppUtils.getApplication(), "请先完成用户实名认证", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // This branch also catches an age of 0 from a failed decode, so undecodable identity data
        // blocks every recharge.
        if (age < 8) {
            //0 ~ 8岁不能充值
            CommonSdk.showLimitDialog("您未满8周岁，无法充值！");
            return false;
        } else {
            int singleLimit = 0;
            int limitMoney = 0;
            if (age >= 8 && age < 16) {
                singleLimit = 5000;
                limitMoney = 20000;
            } else if (age >= 16 && age < 18) {
                singleLimit = 10000;
                limitMoney = 40000;
            } else {
                return true;
            }

            int count = CommonSdk.getMonthlyRecharge();

            if (logEnabled) {
                Logger.log(CommonSdk.class.getName(), count + "===cur month recharge");
            }

            // Both limits must hold. For example, at age 15 with 18000 already spent this month, a
            // recharge of 3000 passes the single limit but 21000 exceeds 20000, so the monthly
            // message is shown and false is returned.
            if (recharge <= singleLimit && count + recharge <= limitMoney) {
                return true;
            }

            // The single-payment message takes priority when both limits are exceeded.
            if (recharge > singleLimit) {
                if (singleLimit == 5000) {
                    CommonSdk.showLimitDialog("您未满16周岁，单次充值金额不得超过50元");
                } else if (singleLimit == 10000) {
                    CommonSdk.showLimitDialog("您未满18周岁，单次充值金额不得超过100元");
                }
            } else if (count + recharge > limitMoney) {
                if (limitMoney == 20000) {
                    CommonSdk.showLimitDialog("您未满16周岁，每月充值金额累计不得超过200元，未成年账号充值金额已达上限，无法充值");
                } else if (limitMoney == 40000) {
                    CommonSdk.showLimitDialog("您未满18周岁，每月充值金额累计不得超过400元，未成年账号充值金额已达上限，无法充值");
                }
            }
            return false;
        }
    }

    /**
     * One dialog is kept, built on the top activity and built again when the top activity changes.
     * Later calls from the same activity only replace the text and show it again. Nothing is shown
     * without a top activity or while that activity is finishing.
     */
    private static void showLimitDialog(String tips) {
        final Activity activity = AppUtils.getTopActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both checks run again on the UI thread because the activity may have started
                // finishing between the post and this run.
                if (activity == null) {
                    return;
                }
                if (activity.isFinishing()) {
                    return;
                }

                TextView tvTips = null;
                // A new dialog is built on the first use, and again when the top activity differs
                // from the one that owns the cached dialog.
                if (limitDialog == null || limitDialog.getOwnerActivity() != activity) {
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.dlg_play_time_limit, null);
                    dialogView.findViewById(R.id.tv_exit_tips).setVisibility(View.GONE);
                    TextView btnSure = dialogView.findViewById(R.id.btn_sure);
                    tvTips = dialogView.findViewById(R.id.tv_tips);

                    dialogView.findViewById(R.id.tv_exit_tips).setVisibility(View.GONE);
                    limitDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert).setView(dialogView)
                            .setCancelable(false)
                            .create();
                    limitDialog.setOwnerActivity(activity);

                    btnSure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (limitDialog != null) {
                                limitDialog.dismiss();
                            }
                        }
                    });
                    limitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    limitDialog.show();
                } else {
                    tvTips = limitDialog.findViewById(R.id.tv_tips);
                    if (!limitDialog.isShowing()) {
                        limitDialog.show();
                    }
                }
                // The text is set after show and is parsed as HTML, so markup in tips is rendered
                // rather than shown literally.
                if (!TextUtils.isEmpty(tips)) {
                    tvTips.setText(Html.fromHtml(tips));
                }
            }
        });

    }

    /**
     * Stores "yyyyMM_total" for the current month. When the stored month is older,
     * getMonthlyRecharge returns 0, so the total restarts; for example, a current-month value of
     * 12000 plus a recharge of 3000 stores 15000.
     */
    public static void rechargeSuccess(int recharge) {
        int count = CommonSdk.getMonthlyRecharge();
        PrefsUtils.putString("WONDER_SDK_RECHARGE_MONTHLY", new SimpleDateFormat("yyyyMM").format(System.currentTimeMillis()) + "_" + (count + recharge));

        if (logEnabled) {
            Logger.log(CommonSdk.class.getName(), getMonthlyRecharge() + "===recharge count");
        }
    }

    /**
     * Returns 0 when the value is empty, belongs to another month, or cannot be split or parsed,
     * so corrupt data resets the monthly total.
     */
    private static int getMonthlyRecharge() {
        String rechargeCount = PrefsUtils.getString("WONDER_SDK_RECHARGE_MONTHLY", "");
        if (!TextUtils.isEmpty(rechargeCount)) {
            try {
                String monthly = rechargeCount.split("_")[0];
                String value = rechargeCount.split("_")[1];
                String curMonthly = new SimpleDateFormat("yyyyMM").format(System.currentTimeMillis());
                if (monthly.equals(curMonthly)) {
                    return Integer.parseInt(value);
                }
            } catch (Exception e) {

            }
        }
        return 0;
    }

    /**
     * A fixed string that does not depend on the union class or on configuration.
     */
    public String getCommonSdkVersion() {
        return "1.0.2.8";
    }

    /**
     * Affects only the recharge logging; privacy and permission logging does not depend on it.
     */
    public static void setLogEnable(boolean logEnable) {
        logEnabled = logEnable;
    }
}
