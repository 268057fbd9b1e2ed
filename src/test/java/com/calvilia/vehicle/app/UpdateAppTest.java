/*
 * Checks the update path from a release offer to a finished download, with the platform started
 * and given a newer version before the application object exists. The test waits for the
 * notification, opens the screen its content intent names, and reads the queued download from
 * DownloadManager. It then replays the completion broadcast to the receiver that the manifest
 * declares for that action.
 */
package com.calvilia.vehicle.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;

import com.calvilia.vehicle.BuildConfig;
import com.calvilia.vehicle.Platform;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    /** The platform offers a newer release before the host creates MyApplication. */
    @BeforeClass
    public static void offerNewerRelease() {
        Platform.start();
        synchronized (PlatformServer.state()) {
            // VERSION_CODE + 1 is the smallest version that counts as newer than this build.
            PlatformServer.state().release.addProperty("version", BuildConfig.VERSION_CODE + 1);
        }
    }

    @Test
    public void newerReleaseNotifiesAndItsScreenQueuesTheDownload() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is posted asynchronously, so it is polled for before being read.
        Platform.await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UpdateApp.class.getName(), open.getComponent().getClassName());

        UpdateApp update = Robolectric.buildActivity(UpdateApp.class, open).setup().get();
        // The screen queues the download and closes itself during setup.
        assertTrue(update.isFinishing());
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        Cursor c = dm.query(new DownloadManager.Query());
        // The query must return the queued download as its first row.
        assertTrue(c.moveToFirst());
        assertEquals("http://127.0.0.1:18808/download/vehicle-2.9.5.apk",
                c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));

        // The manifest's receiver hears the finished download; a file other than the app's own
        // package opens no installer.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertEquals(UpdateApp.Receiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(done, 0).get(0).activityInfo.name);
        // The completion broadcast carries the id of that same queued download.
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
        app.sendBroadcast(done);
        // Delivery runs on the main looper, hence the idle before checking that no installer
        // activity was started.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
