/*
 * Shows the about screen, with the app version, two web pages and a phone contact. init fills the
 * version label and reads a host string from the manifest meta-data into head. The two click
 * handlers append page paths to head and open the result with ACTION_VIEW. A confirm dialog's
 * positive button opens the dialer with the number shown in tvNum.
 */
package com.calvilia.vehicle.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.dialog.ConfirmDialog;
import com.calvilia.vehicle.net.HttpUtils;

@InjectContentView(layout = R.layout.app_about) public class AboutApp extends BaseApp {
    @InjectView(id = R.id.tv_version) private TextView tvVersion;
    @InjectView(id = R.id.tv_num) private TextView tvNum;

    /**
     * Filled once by init; both page handlers put it in front of their paths, so it must be read
     * before any click.
     */
    private String head = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.about_us);
        init();
    }

    private void init() {
        // Puts "v" before the version name, so version name "2.3.1" is shown as "v2.3.1".
        tvVersion.setText(String.format("v%1$s", HttpUtils.getVersionName(this)));
        try {
            // Reads the "calvilia.host" meta-data entry from the manifest. Both web pages in this
            // screen are built on it.
            head = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("calvilia.host");
        } catch (PackageManager.NameNotFoundException e) {
            // Only a NameNotFoundException is caught and logged, and head keeps the value it had
            // before.
            e.printStackTrace();
        }
    }
    /**
     * Although bound to tv_back, this handler opens the privacy-policy page under head in
     * whichever app handles ACTION_VIEW for that URI.
     */
    @InjectClick(id = R.id.tv_back) public void actionBack(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(head + "/main/static-pages/privacy-policy.html"));
        startActivity(intent);
    }

    @InjectClick(id = R.id.tv_fqa) public void actionFQA(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(head + "/faq.html"));
        startActivity(intent);
    }

    /**
     * Only the positive button acts; ACTION_DIAL fills the dialer with the number in tvNum at that
     * moment and leaves placing the call to the user.
     */
    final ConfirmDialog.OnClickListener contactUsListener = new ConfirmDialog.OnClickListener() {
        @Override public void onClick(Dialog dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(
                        String.format("tel:%1$s", tvNum.getText().toString())));
                startActivity(callIntent);
            }
        }
    };

    /**
     * A new dialog is built on each click, and the shared contactUsListener decides what its
     * buttons do.
     */
    @InjectClick(id = R.id.layout_call) public void actionCall(View view) {
        new ConfirmDialog.Builder(this)
                .setMessage(R.string.help_phone_tibs)
                .setListener(contactUsListener)
                .setTitle(R.string.contact_us)
                .setRightButton(R.string.help_phone_btn)
                .build().show();
    }
}
