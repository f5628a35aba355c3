/*
 * Launches the app through AppRunner against a folder of config files and follows the start chain
 * in the step output: Umeng pre-init, the privacy screen, consent, full Umeng init, the permission
 * screen and ad init. Tests vary the stored consent, the user's choices and the config file that
 * configRoot writes.
 */
package com.mellador.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.mellador.bigvilla.AppRunner;
import com.mellador.bigvilla.UnityPlayerActivity;
import com.mellador.common.utils.PrefsUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start chain: remote config, privacy screen, permission request, ads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @Test
    public void firstStartFetchesConfigShowsPrivacyThenAsksPermissions() throws Exception {
        AppRunner app = new AppRunner();
        String out = app.launch(new File("stubs"));
        assertTrue(out.contains("Umeng: preInit"));
        assertTrue(out.contains("front: PrivacyActivity"));
        TextView text = (TextView) app.front().findViewById(R.id.tv_privacy);
        // The privacy text carries two link spans, the privacy policy first and the terms second.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertArrayEquals(new String[]{"https://sdk-legal.example/#/privacy", "https://sdk-legal.example/#/terms"},
                new String[]{links[0].getURL(), links[1].getURL()});

        out = app.step("tap btn_agree");
        assertTrue(CommonSdk.isPrivacyAccept());
        // Accepting stores consent, then the PRIVACY_ACCEPT event, full Umeng init and the
        // permission screen follow in that order.
        assertTrue(out.matches("(?s).*event PRIVACY_ACCEPT.*Umeng: init .*front: RequestActivity.*"));
        out = app.step("permissions grant");
        assertTrue(out.matches("(?s).*event PERMISSION_GRANTED.*UnionSdk: initAdv.*"));
    }

    @Test
    public void deniedPermissionsStillStartAds() throws Exception {
        AppRunner app = new AppRunner();
        app.launch(new File("stubs"));
        app.step("tap btn_agree");
        // Either answer to the permission request leads to ad init; a denial goes through
        // PERMISSION_DENIED and PERMISSION_RESUMED first.
        assertTrue(app.step("permissions deny").matches("(?s).*PERMISSION_DENIED.*PERMISSION_RESUMED.*UnionSdk: initAdv.*"));
    }

    @Test
    public void refusedPrivacyStoresNothingAndStopsTheChain() throws Exception {
        AppRunner app = new AppRunner();
        app.launch(new File("stubs"));
        String out = app.step("tap btn_refuse");
        // Refusing leaves consent unstored and never reaches full Umeng init or the permission
        // screen.
        assertFalse(CommonSdk.isPrivacyAccept());
        assertFalse(out.contains("RequestActivity"));
        assertFalse(out.contains("Umeng: init "));
    }

    @Test
    public void storedConsentSkipsThePrivacyScreen() throws Exception {
        PrefsUtils.putBoolean("PRIVACY_KEY", true);
        String out = new AppRunner().launch(new File("stubs"));
        assertFalse(out.contains("PrivacyActivity"));
        assertTrue(out.contains("front: RequestActivity"));
    }

    /**
     * Writes the config text under a temporary root at the path the launch fetches it from, and
     * returns the root.
     */
    private static File configRoot(String config) throws Exception {
        Path root = Files.createTempDirectory("config");
        Path file = root.resolve("union_sdk/v1.1/pro/game/common/10001.json");
        Files.createDirectories(file.getParent());
        Files.write(file, config.getBytes());
        return root.toFile();
    }

    @Test
    public void privacyClosedInConfigIsAcceptedAtOnce() throws Exception {
        String out = new AppRunner().launch(configRoot("{\"privacyOpen\":0,\"realNameAuthOpen\":0}"));
        assertFalse(out.contains("PrivacyActivity"));
        assertTrue(out.matches("(?s).*event PRIVACY_ACCEPT.*front: RequestActivity.*"));
        // With privacyOpen 0 the chain acts as if accepted but stores no consent.
        assertFalse(CommonSdk.isPrivacyAccept());
    }

    @Test
    public void configThatIsNotJsonStartsNothingAndKeepsTheHandlerThread() throws Exception {
        String out = new AppRunner().launch(configRoot("<html>502 Bad Gateway</html>"));
        assertFalse(out.contains("PrivacyActivity"));
        // A body that is not JSON stops the chain before the privacy screen, yet RealNameAuth's
        // handler thread stays alive.
        assertTrue(RealNameAuth.getInstance().getHandler().getLooper().getThread().isAlive());
    }

    @Test
    public void noGameEntryAndNoLauncherActivity() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, UnityPlayerActivity.class));
        // Passes only if readManifestConfig returns without throwing when no activity answers the
        // launcher filter.
        app.readManifestConfig();
    }
}
