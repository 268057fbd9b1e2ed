/*
 * Checks the first-run path. WelcomeApp finishes at once, starts GuideApp and stores the build's
 * version code as the guide seen. The guide pager's buttons, found by tag, step through the pages
 * and then open MainApp. A second WelcomeApp, seeing the stored code, goes to LoginApp instead.
 */
package com.calvilia.vehicle.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.calvilia.vehicle.BuildConfig;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideAppTest {

    @Test
    public void welcomeShowsTheGuideOnceThenTheLogin() {
        WelcomeApp welcome = Robolectric.buildActivity(WelcomeApp.class).setup().get();
        assertTrue(welcome.isFinishing());
        Intent open = shadowOf(welcome).getNextStartedActivity();
        assertEquals(GuideApp.class.getName(), open.getComponent().getClassName());
        assertEquals(BuildConfig.VERSION_CODE, Settings.getGuideVersionCode());

        GuideApp guide = Robolectric.buildActivity(GuideApp.class, open).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewpager);
        for (int page = 0; page < 2; page++) {
            // btn0 and btn1 each move the pager forward one page. The idle runs the page change
            // before getCurrentItem is read, so the pages go 0 to 1, then 1 to 2.
            pager.findViewWithTag("btn" + page).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(page + 1, pager.getCurrentItem());
        }
        // btn2, on the last page, leaves the guide for MainApp and finishes it.
        pager.findViewWithTag("btn2").performClick();
        assertEquals(MainApp.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // The stored code now equals BuildConfig.VERSION_CODE, which is why this start skips the
        // guide.
        WelcomeApp again = Robolectric.buildActivity(WelcomeApp.class).setup().get();
        assertEquals(LoginApp.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
