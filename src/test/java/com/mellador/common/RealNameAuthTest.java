/*
 * Exercises the real-name dialog through AppRunner steps: confirm fills both fields and taps
 * confirm, and each test reads toasts, dialog text and the game's config values 3 and 4. The
 * forced dialog from config 2 ends with an exit button, the one from type 13 with a close button.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellador.bigvilla.AppRunner;
import com.mellador.bigvilla.UnityBridgeTest;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Real-name authentication, from the forced dialog that the game's resume shows
 * (realNameAuthOpen 1) and from {"type":13}.
 */
@RunWith(RobolectricTestRunner.class)
public class RealNameAuthTest {

    /**
     * Both fields are retyped on every call, so each attempt is judged on its own input.
     */
    private static String confirm(AppRunner app, String name, String idNumber) throws Exception {
        app.step("type et_name " + name);
        app.step("type et_id_number " + idNumber);
        return app.step("tap btn_confirm");
    }

    @Test
    public void validNameAndNumberAuthenticate() throws Exception {
        AppRunner app = UnityBridgeTest.started();
        assertTrue(app.step("config 2").contains("dialog [(姓名) | (身份证号) | 确认 | 退出游戏]"));
        String out = confirm(app, "张三", "11010519491231002X");
        assertTrue(out.contains("toast: 实名认证成功"));
        assertFalse(out.contains("dialog"));
        assertEquals("Yes", app.game().getConfig(3));
        // The stored age is the current year minus the birth year 1949 in the number, whatever the
        // day of birth.
        assertEquals(String.valueOf(LocalDate.now().getYear() - 1949), app.game().getConfig(4));
        assertTrue(app.step("{\"type\":13}").contains("dialog [(姓名) | (身份证号) | 确认 | 关闭]"));
        assertFalse(app.step("tap btn_close").contains("dialog"));
    }

    @Test
    public void badInputIsRefusedAndTheDialogStays() throws Exception {
        AppRunner app = UnityBridgeTest.started();
        assertTrue(confirm(app, "张三", "").contains("toast: 请输入姓名和身份证号"));
        // Each of these numbers fails the local check: wrong check digit, month 13, and 16 digits
        // instead of 18.
        assertTrue(confirm(app, "张三", "110105194912310021").contains("toast: 身份证号码错误"));
        assertTrue(confirm(app, "张三", "11010519491331002X").contains("toast: 身份证号码错误"));
        assertTrue(confirm(app, "张三", "1101051949123100").contains("toast: 身份证号码错误"));
        // Back does not dismiss the forced dialog, and authentication stays No.
        assertTrue(app.step("back").contains("dialog"));
        assertEquals("No", app.game().getConfig(3));
    }

    @Test
    public void testAuthSkipsTheCheckDigitAndApiAuthAsksTheService() throws Exception {
        AppRunner app = UnityBridgeTest.started();
        RealNameAuth.getInstance().setTestAuth(true);
        RealNameAuth.getInstance().setUseApiAuth(true);
        // With testAuth on, the local check-digit test is skipped, so the wrong digit reaches the
        // service, which refuses it.
        assertTrue(confirm(app, "张三", "110105194912310021").contains("toast: 实名认证失败"));
        assertFalse(CommonSdk.isUserAuth());
        RealNameAuth.getInstance().setTestAuth(false);
        assertTrue(confirm(app, "张三", "11010519491231002X").contains("toast: 实名认证成功"));
        assertTrue(CommonSdk.isUserAuth());
    }

    @Test
    public void leaveButtonEndsTheGame() throws Exception {
        assertTrue(UnityBridgeTest.started().step("tap btn_exit").contains("front: none, the game has ended"));
    }
}
