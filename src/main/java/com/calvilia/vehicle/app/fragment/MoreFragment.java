/*
 * Settings screen for the signed-in account. On creation it asks the server for the user's info
 * and fills the account and name fields when the answer arrives, then reads the help-site host
 * from the app's manifest meta-data. Click handlers open the offline map, about and help screens.
 * Logging out goes through a confirmation dialog, then a server request, and only its success
 * clears the stored password, opens login, finishes the activity and stops the push service.
 */
package com.calvilia.vehicle.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectLongClick;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.dialog.ConfirmDialog;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.UserInfoRequest;
import com.calvilia.vehicle.net.request.LogoutRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.push.SocketIoService;

import org.json.JSONObject;

@InjectContentView(layout = R.layout.fragment_more)
public class MoreFragment extends BaseFragment {
    /**
     * Base of the help URL; stays empty until init reads it, and stays empty if the package lookup
     * fails, leaving the help link as the bare path.
     */
    private String head="";
    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user; buttons other than the positive one do nothing here.
     */
    final ConfirmDialog.OnClickListener contactUsListener = new ConfirmDialog.OnClickListener() {
        @Override
        public void onClick(Dialog dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%1$s", getString(R.string.contact_us_num))));
                startActivity(intent);
            }
        }
    };
    /**
     * Only the positive button starts logout, so nothing is sent to the server unless the user
     * confirms.
     */
    private ConfirmDialog.OnClickListener logoutListener = new ConfirmDialog.OnClickListener() {
        @Override
        public void onClick(Dialog dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                logout();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    /**
     * The user info request is asynchronous, so reading the host right after it still finishes
     * before any answer can arrive.
     */
    private void init() {
        getData();

        try {
            // GET_META_DATA is needed for info.metaData to be filled; without it the host cannot
            // be read.
            ApplicationInfo info = mainApp.getPackageManager().getApplicationInfo(mainApp.getPackageName(), PackageManager.GET_META_DATA);
            head = info.metaData.getString("calvilia.host");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * OFFLINE MAP
     */
    @InjectClick(id = R.id.rl_offline_map)
    public void actionOfflineMap(View view) {
        Windows.getInstance().goOfflineMapApp(mainApp);
    }

    @InjectClick(id = R.id.btn_logout)
    public void actionLogout(View view) {
        new ConfirmDialog.Builder(mainApp).setMessage(R.string.logout).setListener(logoutListener).build().show();
    }

    @InjectLongClick(id = R.id.tv_version)
    public void actionLog(View view) {

    }

    @InjectClick(id = R.id.rl_about)
    public void actionAbout(View view) {
        Windows.getInstance().goAboutApp(mainApp);
    }

    @InjectClick(id = R.id.rl_help)
    public void actionHelp(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Relies on head from the app's "calvilia.host" meta-data; the path is appended as is, so
        // the host value must not end with a slash to avoid a double one.
        intent.setData(Uri.parse(head + "/guide/#/guide/business-app"));
        startActivity(intent);
    }


    private void getData() {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mainApp) {
            @Override
            public void onSuccess(HttpResult result) {
                JSONObject object = result.getAsJSONObject();
                // The account field takes username as sent; alias is tested with isNull because
                // optString on a JSON null gives the text "null", so a user with no alias would
                // show "null" instead of an empty field.
                View view = getView();
                // No view once the screen is gone before the answer comes.
                if (view == null) {
                    return;
                }
                ((TextView) view.findViewById(R.id.tv_account)).setText(object.optString("username"));
                ((TextView) view.findViewById(R.id.tv_name)).setText(object.isNull("alias") ? "" : object.optString("alias"));
            }
        };
        new UserInfoRequest(mainApp).asyncExecute(callback);
    }

    private void logout() {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mainApp) {
            @Override
            public void onSuccess(HttpResult result) {
                // clear the password info
                User user = Settings.getUser();
                user.setPassword("");
                Settings.setUser(user);

                Windows.getInstance().goLoginApp(MoreFragment.this.mainApp);
                ((Activity) context).finish();

                // Stopping SocketIoService ends push messages for the logged-out account.
                Intent intent = new Intent(context, SocketIoService.class);
                context.stopService(intent);
            }
        };
        // On failure none of the local state above is touched and the user stays signed in.
        new LogoutRequest(mainApp).asyncExecute(callback);
    }
}
