/*
 * Drives the started game through AppRunner steps and checks CommonSdk's age and recharge rules by
 * the confirm flag or refusal toast in each step's output. Amounts are in hundredths of a yuan:
 * 5000 passes where the refusal names a 50-yuan cap.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellador.bigvilla.AppRunner;
import com.mellador.bigvilla.UnityBridgeTest;
import com.mellador.common.utils.CryptoUtils;
import com.mellador.common.utils.PrefsUtils;

import java.io.File;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library calls for the game's own code: age and minors' recharge limits.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonSdkTest {

    /**
     * Stores an encrypted yyyyMMdd birth date on 1 January of the year that many years back, e.g.
     * 20 gives the current year minus 20 followed by 0101.
     */
    private static void bornYearsAgo(int years) {
        PrefsUtils.putString("USER_IDENTIFIED", CryptoUtils.encrypt((LocalDate.now().getYear() - years) + "0101"));
    }

    @Test
    public void userAgeFromTheStoredIdentity() throws Exception {
        UnityBridgeTest.started();
        // Without a stored identity the age is -1, while a stored value that does not decrypt
        // gives 0.
        assertEquals(-1, CommonSdk.getUserAge());
        bornYearsAgo(20);
        assertEquals(20, CommonSdk.getUserAge());
        PrefsUtils.putString("USER_IDENTIFIED", "not a cipher text");
        assertEquals(0, CommonSdk.getUserAge());
    }

    @Test
    public void noIdentityIsRefusedWithAToast() throws Exception {
        AppRunner app = UnityBridgeTest.started();
        assertTrue(app.step("recharge 100").contains("rechargeConfirm: false\n  toast: 请先完成用户实名认证"));
    }

    @Test
    public void rechargeTiersMonthlyTotalAndTheirInclusiveLimits() throws Exception {
        AppRunner app = UnityBridgeTest.started();
        bornYearsAgo(7);
        // Age 7 is refused even 1; ages 15 and 17 are capped at 5000 and 10000 per recharge, the
        // cap itself allowed, and 18 passes 1000000.
        assertTrue(app.step("recharge 1").contains("false"));
        bornYearsAgo(15);
        assertTrue(app.step("recharge 5000").contains("true"));
        assertTrue(app.step("recharge 5001").contains("单次充值金额不得超过50元"));
        bornYearsAgo(17);
        assertTrue(app.step("recharge 10000").contains("true"));
        assertTrue(app.step("recharge 10001").contains("单次充值金额不得超过100元"));
        bornYearsAgo(18);
        assertTrue(app.step("recharge 1000000").contains("true"));

        // the monthly total: this month's payments count, a total of another month does not
        bornYearsAgo(15);
        app.step("paid 5000");
        app.step("paid 5000");
        app.step("paid 5000");
        app.step("paid 3000");
        // Paid total 18000 plus 2000 reaches the 20000 monthly cap exactly and passes; 2001
        // exceeds it.
        assertTrue(app.step("recharge 2000").contains("true"));
        assertTrue(app.step("recharge 2001").contains("每月充值金额累计不得超过200元"));
        // A total stored with another month is not counted, so only the single 5000 cap applies.
        PrefsUtils.putString("WONDER_SDK_RECHARGE_MONTHLY", "200001_18000");
        assertTrue(app.step("recharge 5000").contains("true"));
        assertFalse(app.step("recharge 5001").contains("true"));
    }

    @Test
    public void limitDialogShowsOnTheActivityInFrontAfterTheFirstHasGone() throws Exception {
        AppRunner app = UnityBridgeTest.started();
        bornYearsAgo(7);
        app.step("recharge 1");
        app.step("destroy");
        app.launch(new File("stubs"));
        assertTrue(app.step("recharge 1").contains("您未满8周岁，无法充值！"));
        // The dialog for the second refusal belongs to an activity that is not destroyed, not the
        // one closed by the destroy step.
        assertFalse(ShadowDialog.getLatestDialog().getOwnerActivity().isDestroyed());
    }
}
