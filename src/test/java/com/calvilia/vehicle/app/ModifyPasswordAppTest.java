/*
 * Robolectric tests of ModifyPasswordApp: the rule each LineEditText shows when it is left, a save
 * button that becomes clickable only when all three fields pass, and the outcome of a save with a
 * right and with a wrong current password. Each test first logs in through Platform.login, so
 * Settings holds a user whose password is abc123. Each test then pauses the Choreographer, so its
 * waits go through Platform.awaitFrames. The enter and error helpers type a value and read back
 * the shown rule.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.view.LineEditText;
import com.calvilia.vehicle.view.LoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordAppTest {

    /** Types into the field and leaves it. */
    private static void enter(LineEditText field, String text) {
        // Focus is taken before the text is set and cleared after it, because the error checks
        // that follow depend on the field losing focus.
        field.getEditText().requestFocus();
        field.setText(text);
        field.getEditText().clearFocus();
    }

    /** The rule ErrorView shows on the field, or null for none. */
    private static String error(LineEditText field) {
        // The error text is looked up inside the field's error layout. A missing error_tibs view
        // counts as no error and gives null.
        TextView tips = field.getLayoutError().findViewById(R.id.error_tibs);
        return tips == null ? null : tips.getText().toString();
    }

    @Test
    public void showsTheRulesThenChangesThePasswordThatTheNextAutoLoginUses() {
        Platform.login("13900139000", "abc123");
        ShadowChoreographer.setPaused(true);
        ModifyPasswordApp app = Robolectric.buildActivity(ModifyPasswordApp.class).setup().get();
        LineEditText current = app.findViewById(R.id.edit_current_password);
        LineEditText password = app.findViewById(R.id.register_password);
        LineEditText repeat = app.findViewById(R.id.register_repassword);
        LoginButton save = app.findViewById(R.id.btn_save);

        // The rules checked are: fewer than six characters, characters other than letters, digits
        // and symbols, and a repeat that differs from the new password. The save button's
        // clickable flag stays false until the repeat matches.
        enter(current, "abc12");
        assertEquals("密码不能少于6位", error(current));
        enter(current, "abc123");
        enter(password, "新的密码新的");
        assertEquals("密码只能由字母、数字和符号组成", error(password));
        enter(password, "xyz789");
        enter(repeat, "xyz780");
        assertEquals("两次输入的密码不一致", error(repeat));
        assertFalse(save.clickable);
        enter(repeat, "xyz789");
        assertEquals(null, error(repeat));
        assertTrue(save.clickable);

        // A successful save finishes the screen and stores xyz789 in Settings. A fresh LoginApp
        // then logs in with it by itself and reaches MainApp.
        save.performClick();
        Platform.awaitFrames(app::isFinishing);
        assertEquals("xyz789", Settings.getUser().getPassword());
        ShadowActivity login = shadowOf(Robolectric.buildActivity(LoginApp.class).setup().get());
        Intent[] next = new Intent[1];
        Platform.awaitFrames(() -> (next[0] = login.getNextStartedActivity()) != null);
        assertEquals(MainApp.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void aWrongCurrentPasswordIsShownAndKeepsTheStoredOne() {
        Platform.login("13900139000", "abc123");
        ShadowChoreographer.setPaused(true);
        ModifyPasswordApp app = Robolectric.buildActivity(ModifyPasswordApp.class).setup().get();
        // abc124 differs from the stored abc123 in one digit, so every local rule passes and only
        // the platform rejects it. The dialog shows 原密码错误, the screen stays open, and the stored
        // password is unchanged.
        enter(app.findViewById(R.id.edit_current_password), "abc124");
        enter(app.findViewById(R.id.register_password), "xyz789");
        enter(app.findViewById(R.id.register_repassword), "xyz789");
        app.findViewById(R.id.btn_save).performClick();
        Platform.awaitFrames(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals("原密码错误", message.getText().toString());
        assertFalse(app.isFinishing());
        assertEquals("abc123", Settings.getUser().getPassword());
    }
}
