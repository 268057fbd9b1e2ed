/*
 * Runs the start screen, which tries to sign in with the stored user and then either moves on or
 * reveals the login and register controls. onCreate builds an AutoLoginHandler, whose HTTP result
 * is passed through a small Callback interface to autoLoginCallback. If no credentials are stored,
 * no request is made and AnimationHandler plays the reveal after a delay. If the login fails, the
 * reveal plays at once. On success the activity starts the push service, navigates on, prunes
 * history and, when allowed on Wi-Fi, resumes offline map downloads whose progress is tracked in
 * count.
 */
package com.calvilia.vehicle.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.db.HistoryDao;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.HttpUtils;
import com.calvilia.vehicle.net.request.LoginRequest;
import com.calvilia.vehicle.net.request.UpdateVinRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.service.PushService;
import com.calvilia.vehicle.utils.Windows;

import java.util.ArrayList;

@InjectContentView(layout = R.layout.app_start)
public class StartApp extends BaseApp {

    private AutoLoginHandler autoLoginHandler;
    private AnimationHandler animationHandler;

    /**
     * Number of offline cities started by downloadMap that have not yet reported a ratio of 100;
     * offline is destroyed when it drops back to zero.
     */
    private int count;
    private MKOfflineMap offline;

    /**
     * On error the reveal plays immediately with no delay, so the user can sign in by hand.
     */
    private AutoLoginHandler.Callback autoLoginCallback = new AutoLoginHandler.Callback() {
        @Override
        public void onError() {
            animationHandler.show();
        }

        @Override
        public void onSuccess() {
            // start push service
            Intent intent = new Intent(StartApp.this, PushService.class);
            // The push service is started before navigating away with doTranslate.
            startService(intent);
            Windows.getInstance().doTranslate(StartApp.this);

            HistoryDao historyDao = new HistoryDao(StartApp.this);
            historyDao.deleteUseless();
            // Offline maps are refreshed only if the user setting allows Wi-Fi downloads and the
            // device is on Wi-Fi right now.
            if (Settings.getWiFiDownload() && HttpUtils.isWiFiConnected(StartApp.this)) {
                downloadMap();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoLoginHandler = new AutoLoginHandler(this, autoLoginCallback);
        animationHandler = new AnimationHandler(this);
        // startLogin returns false when no request was sent, so no callback will ever arrive and
        // the reveal must be scheduled here; posting defers show(), which reads on-screen view
        // positions, until after onCreate.
        if (!autoLoginHandler.startLogin()) {
            animationHandler.show(500);
        }
    }

    @InjectClick(id = R.id.start_login)
    public void actionLogin(View view) {
        Windows.getInstance().goLoginApp(this);
    }

    @InjectClick(id = R.id.start_register)
    public void actionRegister(View view) {
        Windows.getInstance().goRegisterOneApp(this);
    }

    /**
     * Opens the offline map, starts every local city that is incomplete or flagged for update, and
     * counts them; the map is destroyed at once if there is nothing to do.
     */
    private void downloadMap() {
        MKOfflineMapListener listener = new MKOfflineMapListener() {
            @Override
            public void onGetOfflineMapState(int type, int state) {
                switch (type) {
                    case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:
                        // For download updates, state is passed to getUpdateInfo as the city key.
                        // Example: two cities started gives count 2; the first to hit ratio 100
                        // makes it 1, the second makes it 0 and destroys the map.
                        MKOLUpdateElement update = offline.getUpdateInfo(state);
                        if (update != null) {
                            if (update.ratio == 100) {
                                count -= 1;
                                if (count == 0) {
                                    offline.destroy();
                                }
                            }
                        }
                        break;
                    default:
                        break;

                }

            }
        };
        offline = new MKOfflineMap();
        offline.init(listener);
        ArrayList<MKOLUpdateElement> localMapList = offline.getAllUpdateInfo();
        // A null list means no local offline data; count stays 0 and the map is released.
        if (localMapList == null) {
            offline.destroy();
            return;
        }
        for (MKOLUpdateElement element : localMapList) {
            if (element.ratio != 100 || element.update == true) {
                offline.start(element.cityID);
                count++;
            }
        }
        if (count == 0) {
            offline.destroy();
        }
    }

    /**
     * A Runnable, so show() can be posted with a delay on a Handler bound to the creating thread's
     * looper. Its four views are injected from the activity's decor view, so the content view must
     * already be set.
     */
    private static class AnimationHandler implements Runnable {
        @InjectView(id = R.id.start_ctrl)
        private View ctrlView;
        @InjectView(id = R.id.start_progress)
        private View progressView;
        @InjectView(id = R.id.start_logo)
        private View logoFixView;
        @InjectView(id = R.id.start_logo_view)
        private View logoView;
        private Handler handler;

        public AnimationHandler(Activity activity) {
            handler = new Handler();
            Inject.init(this, activity.getWindow().getDecorView());
        }

        public void show(long delayMilis) {
            handler.postDelayed(this, delayMilis);
        }

        /**
         * The logo slides down by the gap between the fixed logo position and its own; the array
         * is reused, so offsetY first holds the fixed y and then the difference. Example: fixed
         * logo at y 600 and moving logo at y 400 gives offsetY 200, a 200 px slide over 500 ms.
         * The progress view fades out and, with fillAfter, both end states stay. The controls are
         * made visible and slide up from one own height below into place.
         */
        public void show() {
            int[] location = new int[2];
            logoFixView.getLocationInWindow(location);
            int offsetY = location[1];
            logoView.getLocationInWindow(location);
            offsetY -= location[1];

            TranslateAnimation logoAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, offsetY);
            logoAnimation.setDuration(500);
            logoAnimation.setFillAfter(true);
            logoView.startAnimation(logoAnimation);

            AlphaAnimation progressAnimation = new AlphaAnimation(1.0f, 0.0f);
            progressAnimation.setDuration(500);
            progressAnimation.setFillAfter(true);
            progressView.startAnimation(progressAnimation);

            TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            ctrlAnimation.setDuration(500);
            ctrlView.setVisibility(View.VISIBLE);
            ctrlView.startAnimation(ctrlAnimation);
        }

        @Override
        public void run() {
            show();
        }
    }

    /**
     * Sends the auto-login request and turns its result into Callback calls. The user is read from
     * Settings once, at construction.
     */
    private static class AutoLoginHandler extends HttpCallback<HttpResult> {

        private Context context;

        private final User user;

        private final Callback callback;

        public AutoLoginHandler(Context context, Callback callback) {
            super(context, false);
            this.context = context;
            this.user = Settings.getUser();
            this.callback = callback;
        }

        public boolean startLogin() {
            // A login is attempted only when both the stored account and password are non-empty;
            // the request reports back to this handler's onError or onSuccess.
            boolean login = user.getAccount().length() != 0 && user.getPassword().length() != 0;
            if (login) {
                LoginRequest loginRequest = new LoginRequest(context);
                loginRequest.asyncExecute(this);
            }
            return login;
        }

        @Override
        public void onError(String message, int code, String path) {
            callback.onError();
        }

        @Override
        public void onSuccess(HttpResult result) {
            // On success the VIN update is started and the callback runs before user_type from the
            // response data is written into a fresh copy of the stored user and saved back.
            new UpdateVinRequest(context).updateVin();

            callback.onSuccess();
            //save user type
            User u = Settings.getUser();
            u.setUserType(result.getData().get("user_type").getAsInt());
            Settings.setUser(u);
        }

        private interface Callback {
            void onError();

            void onSuccess();
        }
    }
}
