/*
 * launch starts the HTTP host and the launcher activity. run then feeds each script line to step,
 * which dispatches on the first word and then calls settle. settle drains the background and main
 * loopers and keeps the screens stack in line with the activities the app starts and finishes.
 * report prints only what is new since the last step, tracked by logsRead and toastsSeen: INFO
 * logs of three tags, the latest toast, vibration, and the texts of the front activity and dialog.
 * A System.exit in the app ends the script instead of the JVM.
 */
package com.mellador.bigvilla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mellador.common.CommonSdk;
import com.mellador.common.R;
import com.mellador.common.RealNameAuth;
import com.sun.net.httpserver.HttpServer;

import example.cdn.ConfigHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The app's start here: Robolectric is the Android host (it creates BaseApplication from the
 * manifest and runs the activities); this class plays the game's Unity scripts and the player.
 * It starts the config host stand-in, launches the app, and runs the script named by -Dscript, one
 * step a line (README), printing after each step what came back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    /**
     * Only INFO lines carrying these tags are reported; other tags and levels stay out of the
     * output.
     */
    private static final List<String> TAGS = Arrays.asList("Unity", "Umeng", "UnionSdk");
    /**
     * Static so that a later launch, even from a new AppRunner as the tests create, stops the
     * server the earlier one started.
     */
    private static HttpServer host;
    /**
     * The game activity at the bottom, the screens it started on top, as Android stacks them.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Index of the first ShadowLog entry not yet reported; report advances it so each entry prints
     * once.
     */
    private int logsRead;
    /**
     * Toast count at the last report. Only a rise prints, and then just the latest toast, so two
     * toasts in one step show as one.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        System.out.print(launch(new File("stubs")));
        // Turns System.exit into an exception; the empty checkPermission lets the other checks
        // pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the process ends: System.exit(" + status + ")");
            }
        });
        try {
            for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
                // A # counts as a comment only in the first column, since this test runs before
                // the line is trimmed.
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    System.out.print(step(line.trim()));
                } catch (SecurityException e) {
                    System.out.println("  " + e.getMessage());
                    return;
                } catch (Exception e) {
                    System.out.println("  step failed: " + e);
                }
            }
        } finally {
            // Removed again so that code running after the script is not barred from exiting.
            System.setSecurityManager(null);
        }
    }

    /**
     * Starts the config host stand-in on a free loopback port, serving the files under root,
     * points the SDK at it and starts the launcher activity.
     */
    public String launch(File root) throws Exception {
        // stop(0) closes the old server without waiting for open exchanges.
        if (host != null) {
            host.stop(0);
        }
        host = ConfigHost.start(root);
        // HttpUtils.getHost reads this property on each call, so URLs built after this line point
        // at the local host.
        System.setProperty("union.host", "http://127.0.0.1:" + host.getAddress().getPort());
        // setup takes the activity through create, start, post-create, resume and visible. The
        // game stays at the bottom of screens until destroy.
        screens.push(Robolectric.buildActivity(UnityPlayerActivity.class).setup());
        return settle();
    }

    /**
     * push adds at the head, so the last element is the first screen pushed, the game.
     */
    public UnityPlayerActivity game() {
        return (UnityPlayerActivity) screens.getLast().get();
    }

    /**
     * peek gives the latest push; callers check that screens is not empty first.
     */
    public Activity front() {
        return screens.peek().get();
    }

    /**
     * Runs one step of a script and returns what came back.
     */
    public String step(String line) throws Exception {
        // Limit 3 keeps the rest of the line, spaces included, as the third word, so "type et_name
        // a b" types "a b".
        String[] words = line.split(" ", 3);
        // Taken before the step runs, so tap, type, back and shot act on what was showing at the
        // end of the last settle.
        Activity front = screens.isEmpty() ? null : front();
        Dialog dialog = dialog();
        String out = "";
        if (line.startsWith("{")) {
            game().request(line);
        } else if (words[0].equals("config")) {
            // The config and recharge steps print their return value ahead of the settle report.
            out = "  getConfig: " + game().getConfig(Integer.parseInt(words[1])) + "\n";
        } else if (words[0].equals("tap")) {
            find(front, dialog, words[1]).performClick();
        } else if (words[0].equals("type")) {
            ((EditText) find(front, dialog, words[1])).setText(words.length > 2 ? words[2] : "");
        } else if (words[0].equals("permissions")) {
            // The names come from Robolectric's record of the front activity's last permission
            // request.
            String[] asked = shadowOf(front).getLastRequestedPermission().requestedPermissions;
            // A new int array is all zeros and PERMISSION_GRANTED is 0, so grant needs no fill;
            // any word other than grant denies.
            int[] results = new int[asked.length];
            if (words[1].equals("grant")) {
                // Also marks the permissions granted app-wide, so later checkSelfPermission calls
                // find them granted.
                shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            front.onRequestPermissionsResult(shadowOf(front).getLastRequestedPermission().requestCode, asked, results);
        } else if (words[0].equals("back")) {
            // Down then up, as in a real key press, sent to the showing dialog if there is one,
            // otherwise to the front activity.
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (dialog != null) {
                    dialog.dispatchKeyEvent(event);
                } else {
                    front.dispatchKeyEvent(event);
                }
            }
        } else if (words[0].equals("pause")) {
            // pause and resume act on the game at the bottom, not on whatever is in front.
            screens.getLast().pause();
        } else if (words[0].equals("resume")) {
            screens.getLast().resume();
        } else if (words[0].equals("destroy")) {
            // Tears down every screen from the top, the game last.
            while (!screens.isEmpty()) {
                screens.pop().pause().stop().destroy();
            }
        } else if (words[0].equals("recharge")) {
            out = "  rechargeConfirm: " + CommonSdk.rechargeConfirm(Integer.parseInt(words[1])) + "\n";
        } else if (words[0].equals("paid")) {
            CommonSdk.rechargeSuccess(Integer.parseInt(words[1]));
        } else if (words[0].equals("shot")) {
            shot(front, dialog, new File(words[1]));
        } else {
            return "  unknown step\n";
        }
        return out + settle();
    }

    /**
     * Runs the background and main threads until nothing is left to do, stacking each activity the
     * app starts on top and closing each that finishes; then reports what came back.
     */
    private String settle() {
        while (true) {
            // Background first, so a result that thread posts to the main handler runs in the main
            // idle of the same pass. This call also creates the handler thread if nothing has yet.
            shadowOf(RealNameAuth.getInstance().getHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // A finishing front is destroyed and the screen below it resumed, as Android does. The
            // loop then runs again for anything that resume posted.
            if (!screens.isEmpty() && front().isFinishing()) {
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty()) {
                    screens.peek().resume();
                }
                continue;
            }
            // Takes started intents one at a time, so the loop ends only when no intent is left
            // and nothing is finishing.
            Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // An intent without a component is Android's permission dialog, which the
            // permissions step answers.
            if (next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // Pausing the current front first means AppUtils sees the new activity as the
                    // top one once setup resumes it.
                    screens.peek().pause();
                    screens.push(Robolectric.buildActivity(type, next).setup());
                } catch (ClassNotFoundException e) {
                    // A component naming a class that is not on the classpath stops the run rather
                    // than being skipped.
                    throw new IllegalStateException(e);
                }
            }
        }
        return report();
    }

    private String report() {
        StringBuilder out = new StringBuilder();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsRead < logs.size(); logsRead++) {
            ShadowLog.LogItem item = logs.get(logsRead);
            if (TAGS.contains(item.tag) && item.type == Log.INFO) {
                out.append("  ").append(item.tag).append(": ").append(item.msg).append('\n');
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.isVibrating()) {
            // A pattern with more than one entry prints as an array, such as mode 3's six 500 ms
            // steps; a single duration prints in milliseconds. reset keeps it out of the next
            // report.
            out.append("  vibrate: ").append(vibrator.getPattern().length > 1 ? Arrays.toString(vibrator.getPattern()) : vibrator.getMilliseconds() + " ms").append('\n');
            ShadowVibrator.reset();
        }
        Dialog dialog = dialog();
        // An empty stack means the game activity itself has been torn down.
        out.append("  front: ").append(screens.isEmpty() ? "none, the game has ended" : front().getClass().getSimpleName());
        if (!screens.isEmpty()) {
            out.append(" [").append(texts(front().getWindow().getDecorView())).append("]");
        }
        if (dialog != null) {
            out.append(", dialog [").append(texts(dialog.getWindow().getDecorView())).append("]");
        }
        return out.append('\n').toString();
    }

    /**
     * Only the latest dialog Robolectric recorded counts, and only while it shows; older dialogs
     * still open are not seen.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The shown texts (or hints of empty fields) of a view tree, in order.
     */
    private static String texts(View view) {
        // Hidden subtrees add nothing, so a GONE close button is left out of the listing.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shown text wins over the hint, and a field with neither adds nothing.
            return text.getText().length() > 0 ? text.getText().toString() : text.getHint() != null ? "(" + text.getHint() + ")" : "";
        }
        StringBuilder out = new StringBuilder();
        // Views that are neither TextView nor ViewGroup give an empty string; non-empty children
        // are joined with " | ".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            if (!child.isEmpty()) {
                out.append(out.length() > 0 ? " | " : "").append(child);
            }
        }
        return out.toString();
    }

    private static View find(Activity front, Dialog dialog, String name) throws Exception {
        // Reflects on R.id so scripts can name views by resource name; an unknown name throws
        // NoSuchFieldException, which run prints as a failed step.
        int id = R.id.class.getField(name).getInt(null);
        // Looks only inside the showing dialog when there is one, so views of the activity behind
        // it cannot be reached.
        View view = dialog != null ? dialog.findViewById(id) : front.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " in front");
        }
        return view;
    }

    private static void shot(Activity front, Dialog dialog, File file) throws Exception {
        View screen = front.getWindow().getDecorView();
        // Sized to the decor view's laid-out size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            // Centres the dialog over the screen, for example a 600 px wide dialog on a 1080 px
            // screen is shifted 240 px right.
            canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
