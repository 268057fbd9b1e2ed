/*
 * Shows a privacy policy in a web view and keeps the user from leaving it until they agree. The
 * confirm button stores agreement in Settings and then calls onBackPressed, which now lets the
 * back action go through. Cancel, or back pressed before agreeing, shows a dialog with the
 * policy_fail message. onResume and onPause report this page to the analytics agent under the
 * class's simple name.
 */
package com.calvilia.vehicle.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.umeng.analytics.MobclickAgent;

@InjectContentView(layout = R.layout.app_policy)
public class PolicyApp extends BaseApp {

    @InjectView(id = R.id.button_cancel)
    private Button btnCancel;
    @InjectView(id = R.id.button_confirm)
    private Button btnConfirm;

    @InjectView(id = R.id.webview)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A launcher start that lands on a task which already has activities finishes at once and
        // returns before init. This avoids stacking a second copy over the running task.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                super.onCreate(savedInstanceState);
                finish();
                return;
            }
        }
        super.onCreate(savedInstanceState);
        init();
    }


    private void init() {
        mIsHideKeyboardWhenTouchBlank = false;
        webView.loadUrl("https://www.policy-host.example/main/static-pages/privacy-policy.html");

        Settings.getUser();
    }


    private void login(String pwd, String phone, int expire) {}


    @Override
    public void onBackPressed() {
        // The stored agreement flag alone decides whether back closes the screen or only shows the
        // dialog.
        if (Settings.getIsAgreePrivacyPolicy()) {
            super.onBackPressed();
        } else {
            AlertDialog alertDialog = new  AlertDialog.Builder(this).setMessage(R.string.policy_fail).build();
            alertDialog.show();
        }

    }

    /**
     * True only when every bit of FLAG_FULLSCREEN is set in the activity window's layout flags.
     */
    public boolean isFullScreen(Activity activity) {
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        return (params.flags & flag) == flag;
    }

    @InjectClick(id = R.id.button_cancel)
    public void cancelClick(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(R.string.policy_fail).build();
        alertDialog.show();
    }

    @InjectClick(id = R.id.button_confirm)
    public void confirmClick(View v) {
        // Saved before onBackPressed is called, because that method reads this flag to decide
        // whether to leave.
        Settings.setIsAgreePrivacyPolicy(true);
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, using the same page name.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
