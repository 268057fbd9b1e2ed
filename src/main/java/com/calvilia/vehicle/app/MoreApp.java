/*
 * Settings menu screen. Each row opens another screen through Windows: administrator info,
 * password change, offline map or help. Logout first asks for confirmation, then sends
 * LogoutRequest. Only on success does it clear the saved password and VIN update date, close every
 * activity, open login and stop PushService. Back closes the screen with the close-bottom
 * animation, matching the down-arrow icon set in onCreate.
 */
package com.calvilia.vehicle.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.dialog.ConfirmDialog;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.LogoutRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.service.PushService;
import com.calvilia.vehicle.utils.Windows;
import com.umeng.analytics.MobclickAgent;

@InjectContentView(layout = R.layout.app_more)
public class MoreApp extends BaseApp {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.more);
        btnBack.setImageResource(R.drawable.btn_down);
        init();
    }

    private void init() {
    }

    @InjectClick(id = R.id.layout_administrator)
    public void actionAdministrator(View view) {
        Windows.getInstance().goAdministratorApp(this);
    }

    @InjectClick(id = R.id.layout_password)
    public void actionPassword(View view) {
        Windows.getInstance().goModifyPasswordApp(this);
    }

    @InjectClick(id = R.id.layout_offline_map)
    public void actionOfflineMap(View view) {
        Windows.getInstance().goOfflineMapApp(this);
    }

    @InjectClick(id = R.id.layout_help)
    public void actionHelp(View view) {
        Windows.getInstance().goHelpApp(this);
    }

    @InjectClick(id = R.id.bt_logout)
    public void actionLogout(View view) {
        // The listener below acts only on the positive button.
        new ConfirmDialog.Builder(MoreApp.this).setMessage(R.string.logout).setListener(logoutListener).build().show();
    }

    private ConfirmDialog.OnClickListener logoutListener = new ConfirmDialog.OnClickListener() {
        @Override
        public void onClick(Dialog dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE)
                logout();
        }
    };

    /**
     * All local sign-out steps run inside onSuccess, so a failed request leaves the stored user
     * and the push service unchanged.
     */
    private void logout() {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult result) {
                User user = Settings.getUser();
                // Blanks only the password; the other stored user fields are written back as they
                // were.
                user.setPassword("");
                Settings.setUser(user);
                // Sets the VIN update date back to 0.
                Settings.setVinUpdateDate(0L);
                // Every activity is finished before the login screen is opened.
                finishAllActivities();
                Windows.getInstance().goLoginApp(MoreApp.this);
                Intent service = new Intent(MoreApp.this, PushService.class);
                // Stops the same PushService class that is named in the intent above.
                stopService(service);
            }
        };
        LogoutRequest request = new LogoutRequest(this);
        request.asyncExecute(callback);
    }

    @Override
    public void onBackPressed() {
        // Closes with the close-bottom animation instead of running the inherited back handling.
        finish();
        overridePendingTransition(R.anim.close_bottom_in, R.anim.close_bottom_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
