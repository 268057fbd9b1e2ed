/*
 * Drives the About and Help screens: each must show the version label, open its pages through
 * ACTION_VIEW intents, and dial only after the confirm dialog's OK. Both helpers read intents from
 * the screen's shadow. getNextStartedActivity removes what it returns, so each click has to be
 * read once before the next check, or a later assert would see an older intent.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calvilia.vehicle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutAppTest {

    /** Clicks the view; returns the address of the page it opens in a browser. */
    private static String page(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // This returns the intent started by the click just made, as long as page's earlier calls
        // consumed theirs.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** The call row asks first: cancel dials nothing, the call button dials the shown number. */
    private static void callAfterAsking(Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.layout_call).performClick();
        // Cancel must start nothing. assertNull holds only when the queue is empty, so the
        // preceding page calls must have read all their intents.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertNull(shadow.getNextStartedActivity());
        screen.findViewById(R.id.layout_call).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The expected URI is built from what tv_num shows, so the test follows the screen's
        // number and does not fix one.
        assertEquals("tel:" + ((TextView) screen.findViewById(R.id.tv_num)).getText(), dial.getDataString());
    }

    @Test
    public void aboutAndHelpShowTheVersionOpenTheirPagesAndDialAfterAsking() {
        // Pausing the choreographer keeps frame callbacks from running on their own. As Platform
        // notes for the app's dialogs, this stops their layout listeners from looping.
        ShadowChoreographer.setPaused(true);
        AboutApp about = Robolectric.buildActivity(AboutApp.class).setup().get();
        assertEquals("v2.9.5", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("http://127.0.0.1:18808/main/static-pages/privacy-policy.html", page(about, R.id.tv_back));
        assertEquals("http://127.0.0.1:18808/faq.html", page(about, R.id.tv_fqa));
        callAfterAsking(about);

        // HelpApp reaches its pages through layout rows rather than text views, and its FAQ target
        // is the same as About's.
        HelpApp help = Robolectric.buildActivity(HelpApp.class).setup().get();
        assertEquals("v2.9.5", ((TextView) help.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("http://127.0.0.1:18808/service.html", page(help, R.id.layout_back));
        assertEquals("http://127.0.0.1:18808/faq.html", page(help, R.id.layout_fqa));
        callAfterAsking(help);
    }
}
