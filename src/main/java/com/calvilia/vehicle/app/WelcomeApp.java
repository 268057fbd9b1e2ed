package com.calvilia.vehicle.app;

import android.os.Bundle;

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
        if (currentVersionCode == 141) {
            Windows.getInstance().goLoginApp(this);
        } else {
            Windows.getInstance().goGuideApp(this);
            Settings.setGuideVersionCode(141);//写入sp表示进入过引导页
        }
        // Finishing means Back never returns to this screen.
        finish();
    }
}
