/*
 * Robolectric tests that drive the login activity through account login, SMS login with an image
 * captcha, and failure paths, against a platform that the Platform helper starts. Each test checks
 * what Settings and the static User flags hold afterwards and which activity is started next. Most
 * tests call Platform.start and agree to the privacy policy in Settings before building the
 * activity, because without the agreement a click only shows a toast. Pending work is drained by
 * Platform.await on a condition, or by Platform.awaitFrames when the Choreographer is paused. The
 * submit helper is shared by the two tests that expect a next screen.
 */
package com.calvilia.vehicle.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.vehicle.AppStart;
import com.calvilia.vehicle.BuildConfig;
import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.dialog.CaptchaDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LoginAppTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        // In a fresh test the launcher must land on LoginApp, and the view lookups confirm that
        // its layout was inflated with the account, password, policy and submit widgets.
        Activity activity = AppStart.launch();
        assertEquals(LoginApp.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.login_account) instanceof EditText);
        assertTrue(activity.findViewById(R.id.login_password).isShown());
        assertTrue(activity.findViewById(R.id.policy_btn) instanceof CheckBox);
        View submit = activity.findViewById(R.id.login_submit);
        assertTrue(submit.isShown());
    }

    /** Types into the login screen, presses login and waits for the screen it opens. */
    private static Intent submit(LoginApp login, int field, String account, int secret, String password) {
        ((EditText) login.findViewById(field)).setText(account);
        ((EditText) login.findViewById(secret)).setText(password);
        login.findViewById(R.id.login_submit).performClick();
        // The one-element array lets the lambda keep the intent it polls for, because a lambda can
        // only capture effectively final locals. getNextStartedActivity consumes the intent, so
        // the first non-null value is stored and returned.
        Intent[] next = new Intent[1];
        Platform.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void accountLoginStoresTheUserAndItsRightsThenShowsTheGuideOnce() {
        // Platform.start comes before the agreement and the build, so the click in submit reaches
        // a running platform. The agreement avoids the policy toast that
        // loginWaitsForThePolicyAgreement checks.
        Platform.start();
        Settings.setIsAgreePrivacyPolicy(true);
        LoginApp login = Robolectric.buildActivity(LoginApp.class).setup().get();
        Intent next = submit(login, R.id.login_account, "13900139000", R.id.login_password, "abc123");

        // The first login goes to GuideApp and stores BuildConfig.VERSION_CODE as the guide
        // version, which is what lets a later login skip the guide.
        assertEquals(GuideApp.class.getName(), next.getComponent().getClassName());
        assertEquals(BuildConfig.VERSION_CODE, Settings.getGuideVersionCode());
        assertFalse(Settings.getVehicleId().isEmpty());
        User user = Settings.getUser();
        assertEquals("13900139000", user.getAccount());
        assertEquals("abc123", user.getPassword());
        // The stored user and the static User flags come from the platform's answer for this
        // account: user type 2, the replay, alert, GPS and Wi-Fi rights set, the show-terminal,
        // location-type and name flags clear, and a speed limit of 80.
        assertEquals(2, user.getUserType());
        assertTrue(User.hasReplayAuthority && User.hasAlertAuthority && User.hasGPSAuthority && User.hasWifiAuthority);
        assertFalse(User.hasShowTerminalAuthority || User.hasShowLocationTypeAuthority || User.isShowName);
        assertEquals(80, User.speedLimit);

        // Stored and agreed: the launcher logs in by itself, and the guide is not shown again.
        Intent again = Platform.login("13900139000", "abc123");
        assertEquals(MainApp.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void loginWaitsForThePolicyAgreement() {
        // There is no Platform.start and no agreement here, so the click must stop at the policy
        // check: only the policy_fail toast appears and no activity is started.
        LoginApp login = Robolectric.buildActivity(LoginApp.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText("13800138000");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_submit).performClick();
        assertEquals(login.getString(R.string.policy_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheLoginFailedDialog() {
        // With the Choreographer paused, the wait for the failure dialog goes through
        // Platform.awaitFrames instead of Platform.await.
        ShadowChoreographer.setPaused(true);
        Platform.start();
        Settings.setIsAgreePrivacyPolicy(true);
        LoginApp login = Robolectric.buildActivity(LoginApp.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText("13800138000");
        ((EditText) login.findViewById(R.id.login_password)).setText("654321");
        login.findViewById(R.id.login_submit).performClick();
        Platform.awaitFrames(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.login_failed),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // A rejected password stores nothing, so the user's account is still the empty string.
        assertEquals("", Settings.getUser().getAccount());
    }

    @Test
    public void smsLoginPassesTheImageCaptchaFirstAndCountsDown() throws Exception {
        Platform.start();
        Settings.setIsAgreePrivacyPolicy(true);
        // The guide version is stored up front so that the successful SMS login at the end goes
        // straight to MainApp. Clicking rb_sms switches the form to the mobile and
        // dynamic-password fields.
        Settings.setGuideVersionCode(BuildConfig.VERSION_CODE);
        LoginApp login = Robolectric.buildActivity(LoginApp.class).setup().get();
        login.findViewById(R.id.rb_sms).performClick();
        ((EditText) login.findViewById(R.id.login_mobile)).setText("13800138000");
        Button getSms = login.findViewById(R.id.btn_get_sms);
        getSms.performClick();

        // 206: the captcha dialog shows the platform's image.
        Platform.await(() -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog
                && ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_captcha)).getDrawable() instanceof BitmapDrawable);
        CaptchaDialog captcha = (CaptchaDialog) ShadowDialog.getLatestDialog();
        // PlatformServer.lastImageCaptcha returns the answer to the image now shown, and prefixing
        // x makes the typed answer differ from it.
        String first = PlatformServer.lastImageCaptcha();
        ((EditText) captcha.findViewById(R.id.et_captcha)).setText("x" + first);
        captcha.findViewById(R.id.dialog_ok).performClick();
        // 203: a toast, and the dialog again with a new image.
        Platform.await(() -> captcha.isShowing() && ShadowToast.getLatestToast() != null);
        assertEquals("图形验证码错误", ShadowToast.getTextOfLatestToast());

        // The button counts down from 60 once the SMS is sent, then asks again. The host's clock
        // runs the count at once; the main looper idles holding the clock's lock, so the count's
        // thread waits at its first sleep until the SMS callback has set its listener.
        List<String> shown = new ArrayList<>();
        // The watcher records every text the button shows, so the loop below can tell that a
        // countdown ran even after the text has gone back to the prompt.
        getSms.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        ((EditText) captcha.findViewById(R.id.et_captcha)).setText(PlatformServer.lastImageCaptcha());
        captcha.findViewById(R.id.dialog_ok).performClick();
        String again = login.getString(R.string.get_dynamic_password);
        // The loop ends once at least one text change was recorded and the button reads
        // get_dynamic_password again. The thirty-second wall-clock bound fails the test instead of
        // letting it hang.
        long end = System.currentTimeMillis() + 30000;
        while (shown.isEmpty() || !again.equals(getSms.getText().toString())) {
            assertTrue("no countdown within thirty seconds", System.currentTimeMillis() < end);
            // The idle runs while holding the ShadowPausedSystemClock class lock, which is the
            // hold described above. The 10 ms sleep outside the lock lets the count's thread take
            // its steps between idles.
            synchronized (ShadowPausedSystemClock.class) {
                shadowOf(getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
        assertFalse(captcha.isShowing());
        // The first recorded text must be a number of seconds followed by the retry words, for
        // example 60秒后重新获取.
        assertTrue(shown.get(0).matches("\\d+秒后重新获取"));

        // The SMS code is read back from PlatformServer for the mobile number, and submit fills
        // login_mobile and login_dynamic_password instead of the account fields.
        Intent next = submit(login, R.id.login_mobile, "13800138000", R.id.login_dynamic_password,
                PlatformServer.lastSmsCode("13800138000"));
        assertEquals(MainApp.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void disabledAccountEndsAtTheLoginScreenWithEveryScreenClosed() {
        ShadowChoreographer.setPaused(true);
        Platform.start();
        Settings.setIsAgreePrivacyPolicy(true);
        // GuideApp is built first so that a screen lies below the login, and the disabled account
        // must finish both screens.
        GuideApp below = Robolectric.buildActivity(GuideApp.class).setup().get();
        LoginApp login = Robolectric.buildActivity(LoginApp.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText("13700137000");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_submit).performClick();
        Platform.awaitFrames(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.account_disabled),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Confirming the dialog must finish every open activity and start a fresh LoginApp from
        // the old one.
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertTrue(below.isFinishing() && login.isFinishing());
        assertEquals(LoginApp.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
