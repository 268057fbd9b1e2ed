/*
 * Robolectric tests of RegisterOneApp, the first registration screen, run against the test
 * platform that Platform.start() brings up. The screen fetches an image captcha as it opens. After
 * the captcha is entered, the platform issues an SMS code for the typed number, which the tests
 * read back from PlatformServer and type in. One test completes a registration and follows it to
 * VehicleAddApp. The other goes through an existing number, a badly formed password and a wrong
 * SMS code, each of which must stop the screen with a message.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.view.LineEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterOneAppTest {

    /**
     * LineEditText wraps an EditText, so the text is set on the inner field that the screen reads.
     */
    private static void type(RegisterOneApp app, int id, String text) {
        ((LineEditText) app.findViewById(id)).getEditText().setText(text);
    }

    @Test
    public void newNumberRegistersAndGoesOnToAddAVehicle() {
        Platform.start();
        RegisterOneApp app = Robolectric.buildActivity(RegisterOneApp.class).setup().get();
        // The captcha is requested during setup, so the test waits until the platform has issued
        // one before copying it in.
        Platform.await(() -> PlatformServer.lastImageCaptcha() != null);
        type(app, R.id.register_phone, "13500135000");
        ((EditText) app.findViewById(R.id.register_captcha_image)).setText(PlatformServer.lastImageCaptcha());
        Platform.await(() -> PlatformServer.lastSmsCode("13500135000") != null);
        ((EditText) app.findViewById(R.id.register_captcha)).setText(PlatformServer.lastSmsCode("13500135000"));
        type(app, R.id.register_password, "abc123");
        type(app, R.id.register_repassword, "abc123");
        app.findViewById(R.id.cb_agree).performClick();
        app.findViewById(R.id.register_submit).performClick();

        // A one-element array lets the lambda given to Platform.await keep the intent it found.
        Intent[] next = new Intent[1];
        Platform.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(VehicleAddApp.class.getName(), next[0].getComponent().getClassName());
        // A new registration passes an empty pid on to VehicleAddApp.
        assertEquals("", next[0].getStringExtra("pid"));
        assertEquals("13500135000", Settings.getUser().getAccount());
        assertEquals("abc123", Settings.getUser().getPassword());
        // The platform state is read under its own lock, the same lock every test here holds when
        // it reads or changes that state.
        synchronized (PlatformServer.state()) {
            assertNotNull(PlatformServer.state().user("13500135000"));
        }
    }

    /** The message of the latest AlertDialog once one shows; it is closed. */
    private static String awaitAlert() {
        Platform.awaitFrames(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is dismissed before its message is returned, so a later awaitAlert waits for
        // a newly shown dialog instead of matching this one.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void registeredNumberBadPasswordAndWrongSmsCodeAreRefused() {
        ShadowChoreographer.setPaused(true);
        Platform.start();
        RegisterOneApp app = Robolectric.buildActivity(RegisterOneApp.class).setup().get();
        Platform.awaitFrames(() -> PlatformServer.lastImageCaptcha() != null);
        EditText phone = ((LineEditText) app.findViewById(R.id.register_phone)).getEditText();
        phone.setText("13800138000");
        // Robolectric does not move focus on its own, so the focus listener is called directly to
        // play the user leaving the field; that is when the existing number is reported.
        phone.getOnFocusChangeListener().onFocusChange(phone, false);
        assertEquals(app.getString(R.string.account_existed), awaitAlert());

        phone.setText("13500135001");
        phone.getOnFocusChangeListener().onFocusChange(phone, false);
        ((EditText) app.findViewById(R.id.register_captcha_image)).setText(PlatformServer.lastImageCaptcha());
        Platform.awaitFrames(() -> PlatformServer.lastSmsCode("13500135001") != null);
        // The wrong code is picked to differ from the issued one: if the platform sent 0000 the
        // test types 1111, and otherwise it types 0000.
        String wrong = "0000".equals(PlatformServer.lastSmsCode("13500135001")) ? "1111" : "0000";
        ((EditText) app.findViewById(R.id.register_captcha)).setText(wrong);
        // A password made of non-ASCII characters fails the screen's format check, and the message
        // appears in error_tibs right after the click, without waiting for the platform.
        type(app, R.id.register_password, "密码密码密码");
        type(app, R.id.register_repassword, "密码密码密码");
        app.findViewById(R.id.cb_agree).performClick();
        app.findViewById(R.id.register_submit).performClick();
        assertEquals(app.getString(R.string.register_toast_password_format),
                ((TextView) app.findViewById(R.id.error_tibs)).getText().toString());

        type(app, R.id.register_password, "abc123");
        type(app, R.id.register_repassword, "abc123");
        app.findViewById(R.id.register_submit).performClick();
        assertEquals(app.getString(R.string.msg_code_error), awaitAlert());
        // No screen is started after the refused code.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
