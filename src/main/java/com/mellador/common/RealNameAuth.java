/*
 * Collects a name and an 18-character ID number in a dialog on the top activity and validates the
 * number locally. When API auth is on, it also confirms the number with an HTTP request on a
 * private background thread, then switches back to the main handler. On success it writes the
 * REAL_NAME_AUTH flag and the encrypted birth-date digits to preferences, which isAuthed reads
 * back. The activity hooks drive the flow: onResume forces the dialog while the user is
 * unauthenticated, onPause dismisses it, and onDestroy drops the dialog and activity references
 * held by the single shared instance.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mellador.common.utils.AppUtils;
import com.mellador.common.utils.CryptoUtils;
import com.mellador.common.utils.HttpUtils;
import com.mellador.common.utils.PrefsUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Real-name authentication: a dialog that takes a name and an ID number, checks the number
 * (and, with USE_API_AUTH, asks the identity service), then stores REAL_NAME_AUTH and the birth
 * date for CommonSdk.isUserAuth and getUserAge.
 */
public class RealNameAuth {
    /**
     * Eager singleton, so the flags, handler, dialog and activity below are shared by every caller
     * of getInstance.
     */
    private static final RealNameAuth instance = new RealNameAuth();

    private boolean useApiAuth = false;
    private boolean testAuth = false;
    private Handler handler;
    private AlertDialog dialog;
    /**
     * Set by show to the activity the dialog was built on and used as the toast context; onDestroy
     * clears it.
     */
    private Activity activity;

    private RealNameAuth() {
    }

    public static RealNameAuth getInstance() {
        return instance;
    }

    public void setUseApiAuth(boolean flag) {
        useApiAuth = flag;
    }

    public void setTestAuth(boolean flag) {
        testAuth = flag;
    }

    /**
     * A handler on a background thread of its own, made on the first call and kept.
     */
    public synchronized Handler getHandler() {
        // Creates the thread only once; synchronized stops two concurrent first callers from
        // starting two threads.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("RealNameAuth");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public boolean isAuthed() {
        return PrefsUtils.getBoolean("REAL_NAME_AUTH", false);
    }

    /**
     * force: no close button and back is ignored. exit: a leave button that finishes the
     * activity. Only one dialog shows at a time.
     */
    public void show(boolean force, boolean exit) {
        final Activity top = AppUtils.getTopActivity();
        // Returns early when there is no usable top activity or a dialog is already on screen, so
        // repeated onResume calls don't stack dialogs.
        if (top == null || top.isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }
        activity = top;
        View view = LayoutInflater.from(top).inflate(R.layout.dlg_real_name, null);
        final EditText etName = view.findViewById(R.id.et_name);
        final EditText etIdNumber = view.findViewById(R.id.et_id_number);
        view.findViewById(R.id.btn_close).setVisibility(force ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btn_exit).setVisibility(exit ? View.VISIBLE : View.GONE);
        // Under force, setCancelable(false) makes back and outside taps do nothing, leaving
        // confirm or exit as the only ways out.
        dialog = new AlertDialog.Builder(top).setView(view).setCancelable(!force).create();
        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so fields holding only spaces count as empty in confirm.
                confirm(etName.getText().toString().trim(), etIdNumber.getText().toString().trim());
            }
        });
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Finishes the activity captured when the dialog was built, not whichever activity
                // is on top later.
                top.finish();
            }
        });
        dialog.show();
    }

    private void confirm(final String name, final String idNumber) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber)) {
            toast("请输入姓名和身份证号");
            return;
        }
        if (!isIdNumber(idNumber)) {
            toast("身份证号码错误");
            return;
        }
        // Without API auth, a locally valid number is accepted at once on the click's thread.
        if (!useApiAuth) {
            onAuthed(idNumber);
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean yes = false;
                try {
                    // Runs off the main thread; the result passes only when the JSON code is 0,
                    // and any exception or missing code (default -1) counts as failure.
                    String json = HttpUtils.getInstance().fetch(HttpUtils.getHost() + "/union_sdk/v1.1/pro/game/auth?name="
                            + URLEncoder.encode(name, "UTF-8") + "&idNumber=" + URLEncoder.encode(idNumber, "UTF-8"));
                    yes = new JSONObject(json).optInt("code", -1) == 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean passed = yes;
                // Dismissing the dialog and showing toasts must happen on the main thread, so the
                // result is posted back there.
                CommonSdk.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (passed) {
                            onAuthed(idNumber);
                        } else {
                            toast("实名认证失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * 17 digits then a digit or X, a real birth date in characters 7 to 14, and the ISO 7064
     * MOD 11-2 check digit, which TEST_AUTH leaves unchecked.
     */
    private boolean isIdNumber(String idNumber) {
        // Only an uppercase X is accepted as the last character; a lowercase x fails this check.
        if (!idNumber.matches("\\d{17}[\\dX]")) {
            return false;
        }
        try {
            // Non-lenient parsing rejects impossible dates; for example, 19990231 throws instead
            // of rolling over into March.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            format.setLenient(false);
            format.parse(idNumber.substring(6, 14));
        } catch (Exception e) {
            return false;
        }
        // Test mode accepts any final check character once the format and the date pass.
        if (testAuth) {
            return true;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // The weight for position i is 2^(17-i) mod 11; for example, i=0 gives 131072 mod 11 =
            // 7, and i=16 gives 2.
            sum += (idNumber.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        // The weighted sum mod 11 indexes the check-character table, and the result must equal the
        // 18th character.
        return "10X98765432".charAt(sum % 11) == idNumber.charAt(17);
    }

    private void onAuthed(String idNumber) {
        PrefsUtils.putBoolean("REAL_NAME_AUTH", true);
        // Only the eight birth-date digits (yyyyMMdd, characters 7 to 14) are kept, and they are
        // stored encrypted under USER_IDENTIFIED.
        PrefsUtils.putString("USER_IDENTIFIED", CryptoUtils.encrypt(idNumber.substring(6, 14)));
        // Null-checked because onDestroy may clear the dialog before an API result arrives.
        if (dialog != null) {
            dialog.dismiss();
        }
        toast("实名认证成功");
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The game activity is in front: a player who is not authenticated must authenticate or leave.
     */
    public void onResume() {
        if (!isAuthed()) {
            show(true, true);
        }
    }

    public void onPause() {
        // Only dismisses; the next show builds a new dialog if the user is still unauthenticated.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onDestroy() {
        // Reuses onPause to dismiss the dialog, then drops both references so the singleton stops
        // holding the activity.
        onPause();
        dialog = null;
        activity = null;
    }
}
