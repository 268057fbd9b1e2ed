/*
 * Writes one log line through LogManager and checks the path from list to viewer. LogListApp must
 * list the single file in the log directory by name, and a tap must open LogApp with that file's
 * absolute path. The viewer's text must end with the line as written, and each screen's back
 * button must finish it.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.utils.LogManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogListAppTest {

    @Test
    public void listsTheLogFilesAndShowsTheTappedOne() {
        LogManager.showLog("push", "subscribed to c1001");
        LogListApp list = Robolectric.buildActivity(LogListApp.class).setup().get();
        ListView logs = list.findViewById(R.id.list_log);
        // The first entry of the log directory is taken as the file just written; the count check
        // right after needs it to be the only one.
        File file = LogManager.getLogDir().listFiles()[0];
        assertEquals(1, logs.getAdapter().getCount());
        assertEquals(file.getName(), logs.getAdapter().getItem(0));

        logs.performItemClick(null, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(file.getAbsolutePath(), intent.getStringExtra("path"));
        LogApp log = Robolectric.buildActivity(LogApp.class, intent).setup().get();
        // Only the end of the text is checked: the tag, a colon and the message, with whatever
        // LogManager puts before the tag left unchecked.
        assertTrue(((TextView) log.findViewById(R.id.tv_log)).getText().toString().endsWith(" push: subscribed to c1001\n"));
        log.findViewById(R.id.head_back_btn).performClick();
        assertTrue(log.isFinishing());
        list.findViewById(R.id.head_back_btn).performClick();
        assertTrue(list.isFinishing());
    }
}
