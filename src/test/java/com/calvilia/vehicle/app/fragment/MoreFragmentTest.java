/*
 * Checks the More tab of the main screen. The first test checks that the tab shows the logged-in
 * user's alias and account, opens the help link and the about and offline map pages, and logs out.
 * Logout is confirmed in a dialog; it must finish the main screen, start the login screen, clear
 * the stored password, stop the push service and end the server session. The second test destroys
 * the main screen while the platform state is held, so the user-info answer arrives after the tab
 * is gone and must not raise an error dialog.
 */
package com.calvilia.vehicle.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.app.AboutApp;
import com.calvilia.vehicle.app.LoginApp;
import com.calvilia.vehicle.app.MainApp;
import com.calvilia.vehicle.app.OfflineMapApp;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.push.SocketIoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;
import platform.PlatformState;
import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    @Test
    public void moreTabShowsTheUserOpensItsPagesAndLogsOut() {
        Intent intent = Platform.login("13800138000", "123456");
        // With frames paused, the tab's asynchronous updates run only while awaitFrames is
        // waiting.
        ShadowChoreographer.setPaused(true);
        PlatformState state = PlatformServer.state();
        synchronized (state) {
            // The alias is set on the platform before the screen opens, so the tab can show it
            // only by fetching the user's info.
            state.user("13800138000").addProperty("alias", "调度员小李");
        }
        MainApp main = Robolectric.buildActivity(MainApp.class, intent).setup().get();
        // Finds the tab by its type rather than by its index among the main screen's fragments.
        View more = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MoreFragment).findFirst().get().getView();
        TextView name = more.findViewById(R.id.tv_name);
        // The name is empty until the user-info answer has been applied on a frame.
        Platform.awaitFrames(() -> name.getText().length() > 0);
        assertEquals("调度员小李", name.getText().toString());
        assertEquals("13800138000", ((TextView) more.findViewById(R.id.tv_account)).getText().toString());

        ShadowActivity shadow = shadowOf(main);
        more.findViewById(R.id.rl_help).performClick();
        Intent help = shadow.getNextStartedActivity();
        // The help row opens a VIEW intent on the guide page's URL rather than an in-app screen.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://127.0.0.1:18808/guide/#/guide/business-app", help.getDataString());
        more.findViewById(R.id.rl_about).performClick();
        assertEquals(AboutApp.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        more.findViewById(R.id.rl_offline_map).performClick();
        assertEquals(OfflineMapApp.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        more.findViewById(R.id.btn_logout).performClick();
        // Logout asks first; OK in the confirm dialog carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Platform.awaitFrames(main::isFinishing);
        assertEquals(LoginApp.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The stored user keeps its entry, but its password becomes empty.
        assertEquals("", Settings.getUser().getPassword());
        // The push service is stopped as part of logout.
        assertEquals(SocketIoService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        // A direct API call after logout gets HTTP 403, which shows the server session ended and
        // not only the local state.
        RetrofitError noSession = assertThrows(RetrofitError.class, () -> ApiService.getApi(main).getUserInfo());
        assertEquals(403, noSession.getResponse().getStatus());
    }

    @Test
    public void leavingBeforeTheUserInfoAnswersShowsNoError() {
        Intent intent = Platform.login("13800138000", "123456");
        ShadowChoreographer.setPaused(true);
        // The stand-in answers nothing while its state is held, so the tab's view is gone first.
        synchronized (PlatformServer.state()) {
            // The whole lifecycle, up to destroy, runs while the lock is held, so the user-info
            // request cannot be answered until the tab is gone.
            Robolectric.buildActivity(MainApp.class, intent).setup().pause().stop().destroy();
        }
        // Keeps frames running for two seconds of wall time, giving the late answer time to arrive
        // and be handled.
        long answered = System.currentTimeMillis() + 2000;
        Platform.awaitFrames(() -> System.currentTimeMillis() > answered);
        // An error would be shown as the app's AlertDialog, so no shown dialog may be one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AlertDialog);
        }
    }
}
