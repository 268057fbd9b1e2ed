/*
 * Robolectric tests of StartApp, the launch screen that logs in with the stored account. start()
 * writes the account and password into Settings before building the screen, and next() waits until
 * the screen has started another activity. A working login goes to MainApp when the user's group
 * has vehicles, and to GroupListApp with the "none" extra when it has none. Without a working
 * login the screen shows its login and register buttons instead.
 */
package com.calvilia.vehicle.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.service.PushService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /** Stores the account, then starts StartApp as utils.Windows.goStartApp does. */
    private static StartApp start(String account, String password) {
        // Settings hands out the user, which is changed and written back before the screen is
        // built, so the screen reads the new account.
        User user = Settings.getUser();
        user.setAccount(account);
        user.setPassword(password);
        Settings.setUser(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartApp.class);
        return Robolectric.buildActivity(StartApp.class, intent).setup().get();
    }

    private static Intent next(StartApp start) {
        Intent[] next = new Intent[1];
        Platform.await(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void storedAccountLogsInAndGoesOnByTheGroupsVehicles() {
        Platform.start();
        StartApp start = start("13800138000", "123456");
        Intent next = next(start);
        assertEquals(MainApp.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
        assertEquals("c1001", Settings.getVehicleId());
        // A successful login also starts PushService.
        assertEquals(PushService.class.getName(), shadowOf(start).getNextStartedService().getComponent().getClassName());
        // The VIN permission and a positive update date are awaited rather than asserted, since
        // they may be filled in after MainApp has been started.
        Platform.await(() -> Settings.getVinPermission() && Settings.getVinUpdateDate() > 0);

        // A group without vehicles goes to the group list instead.
        Settings.setVehicleId("");
        // The vehicle id was cleared just before this start, so the second login begins without
        // the c1001 stored by the first.
        Intent groups = next(start("13600136000", "123456"));
        assertEquals(GroupListApp.class.getName(), groups.getComponent().getClassName());
        assertTrue(groups.hasExtra("none"));
    }

    @Test
    public void withoutAWorkingLoginTheButtonsOpenLoginAndRegistration() {
        Platform.start();
        StartApp start = start("13800138000", "wrong");
        View buttons = start.findViewById(R.id.start_ctrl);
        // A refused password leaves the screen open with its buttons shown and no activity
        // started.
        Platform.await(() -> buttons.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(start).getNextStartedActivity());

        StartApp fresh = start("", "");
        // With no account stored, idling the main looper for 500 ms is enough for the buttons to
        // be shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.start_ctrl).getVisibility());
        fresh.findViewById(R.id.start_login).performClick();
        assertEquals(LoginApp.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
        fresh.findViewById(R.id.start_register).performClick();
        assertEquals(RegisterOneApp.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
    }
}
