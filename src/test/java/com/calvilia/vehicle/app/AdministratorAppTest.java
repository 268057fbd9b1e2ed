/*
 * Tests the alias screen after a full login through Platform.login, which restarts the platform
 * from its seeded data. The name field fills from an async answer. Save is clickable only while
 * the text differs from the loaded alias. Saving writes the new alias into PlatformState and
 * finishes the screen with a toast.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.view.LineEditText;
import com.calvilia.vehicle.view.LoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import platform.PlatformState;

@RunWith(RobolectricTestRunner.class)
public class AdministratorAppTest {

    @Test
    public void showsTheAliasAndSavesItOnceChanged() {
        Platform.login("13800138000", "123456");
        ShadowChoreographer.setPaused(true);
        AdministratorApp app = Robolectric.buildActivity(AdministratorApp.class).setup().get();
        LineEditText name = app.findViewById(R.id.edit_name);
        // The alias arrives on the main looper after a request, so the test waits for it.
        // awaitFrames is used because the choreographer is paused.
        Platform.awaitFrames(() -> name.getText().length() > 0);
        assertEquals("王经理", name.getText().toString());
        assertEquals("13800138000", ((TextView) app.findViewById(R.id.tv_phone)).getText().toString());
        LoginButton save = app.findViewById(R.id.btn_save);
        // clickable is read as LoginButton's field, and it is false while the text still equals
        // the loaded alias.
        assertFalse(save.clickable);

        name.setText("车队长");
        assertTrue(save.clickable);
        // Typing the loaded value back turns the button off again, so the check compares the text
        // with the loaded alias rather than tracking whether any edit happened.
        name.setText("王经理");
        assertFalse(save.clickable);
        name.setText("车队长");
        save.performClick();
        Platform.awaitFrames(app::isFinishing);
        assertEquals(app.getString(R.string.reset_administrator_info_success), ShadowToast.getTextOfLatestToast());
        PlatformState state = PlatformServer.state();
        // PlatformState is read under its own lock, as the other tests here do when they touch the
        // platform's state.
        synchronized (state) {
            assertEquals("车队长", state.user("13800138000").get("alias").getAsString());
        }
    }

    @Test
    public void anAccountWithoutAliasShowsAnEmptyNameAndCanSetOne() {
        Platform.login("13900139000", "abc123");
        ShadowChoreographer.setPaused(true);
        AdministratorApp app = Robolectric.buildActivity(AdministratorApp.class).setup().get();
        TextView phone = app.findViewById(R.id.tv_phone);
        // With no alias the name stays empty, so the wait keys on the phone field instead.
        Platform.awaitFrames(() -> phone.getText().length() > 0);
        assertEquals("13900139000", phone.getText().toString());
        LineEditText name = app.findViewById(R.id.edit_name);
        assertEquals("", name.getText().toString());
        name.setText("李队长");
        app.findViewById(R.id.btn_save).performClick();
        Platform.awaitFrames(app::isFinishing);
        PlatformState state = PlatformServer.state();
        synchronized (state) {
            assertEquals("李队长", state.user("13900139000").get("alias").getAsString());
        }
    }
}
