/*
 * Drives the time-range selector screen through Robolectric. Each test builds the screen from an
 * intent that carries a range and an optional type id, clicks its views and dialogs, then reads
 * the result intent. The start, pick and text helpers handle the intent setup, the picker dialog
 * round trip and label reading, and the tests share nothing else. The first test checks that
 * inverted ranges are refused, that a long range is clamped to seven days, and what OK returns.
 * The second checks that presets answer and finish at once.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.view.DateTimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeSelectorAppTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, used to place range ends a whole number of
     * days apart.
     */
    static final long DAY = 86400000L;

    /** As AlertApp starts it through Windows.goTimeSelectorApp: the range in ms and the type's string id. */
    static TimeSelectorApp start(long start, long end, Integer type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeSelectorApp.class)
                .putExtra("start_time", start).putExtra("end_time", end);
        // The type extra is added only when one is given, so a null type leaves the intent without
        // selected_id, which the second test relies on to hide the type row.
        if (type != null) intent.putExtra("selected_id", type);
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable when it is returned.
        return Robolectric.buildActivity(TimeSelectorApp.class, intent).setup().get();
    }

    /** Opens the picker behind the view bound by number, picks millis and presses OK. */
    static void pick(TimeSelectorApp app, int id, long millis) {
        // The click must open the picker at once, because getLatestDialog right after it would
        // otherwise hand back whatever dialog was shown before.
        app.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DateTimePicker) dialog.findViewById(R.id.dialog_datatimepicker)).setDate(millis);
        dialog.findViewById(R.id.dialog_ok).performClick();
    }

    static String text(Activity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    @Test
    public void pickersRefuseBadRangesAndOkReturnsRangeAndType() {
        Calendar c = Calendar.getInstance();
        // Clearing seconds and milliseconds puts end, and every time derived from it, on a whole
        // minute, matching the minute granularity of the formatted labels compared below.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long end = c.getTimeInMillis(), start = end - DAY;
        TimeSelectorApp app = start(start, end, R.string.alert_type_all);
        // Passing a type id makes the type row visible.
        assertEquals(View.VISIBLE, app.findViewById(R.id.layout_type).getVisibility());

        app.findViewById(2131165540).performClick();
        // Choosing the offline entry in the type dialog rewrites the type label, and that choice
        // is what OK later returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_offline).performClick();
        assertEquals(app.getString(R.string.alert_type_offline), text(app, R.id.tv_type));

        // A start one minute past the current end is refused with a toast; the two label checks
        // below confirm that neither refused pick changed the range.
        pick(app, 2131165529, end + 60000);
        assertEquals(app.getString(R.string.trace_toast_timestart_less_timeend), ShadowToast.getTextOfLatestToast());
        // Likewise, an end one minute before the current start is refused.
        pick(app, 2131165509, start - 60000);
        assertEquals(app.getString(R.string.trace_toast_timeend_greater_timestart), ShadowToast.getTextOfLatestToast());
        assertEquals(TimeFormatter.formatYMDHM(start), text(app, R.id.tv_start_time));
        assertEquals(TimeFormatter.formatYMDHM(end), text(app, R.id.tv_end_time));

        // a start ten days back pulls the end to seven days after it
        pick(app, 2131165529, end - 10 * DAY);
        // Trace: new start = end − 10 days, so the end becomes start + 7 days = end − 3 days; the
        // out-of-range toast reports the clamp, while the picked start is kept, as the result
        // extras show.
        assertEquals(app.getString(R.string.trace_toast_time_is_out_of_range), ShadowToast.getTextOfLatestToast());
        assertEquals(TimeFormatter.formatYMDHM(end - 3 * DAY), text(app, R.id.tv_end_time));

        // The right text in the title bar acts as OK: it sets RESULT_OK with the range and the
        // chosen type, then finishes the screen.
        app.findViewById(R.id.head_right_text).performClick();
        Intent result = shadowOf(app).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
        assertEquals(end - 10 * DAY, result.getLongExtra("start_time", 0));
        assertEquals(end - 3 * DAY, result.getLongExtra("end_time", 0));
        assertEquals(R.string.alert_type_offline, result.getIntExtra("selected_id", 0));
        assertTrue(app.isFinishing());
    }

    @Test
    public void presetsReturnAtOnce() {
        // As TrackFragment starts it: no type, so no type row and no selected_id back.
        TimeSelectorApp app = start(0, System.currentTimeMillis(), null);
        // Without a type id the type row is gone.
        assertEquals(View.GONE, app.findViewById(R.id.layout_type).getVisibility());
        // This preset returns immediately with a range exactly 3600000 ms long, one hour, and with
        // no type extra.
        app.findViewById(2131165514).performClick();
        Intent result = shadowOf(app).getResultIntent();
        assertEquals(3600000, result.getLongExtra("end_time", 0) - result.getLongExtra("start_time", 0));
        assertTrue(!result.hasExtra("selected_id") && app.isFinishing());

        // A fresh activity is built because the first one has already finished.
        app = start(0, System.currentTimeMillis(), null);
        app.findViewById(2131165547).performClick();
        result = shadowOf(app).getResultIntent();
        // Expected result: end is one minute before today's midnight, yesterday 23:59, and start
        // is yesterday's midnight; comparing formatted strings ignores the milliseconds that today
        // keeps from getInstance.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        assertEquals(TimeFormatter.formatYMDHM(today.getTimeInMillis() - 60000), TimeFormatter.formatYMDHM(result.getLongExtra("end_time", 0)));
        today.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(TimeFormatter.formatYMDHM(today.getTimeInMillis()), TimeFormatter.formatYMDHM(result.getLongExtra("start_time", 0)));
    }
}
