/*
 * Starts a download of an update package through the system DownloadManager and finishes at once.
 * The nested receiver handles a download event by looking up that download. It opens the package
 * installer only when the download succeeded, its local file name contains FILE_NAME, and the
 * archive has the same package name and the same set of signatures as the installed app. The
 * activity and the receiver share nothing but the FILE_NAME constant.
 */
package com.calvilia.vehicle.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.calvilia.inject.app.InjectFragmentActivity;
import com.calvilia.vehicle.R;

import java.util.Arrays;
import java.util.HashSet;

public class UpdateApp extends InjectFragmentActivity {

    /**
     * The downloaded file is saved under this name, and the receiver requires it to appear in the
     * local file name.
     */
    private static final String FILE_NAME = "A65ERQ354";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception here, including one from a missing "path" extra, is printed, and the
        // activity still finishes.
        try {
            String path = getIntent().getStringExtra("path");
            path = path.replace("//", "http://");
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
            // Saves the file as FILE_NAME plus ".apk" in the public Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FILE_NAME + ".apk");
            request.setTitle(getString(R.string.app_name_official));
            request.setShowRunningNotification(true);
            request.setMimeType("application/com.trinea.download.file");
            manager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Falls back to 0 when the intent has no download id; that id is queried like any
            // other.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                String path = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME));

                // All four checks must pass; the signature check runs last because it parses the
                // file.
                if (status == DownloadManager.STATUS_SUCCESSFUL && path != null && path.indexOf(FILE_NAME) != -1
                        && isSignedLikeThisApp(context, path)) {
                    Intent update = new Intent(Intent.ACTION_VIEW);
                    String uri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                    update.setDataAndType(Uri.parse(uri), "application/vnd.android.package-archive");
                    // The installer is started from a receiver's context and not from an activity,
                    // so it needs a new task.
                    update.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(update);
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }

        /**
         * Returns false when the archive cannot be parsed, has no signatures, or names another
         * package. Otherwise it compares the signatures as sets, so order and duplicates do not
         * matter: installed {A} against archive {A, B} gives false.
         */
        private static boolean isSignedLikeThisApp(Context context, String apkPath) {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            try {
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (installed.signatures == null) {
                    return false;
                }
                return new HashSet<Signature>(Arrays.asList(installed.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }


}
