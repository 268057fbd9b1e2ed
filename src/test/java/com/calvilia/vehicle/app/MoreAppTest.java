/*
 * Robolectric test of MoreApp with a logged-in session. It checks the screen each row starts, the
 * confirmation before logout, the password cleared from Settings, the PushService that is stopped,
 * and that the API afterwards answers 403.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.service.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
public class MoreAppTest {

    @Test
    public void rowsOpenTheirScreensAndLogoutEndsTheSession() {
        Platform.login("13900139000", "abc123");
        ShadowChoreographer.setPaused(true);
        MoreApp more = Robolectric.buildActivity(MoreApp.class).setup().get();
        ShadowActivity shadow = shadowOf(more);
        // rows and screens are parallel arrays, so the click on rows[i] must start screens[i].
        // Each getNextStartedActivity call consumes one intent, which keeps the checks in step.
        int[] rows = {R.id.layout_administrator, R.id.layout_password, R.id.layout_offline_map, R.id.layout_help};
        Class<?>[] screens = {AdministratorApp.class, ModifyPasswordApp.class, OfflineMapApp.class, HelpApp.class};
        for (int i = 0; i < rows.length; i++) {
            more.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }

        more.findViewById(R.id.bt_logout).performClick();
        // Logout asks first, and pressing the dialog's ok button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Platform.awaitFrames(more::isFinishing);
        assertEquals(LoginApp.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Settings.getUser().getPassword());
        assertEquals(PushService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        // Calling getUserInfo directly after logout must throw a RetrofitError whose response
        // status is 403.
        RetrofitError noSession = assertThrows(RetrofitError.class, () -> ApiService.getApi(more).getUserInfo());
        assertEquals(403, noSession.getResponse().getStatus());
    }
}
