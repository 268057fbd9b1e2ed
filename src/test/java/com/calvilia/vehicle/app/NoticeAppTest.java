/*
 * Robolectric tests of what a logged-in app shows when the platform turns its requests away, for a
 * maintenance window and for an expired session. awaitAlert scans every shown dialog and not only
 * the latest, so it finds the wanted message even when another dialog opened after it. Each test
 * confirms the dialog it found and checks which screen is started next.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.StatisticsListRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;
import platform.PlatformState;

@RunWith(RobolectricTestRunner.class)
public class NoticeAppTest {

    /** The shown AlertDialog whose message is text, once there is one. */
    private static Dialog awaitAlert(String text) {
        // found carries the match out of the lambda. When several dialogs match, the last one in
        // shown order wins, and the wait ends once there is any match.
        Dialog[] found = new Dialog[1];
        Platform.awaitFrames(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && text.equals(
                        ((TextView) d.findViewById(R.id.dialog_message)).getText().toString())) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void maintenanceShowsTheMessageThenTheAnnouncement() {
        Platform.login("13800138000", "123456");
        ShadowChoreographer.setPaused(true);
        String content;
        synchronized (PlatformServer.state()) {
            // The announcement is marked as maintenance, with a window from 60 before to 3600
            // after PlatformState.now, so the present falls inside it. Its content is kept to
            // compare against the dialog and the notice screen.
            JsonObject a = PlatformServer.state().announcement;
            a.addProperty("maintenance", true);
            a.addProperty("notice_start_time", PlatformState.now() - 60);
            a.addProperty("notice_end_time", PlatformState.now() + 3600);
            content = a.get("content").getAsString();
        }
        // A request from the screen in front is answered 998.
        GuideApp screen = Robolectric.buildActivity(GuideApp.class).setup().get();
        // The onSuccess callback is empty: what is checked is the dialog raised for the 998
        // answer.
        new StatisticsListRequest(screen).asyncExecute(new HttpCallback<HttpResult>(screen) {
            @Override
            public void onSuccess(HttpResult result) {
            }
        });
        // Confirming the message finishes the screen in front and starts NoticeApp, which must
        // then show the same content.
        awaitAlert(content).findViewById(R.id.dialog_ok).performClick();
        assertTrue(screen.isFinishing());
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(NoticeApp.class.getName(), open.getComponent().getClassName());

        NoticeApp notice = Robolectric.buildActivity(NoticeApp.class, open).setup().get();
        TextView shown = notice.findViewById(R.id.tv_notice_content);
        Platform.awaitFrames(() -> content.equals(shown.getText().toString()));
    }

    @Test
    public void expiredSessionShowsTheDisabledDialogThenTheLogin() {
        Platform.login("13800138000", "123456");
        ShadowChoreographer.setPaused(true);
        // expireSessions ends the session on the platform. After NoticeApp is built, the
        // account_disabled dialog appears, and confirming it finishes the notice and starts
        // LoginApp.
        PlatformServer.expireSessions();
        NoticeApp notice = Robolectric.buildActivity(NoticeApp.class).setup().get();
        awaitAlert(notice.getString(R.string.account_disabled)).findViewById(R.id.dialog_ok).performClick();
        assertTrue(notice.isFinishing());
        Intent open = shadowOf(notice).getNextStartedActivity();
        assertEquals(LoginApp.class.getName(), open.getComponent().getClassName());
    }
}
