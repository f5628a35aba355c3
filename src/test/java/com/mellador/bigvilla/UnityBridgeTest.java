/*
 * Checks the Unity bridge end to end by running AppRunner steps and matching the text each step
 * reports: log lines, toasts, vibration and screen texts. All tests but the first start from
 * started(), which agrees to privacy, grants permissions and names the listener object. The
 * assertions rest on the INFO messages AppRunner prints for its tags, so changing those messages
 * changes what these tests see.
 */
package com.mellador.bigvilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.mellador.common.BaseApplication;
import com.mellador.common.listener.DestroyCallback;
import com.mellador.unionsdk.UnionSdkUtils;
import com.mellador.unionsdk.i.UnionAdCallback;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Unity bridge, driven through the runner as Unity's scripts and the player drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * The app after its first start: privacy agreed, permissions granted, the listener G set.
     */
    public static AppRunner started() throws Exception {
        AppRunner app = new AppRunner();
        app.launch(new File("stubs"));
        // The grant step answers the front activity's last permission request, so it must follow
        // the step that leads to that request.
        app.step("tap btn_agree");
        app.step("permissions grant");
        app.step("{\"type\":0,\"listenerGOName\":\"G\"}");
        return app;
    }

    @Test
    public void listenerIsSetBeforeMessagesReachUnity() throws Exception {
        AppRunner app = new AppRunner();
        app.launch(new File("stubs"));
        app.step("tap btn_agree");
        app.step("permissions grant");
        // Before type 0 names the listener object, a type 7 request sends nothing to Unity.
        assertFalse(app.step("{\"type\":7}").contains("UnitySendMessage"));
        assertTrue(app.step("{\"type\":0,\"listenerGOName\":\"G\"}").contains("UnitySendMessage G OnInitSuccess"));
    }

    @Test
    public void rewardAdPlayedThroughReportsOneThenTwo() throws Exception {
        String out = started().step("{\"type\":6}");
        assertTrue(out.contains("event Video_AllClick"));
        // (?s) lets .* cross line breaks, so the pattern only checks that status 1 appears before
        // status 2 in the step's output.
        assertTrue(out.matches("(?s).*OnRewardAd \\{\"status\":1}.*OnRewardAd \\{\"status\":2}.*"));
    }

    @Test
    public void rewardAdFailedOrClosedEarly() throws Exception {
        AppRunner app = started();
        // With the ad SDK released, the same request is expected to answer with status 0.
        UnionSdkUtils.release();
        assertTrue(app.step("{\"type\":6}").contains("OnRewardAd {\"status\":0}"));
        // Reads the private callback field to fire show and then close directly, as a video closed
        // before the end would.
        Field field = UnionSdkUtils.class.getDeclaredField("callback");
        field.setAccessible(true);
        UnionAdCallback callback = (UnionAdCallback) field.get(UnionSdkUtils.getInstance());
        callback.onRewardVideoShow();
        callback.onRewardVideoClose();
        // config 2 serves only as a step that settles and reports what the callbacks logged.
        String out = app.step("config 2");
        assertTrue(out.matches("(?s).*OnRewardAd \\{\"status\":1}.*OnRewardAd \\{\"status\":3}.*"));
        assertFalse(out.contains("Video_AllSuccessfullyPlay"));
    }

    @Test
    public void interstitialReportsStatuses() throws Exception {
        AppRunner app = started();
        assertTrue(app.step("{\"type\":7}").matches("(?s).*OnForceAd \\{\"status\":1}.*OnForceAd \\{\"status\":2}.*"));
        UnionSdkUtils.release();
        assertTrue(app.step("{\"type\":7}").contains("OnForceAd {\"status\":0}"));
    }

    @Test
    public void bannerShowsWithStatusOneAndHidesOtherwise() throws Exception {
        AppRunner app = started();
        // Status 1 first removes existing banners, then shows one; a missing or zero status shows
        // nothing.
        assertTrue(app.step("{\"type\":8,\"status\":1}").matches("(?s).*banners removed.*banner shown.*"));
        assertFalse(app.step("{\"type\":8}").contains("banner shown"));
        assertFalse(app.step("{\"type\":8,\"status\":0}").contains("banner shown"));
    }

    @Test
    public void feedAndSplashAds() throws Exception {
        AppRunner app = started();
        assertTrue(app.step("{\"type\":9}").contains("onFeedRenderSuccess"));
        assertTrue(app.step("{\"type\":10}").matches("(?s).*onSplashShow.*onSplashClose.*"));
    }

    @Test
    public void reportNeedsAllThreeFields() throws Exception {
        AppRunner app = started();
        assertTrue(app.step("{\"type\":4,\"eventId\":\"level\",\"key\":\"n\",\"value\":\"3\"}").contains("event level {n=3}"));
        // Without value, no event is logged at all.
        assertFalse(app.step("{\"type\":4,\"eventId\":\"level\",\"key\":\"n\"}").contains("event level"));
    }

    @Test
    public void vibrateModes() throws Exception {
        AppRunner app = started();
        assertTrue(app.step("{\"type\":5,\"mode\":1}").contains("vibrate: 100 ms"));
        assertTrue(app.step("{\"type\":5,\"mode\":2}").contains("vibrate: 40 ms"));
        assertTrue(app.step("{\"type\":5,\"mode\":3}").contains("vibrate: [500, 500, 500, 500, 500, 500]"));
        // Mode 4 is outside the handled modes, so nothing vibrates.
        assertFalse(app.step("{\"type\":5,\"mode\":4}").contains("vibrate"));
    }

    @Test
    public void getConfigAndItsBounds() throws Exception {
        UnityPlayerActivity game = started().game();
        assertEquals("1.0.0", game.getConfig(0));
        assertEquals("1", game.getConfig(1));
        assertEquals("villaandroid", game.getConfig(2));
        assertEquals("No", game.getConfig(3));
        assertEquals("-1", game.getConfig(4));
        // Indexes 5 and -1 give an empty string, while 6 gives a message ending in the requested
        // number.
        assertEquals("", game.getConfig(5));
        assertEquals("错误的类型6", game.getConfig(6));
        assertEquals("", game.getConfig(-1));
    }

    @Test
    public void badTypeOrMissingFieldSendsNothing() throws Exception {
        AppRunner app = started();
        assertFalse(app.step("{\"type\":15}").contains("UnitySendMessage"));
        // A vibrate request with no mode, like an unknown type or text that is not JSON, produces
        // nothing.
        assertFalse(app.step("{\"type\":5}").contains("vibrate"));
        assertFalse(app.step("not json").contains("UnitySendMessage"));
    }

    @Test
    public void firstBackShowsTheToast() throws Exception {
        AppRunner app = started();
        app.step("type et_name 张三");
        app.step("type et_id_number 11010519491231002X");
        // A number that passes the checksum closes the forced dialog, so the following back
        // reaches the game rather than the non-cancelable dialog.
        app.step("tap btn_confirm");
        assertTrue(app.step("back").contains("toast: 再按一次退出程序"));
    }

    @Test
    public void lifecycleAndInputReachThePlayer() throws Exception {
        AppRunner app = started();
        assertTrue(app.step("pause").matches("(?s).*Unity: pause.*Umeng: session pause.*"));
        assertTrue(app.step("resume").matches("(?s).*Unity: resume.*Umeng: session resume.*"));
        // Sent straight to the activity; its forwarding shows in the next step's report, here
        // config 2.
        app.game().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(app.step("config 2").contains("injectEvent MotionEvent"));
    }

    @Test
    public void destroyRunsCallbacksAndReleases() throws Exception {
        AppRunner app = started();
        // Counters live in an array so the anonymous callbacks can change them.
        final int[] runs = new int[2];
        DestroyCallback kept = new DestroyCallback() {
            @Override
            public void onDestroy() {
                runs[0]++;
            }
        };
        DestroyCallback removed = new DestroyCallback() {
            @Override
            public void onDestroy() {
                runs[1]++;
            }
        };
        BaseApplication.getInstance().addDestroyCallback(kept);
        BaseApplication.getInstance().addDestroyCallback(removed);
        // Removed before destroy, so this callback must not run.
        BaseApplication.getInstance().removeDestroyCallback(removed);
        String out = app.step("destroy");
        assertEquals(1, runs[0]);
        assertEquals(0, runs[1]);
        assertTrue(out.contains("Unity: destroy"));
        assertTrue(out.contains("banner removed 1591619615143"));
        assertTrue(out.contains("UnionSdk: release"));
    }
}
