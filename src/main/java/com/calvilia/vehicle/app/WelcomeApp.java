/*
 * Routes app start-up. If the stored guide version code equals this build's VERSION_CODE, the user
 * goes to login. Otherwise, as on a first run or after an update, the guide is shown and the
 * current code is saved, so the guide appears once per version. Either way this screen finishes
 * itself.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;

import com.calvilia.vehicle.BuildConfig;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.Windows;

/**
 * 欢迎页
 */
public class WelcomeApp extends BaseApp {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int currentVersionCode = Settings.getGuideVersionCode();
        //判断版本号来跳转是否进入引导页
        if (currentVersionCode == BuildConfig.VERSION_CODE) {
            Windows.getInstance().goLoginApp(this);
        } else {
            Windows.getInstance().goGuideApp(this);
            Settings.setGuideVersionCode(BuildConfig.VERSION_CODE);//写入sp表示进入过引导页
        }
        finish();
    }
}
