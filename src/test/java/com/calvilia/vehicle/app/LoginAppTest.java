package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calvilia.vehicle.AppStart;
import com.calvilia.vehicle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginAppTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Activity activity = AppStart.launch();
        assertEquals(LoginApp.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.login_account) instanceof EditText);
        assertTrue(activity.findViewById(R.id.login_password).isShown());
        assertTrue(activity.findViewById(R.id.policy_btn) instanceof CheckBox);
        View submit = activity.findViewById(R.id.login_submit);
        assertTrue(submit.isShown());
    }
}
