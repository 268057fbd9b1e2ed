/*
 * Tests the group list screen opened as Windows.goGroupListApp(ctx, true) opens it. The corp's
 * motorcades load into the list, and its buttons start the create, info, search and motorcade
 * screens with the expected extras. A push naming the corp as parent reloads the list. Back
 * returns to MainApp, or offers a logout for an account without vehicles. Logins go through
 * Platform, which restarts the platform first, so each test starts from the seeded data.
 */
package com.calvilia.vehicle.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.bean.Group;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.dialog.ConfirmDialog;
import com.calvilia.vehicle.view.LineEditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;
import platform.PlatformState;

@RunWith(RobolectricTestRunner.class)
public class GroupListAppTest {

    /** As utils.Windows.goGroupListApp(ctx, true) starts it, from doTranslate. */
    private static GroupListApp start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupListApp.class);
        // Only the presence of the none extra is reproduced; its value is empty.
        intent.putExtra("none", "");
        return Robolectric.buildActivity(GroupListApp.class, intent).setup().get();
    }

    private static int rows(GroupListApp app) {
        // This counts the adapter's items, which is what every wait in these tests keys on.
        return ((ListView) app.findViewById(R.id.list_vehicle)).getAdapter().getCount();
    }

    @Test
    public void showsTheCorpsMotorcadesAndOpensItsScreens() {
        Platform.login("13800138000", "123456");
        GroupListApp app = start();
        ShadowActivity shadow = shadowOf(app);
        // Two motorcades load under the corp g100, and the header shows the corp's name.
        Platform.await(() -> rows(app) == 2);
        assertEquals("鹏程物流有限公司", ((TextView) app.findViewById(R.id.head_title)).getText().toString());
        assertEquals(View.VISIBLE, app.findViewById(R.id.layout_menu).getVisibility());

        app.findViewById(R.id.bt_add).performClick();
        Intent create = shadow.getNextStartedActivity();
        // Create passes the corp id as pid, so the new motorcade is made under g100.
        assertEquals("g100", create.getStringExtra("pid"));
        CreateMotorcadeApp creating = Robolectric.buildActivity(CreateMotorcadeApp.class, create).setup().get();
        ((LineEditText) creating.findViewById(R.id.edit_name)).setText("三车队");
        creating.findViewById(R.id.btn_create).performClick();
        Platform.await(creating::isFinishing);
        // CreateMotorcadeApp finishes with result code 2. Handing that code back with no data is
        // enough to make the list reload from two rows to three.
        assertEquals(2, shadowOf(creating).getResultCode());
        shadow.receiveResult(create, 2, null);
        Platform.await(() -> rows(app) == 3);

        app.findViewById(R.id.bt_info).performClick();
        assertEquals("g100", ((Group) shadow.getNextStartedActivity().getSerializableExtra("group")).getId());
        app.findViewById(R.id.btn_search).performClick();
        assertEquals(SearchApp.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        ListView list = app.findViewById(R.id.list_vehicle);
        // The view and id are unused by the screen here. Position 0 maps to motorcade g101, which
        // is passed on as a Serializable extra.
        list.performItemClick(null, 0, 0);
        Intent motorcade = shadow.getNextStartedActivity();
        assertEquals(MotorcadeListApp.class.getName(), motorcade.getComponent().getClassName());
        assertEquals("g101", ((Motorcade) motorcade.getSerializableExtra("motorcade")).getId());

        // A push naming the corp as parent reloads the list.
        PlatformState state = PlatformServer.state();
        synchronized (state) {
            // The group is added straight into PlatformState, so nothing but the push can make the
            // screen notice it.
            state.createGroup(state.users.get("13800138000"), "四车队", "g100");
        }
        Intent push = new Intent("com.calvilia.vehicle.map.action");
        // An S6 packet whose res.pid is g100 triggers the reload, taking the count from three to
        // four.
        push.putExtra("push_data", "{\"packet_type\":\"S6\",\"res\":{\"pid\":\"g100\"}}");
        app.sendBroadcast(push);
        Platform.await(() -> rows(app) == 4);
    }

    @Test
    public void backReopensTheMapOnceTheCorpHasVehicles() {
        Platform.login("13800138000", "123456");
        GroupListApp app = start();
        Platform.await(() -> rows(app) == 2);
        app.onBackPressed();
        Intent[] next = new Intent[1];
        // MainApp may be started only after a request answers, so the test waits for the intent
        // instead of reading it at once.
        Platform.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainApp.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void backWithoutVehiclesOffersToLogOut() {
        // signIn logs in without opening LoginApp, and this account has no vehicles, so back goes
        // to the logout prompt.
        Platform.signIn("13600136000", "123456");
        ShadowChoreographer.setPaused(true);
        GroupListApp app = start();
        app.onBackPressed();
        Platform.awaitFrames(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // One 16 ms frame lets the logout run. Then the password is empty, the screen is finishing
        // and LoginApp has been started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        assertEquals("", Settings.getUser().getPassword());
        assertTrue(app.isFinishing());
        assertEquals(LoginApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
