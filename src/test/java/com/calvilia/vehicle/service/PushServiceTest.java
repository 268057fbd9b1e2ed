/*
 * Robolectric tests of PushService against a platform server whose state the test edits directly.
 * Each test signs a user in through Platform, creates the service, changes the server's state
 * while holding its lock, and then hands Platform.await the condition the app should reach. The
 * first two tests follow a push through to the group list screen, once for a user with a vehicle
 * and once for a user without one. The third checks where push data is broadcast and which
 * receivers may take subscriptions. Each test ends by destroying the service.
 */
package com.calvilia.vehicle.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Group;
import com.calvilia.vehicle.app.GroupListApp;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import platform.PlatformServer;
import platform.PlatformState;
import platform.PushEndpoint;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Test
    public void aVehicleChangeInTheCorpReloadsTheGroupListUntilTheServiceStops() {
        Platform.login("13800138000", "123456");
        // As StartApp starts it after the automatic login.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class,
                new Intent(RuntimeEnvironment.getApplication(), PushService.class)).create();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GroupListApp.class);
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // list loads as it would on screen.
        GroupListApp app = Robolectric.buildActivity(GroupListApp.class, start).setup().get();
        ListView list = app.findViewById(R.id.list_vehicle);
        // The count of 3 awaited after the server change is one more than this starting count.
        Platform.await(() -> list.getAdapter().getCount() == 2);

        // The subscription the map screen sends after loading its vehicle, until it is connected.
        Intent subscribe = new Intent("com.calvilia.vehicle.push_subscribe");
        // The extra is a JSON string with its quotes, naming the topic "other"; the check below
        // wants it subscribed along with "common".
        subscribe.putExtra("com.calvilia.vehicle.subscribe_content", "\"other\"");
        Platform.await(() -> {
            // Sending from inside the condition means the broadcast goes out again on each check
            // until both subscriptions are seen.
            app.sendBroadcast(subscribe);
            return PushEndpoint.subscribed("common") && PushEndpoint.subscribed("other");
        });

        PlatformState state = PlatformServer.state();
        // The edits are made while holding the state's monitor, so code that also locks it sees
        // the group and the plate change together.
        synchronized (state) {
            JsonObject user = state.users.get("13800138000");
            state.createGroup(user, "四车队", "g100");
            JsonObject plate = new JsonObject();
            plate.addProperty("cnum", "粤B5S8T2");
            // Changing the plate of vehicle c1006 is the server event whose push should make the
            // list reload.
            state.modifyVehicle(user, "c1006", plate);
        }
        Platform.await(() -> list.getAdapter().getCount() == 3);

        push.destroy();
        // Destroying the service has to end the "common" subscription, and the test waits for the
        // endpoint to drop it.
        Platform.await(() -> !PushEndpoint.subscribed("common"));
    }

    @Test
    public void withoutAVehicleTheGroupListStillReloadsOnAPushForItsGroup() {
        Platform.signIn("13600136000", "123456");
        // As StartApp starts the service and doTranslate the list when the user has no vehicle.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class,
                new Intent(RuntimeEnvironment.getApplication(), PushService.class)).create();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GroupListApp.class).putExtra("none", "");
        GroupListApp app = Robolectric.buildActivity(GroupListApp.class, start).setup().get();
        TextView title = app.findViewById(R.id.head_title);
        // A non-empty title and a "common" subscription show that the screen has loaded and the
        // service is listening before the server changes.
        Platform.await(() -> PushEndpoint.subscribed("common") && title.getText().length() > 0);

        PlatformState state = PlatformServer.state();
        synchronized (state) {
            JsonObject bind = new JsonObject();
            bind.addProperty("group_id", "g200");
            bind.addProperty("activate_code", "300008");
            // Binding a terminal into group g200 is the change whose push this screen should pick
            // up.
            state.addTerminal(state.users.get("13600136000"), bind, false);
        }
        // The corp the list holds, as its info button hands it on, counts the new vehicle.
        Platform.await(() -> {
            // The click sits inside the condition, so each check takes a fresh Group from the
            // newly started intent; a car count of 1 shows the list reloaded its corp.
            app.findViewById(R.id.bt_info).performClick();
            Intent info = shadowOf(app).getNextStartedActivity();
            return ((Group) info.getSerializableExtra("group")).getCar_quantity() == 1;
        });
        push.destroy();
    }

    @Test
    public void pushDataIsBroadcastToTheAppOnlyAndOnlyTheAppSubscribes() {
        Platform.login("13800138000", "123456");
        ServiceController<PushService> push = Robolectric.buildService(PushService.class,
                new Intent(RuntimeEnvironment.getApplication(), PushService.class)).create();
        // The change is made only after the subscription exists, so its push has somewhere to go.
        Platform.await(() -> PushEndpoint.subscribed("common"));
        PlatformState state = PlatformServer.state();
        synchronized (state) {
            JsonObject plate = new JsonObject();
            plate.addProperty("cnum", "粤B5S8T2");
            state.modifyVehicle(state.users.get("13800138000"), "c1006", plate);
        }
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Platform.await(() -> application.getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("push_data")));
        for (Intent i : application.getBroadcastIntents()) {
            // Every broadcast carrying push_data must name this app's package as its target.
            if (i.hasExtra("push_data")) {
                assertEquals(RuntimeEnvironment.getApplication().getPackageName(), i.getPackage());
            }
        }
        List<ShadowApplication.Wrapper> subscribers = application.getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.calvilia.vehicle.push_subscribe")).collect(Collectors.toList());
        // Exactly one receiver may take the subscribe action.
        assertEquals(1, subscribers.size());
        // Masking compares only the not-exported bit, so other registration flags don't affect the
        // result.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, subscribers.get(0).flags & Context.RECEIVER_NOT_EXPORTED);
        push.destroy();
    }
}
