package com.calvilia.vehicle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the app from its launcher entry under Robolectric, against the stand-in
 * platform, and prints what the first screen shows. Run with `mvn -q test -Dtest=AppStart`;
 * `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the activity that the launcher would start, with the launcher's intent. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** One line per shown view that has an id: its id name, its text or hint, and its checked state. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            Resources res = view.getResources();
            out.append(view.getClass().getSimpleName()).append(' ').append(res.getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                out.append(" \"").append(text.getText()).append('"');
                if (text.getHint() != null) {
                    out.append(" hint \"").append(text.getHint()).append('"');
                }
            }
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /** Before the host creates MyApplication, whose update check goes to the platform at once. */
    @BeforeClass
    public static void startPlatform() {
        Platform.start();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println(activity.getClass().getSimpleName() + " shows:\n"
                + describe(activity.getWindow().getDecorView()));
    }
}
