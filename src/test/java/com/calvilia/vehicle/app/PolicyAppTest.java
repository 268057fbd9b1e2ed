/*
 * Robolectric tests of the privacy-policy flow between LoginApp and PolicyApp. The first test
 * drives the round trip: tapping the login screen's policy box opens PolicyApp, confirming there
 * stores the agreement in Settings, and LoginApp's box is ticked once LoginApp resumes. The second
 * checks that cancelling and then pressing back keep a refusal dialog up, leave the screen open
 * and store nothing. The third checks that a launcher start on a task that PolicyApp does not root
 * finishes the screen at once.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PolicyAppTest {

    @Test
    public void policyConfirmStoresTheAgreementAndTicksTheBox() {
        ActivityController<LoginApp> controller = Robolectric.buildActivity(LoginApp.class).setup();
        CheckBox box = controller.get().findViewById(R.id.policy_btn);
        // The tap does not tick the box by itself; it starts PolicyApp, and the test builds the
        // real policy screen from the intent taken from the shadow.
        box.performClick();
        assertFalse(box.isChecked());
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PolicyApp.class.getName(), open.getComponent().getClassName());

        PolicyApp policy = Robolectric.buildActivity(PolicyApp.class, open).setup().get();
        // LoginApp is paused while PolicyApp is in front, as on a device, so the later resume
        // plays LoginApp coming back to the front.
        controller.pause();
        policy.findViewById(R.id.button_confirm).performClick();
        assertTrue(Settings.getIsAgreePrivacyPolicy());
        assertTrue(policy.isFinishing());
        controller.resume();
        assertTrue(box.isChecked());
    }

    @Test
    public void leavingThePolicyWithoutAgreeingShowsTheRefusal() {
        ShadowChoreographer.setPaused(true);
        PolicyApp policy = Robolectric.buildActivity(PolicyApp.class).setup().get();
        policy.findViewById(R.id.button_cancel).performClick();
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(policy.getString(R.string.policy_fail),
                ((TextView) refusal.findViewById(R.id.dialog_message)).getText().toString());
        refusal.findViewById(R.id.dialog_ok).performClick();
        // After the refusal's OK is tapped, back must still not leave: a dialog is showing again,
        // the screen is not finishing and no agreement is stored.
        policy.onBackPressed();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(policy.isFinishing());
        assertFalse(Settings.getIsAgreePrivacyPolicy());
    }

    @Test
    public void aLauncherStartOverARunningTaskCloses() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), PolicyApp.class);
        ActivityController<PolicyApp> controller = Robolectric.buildActivity(PolicyApp.class, launch);
        // The case under test is a launcher MAIN intent on an activity marked as not its task's
        // root; creating it must finish it at once.
        shadowOf(controller.get()).setIsTaskRoot(false);
        assertTrue(controller.create().get().isFinishing());
        // destroy completes the lifecycle of the screen that finished during create.
        controller.destroy();
    }
}
