/*
 * Login screen with two modes chosen by a radio button: account plus password, or mobile number
 * plus an SMS dynamic password. Every text edit and mode switch runs checkAll to enable or disable
 * the submit button. actionSubmit requires the stored privacy-policy consent, then login sends the
 * request and, on success, saves the user and permission flags before opening the main screen.
 * Requesting an SMS code can fall back to an image captcha: actionGetSms, getCaptcha and
 * checkCaptcha call one another until the server accepts, and then a static Timer thread counts
 * down a static 60-second wait that outlives any single activity instance. A layout listener
 * detects the soft keyboard by height change, then slides the content up and shrinks the logo.
 */
package com.calvilia.vehicle.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.MyApplication;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.db.HistoryDao;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.dialog.CaptchaDialog;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.VerificationCaptchaRequest;
import com.calvilia.vehicle.net.request.ImageCaptchaRequest;
import com.calvilia.vehicle.net.request.GetSmsCaptchaRequest;
import com.calvilia.vehicle.net.request.LoginRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.push.SocketIoService;
import com.calvilia.vehicle.utils.AndroidBug5497Workaround;
import com.calvilia.vehicle.utils.RegexUtils;
import com.calvilia.vehicle.view.LoginButton;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

@InjectContentView(layout = R.layout.app_login)
public class LoginApp extends BaseApp {

    @InjectView(id = R.id.rb_account)
    private RadioButton rbAccount;
    @InjectView(id = R.id.login_account)
    private EditText etAccount;
    @InjectView(id = R.id.login_mobile)
    private EditText etMobile;
    @InjectView(id = R.id.login_dynamic_password)
    private EditText etDynamicPassword;
    @InjectView(id = R.id.login_password)
    private EditText etPassword;
    @InjectView(id = R.id.cb_show_password)
    private CheckBox cbShowPassword;
    @InjectView(id = R.id.login_submit)
    private LoginButton btnLogin;
    @InjectView(id = R.id.btn_get_sms)
    private Button btnGetSms;
    @InjectView(id = R.id.vg_password)
    private LinearLayout vgPassword;
    @InjectView(id = R.id.vg_verification_code)
    private LinearLayout vgVerificationCode;
    @InjectView(id = R.id.img_logo)
    private ImageView imgLogo;
    @InjectView(id = R.id.scrollview)
    private ScrollView scrollView;
    @InjectView(id = R.id.layout_content)
    LinearLayout layoutContent;
    /**
     * Logo scale while the keyboard is open; zoomIn shrinks to it and zoomOut grows from it, so
     * both animations rely on this one value.
     */
    private final float SCALE = 0.7f;

    /**
     * Static so the wait carries across activity instances; 0 means a new SMS may be requested,
     * otherwise it holds the seconds left, decremented by the Timer thread.
     */
    private static int mWaitingTime = 0; // 验证码等待时间
    /**
     * Set when an SMS send succeeds and cleared by the Timer itself when the count hits zero;
     * setVerificationBtn reattaches the current activity's listener to it.
     */
    private static Timer mTimer; // 验证码倒数计时器
    /**
     * Created on the first image captcha and reused for every later one.
     */
    private CaptchaDialog mCaptchaDialog; // 验证码图形验证弹窗
    private CheckBox policyBtn; // 同意隐私政策按钮

    /**
     * Shared by all four input fields, so any edit re-evaluates whether login is allowed.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkAll();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-root instance launched as the launcher entry (MAIN action with LAUNCHER category)
        // means the app is already running, so this duplicate closes itself before any setup.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        // init reads the view fields, so it runs after super.onCreate; setVerificationBtn then
        // restores the countdown label if a timer from an earlier instance is still counting.
        super.onCreate(savedInstanceState);
        init();
        initAnimationView();
        setVerificationBtn();
    }

    private void init() {
        mIsHideKeyboardWhenTouchBlank = false;
        // Pre-fills the credentials saved by the last password login; SMS logins do not overwrite
        // them.
        User user = Settings.getUser();
        String account = user.getAccount();
        String password = user.getPassword();
        etAccount.setText(account);
        etAccount.setSelection(etAccount.getText().length());
        etPassword.setText(password);
        etAccount.addTextChangedListener(textWatcher);
        etPassword.addTextChangedListener(textWatcher);
        etMobile.addTextChangedListener(textWatcher);
        etDynamicPassword.addTextChangedListener(textWatcher);
        policyBtn = (CheckBox) findViewById(R.id.policy_btn);
        // Clicking does not toggle consent: the box is reset to the stored consent state and the
        // policy screen opens; onResume refreshes the box when the user comes back.
        policyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                policyBtn.setChecked(Settings.getIsAgreePrivacyPolicy());
                Windows.getInstance().goPolicyApp(LoginApp.this);
            }
        });
        // Needed for the pre-filled text, because setText ran before the watcher was attached.
        checkAll();
        // Auto-login: with both saved credentials non-empty and consent given, submits at once as
        // if the login button were pressed.
        if (account.length() > 0 && password.length() > 0 && Settings.getIsAgreePrivacyPolicy()) {
            actionSubmit(btnLogin);
        }
    }

    /**
     * 检查输入框是否为空，不为空设置登录按钮为可点击
     */
    private void checkAll() {
        // Only the pair of fields for the active mode counts; for example, an empty mobile field
        // does not disable the button while account mode is selected.
        if (rbAccount.isChecked()) {
            if (etAccount.getText().length() > 0 && etPassword.getText().length() > 0) {
                btnLogin.setClick(true);
            } else {
                btnLogin.setClick(false);
            }
        } else {
            if (etMobile.getText().length() > 0 && etDynamicPassword.getText().length() > 0) {
                btnLogin.setClick(true);
            } else {
                btnLogin.setClick(false);
            }
        }
    }

    /**
     * Shows the inputs of the selected mode, hides the other group, then rechecks the button
     * because the relevant fields changed.
     */
    private void setLoginWay() {
        if (rbAccount.isChecked()) {
            setViewVisibility(View.VISIBLE, etAccount, vgPassword);
            setViewVisibility(View.GONE, etMobile, vgVerificationCode);
        } else {
            setViewVisibility(View.GONE, etAccount, vgPassword);
            setViewVisibility(View.VISIBLE, etMobile, vgVerificationCode);
        }
        checkAll();
    }

    private void setViewVisibility(int visibility, View... views) {
        for (View v : views) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Logo 动画（键盘弹起时 Logo 缩小上移）
     */
    private void initAnimationView() {
        if (isFullScreen(this))
            AndroidBug5497Workaround.assistActivity(this);//  解决全屏时键盘被挡问题
        // A height change of more than a third of the screen counts as the keyboard opening or
        // closing; on a 1920-pixel-high screen the threshold is 640 pixels, and smaller changes
        // are ignored.
        final int keyHeight = getResources().getDisplayMetrics().heightPixels / 3;
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Zero bottoms occur on the first layout pass and are skipped; the scroll view
                // shrinking by more than keyHeight means the keyboard came up.
                if ((oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight))) {
                    // 软键盘弹起
                    int offset = layoutContent.getBottom() - bottom;
                    // offset is how far the content's bottom lies below the new visible bottom;
                    // content ending at 1500 with the view now ending at 1000 gives 500, so
                    // content and logo move up 500. Zero or less means it already fits.
                    if (offset > 0) {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(layoutContent, "translationY", 0.0f, -offset);
                        objectAnimator.setDuration(300);
                        objectAnimator.setInterpolator(new LinearInterpolator());
                        objectAnimator.start();
                        zoomIn(imgLogo, offset);
                    }
                } else if ((oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight))) {
                    // 软键盘收起
                    int offset = layoutContent.getBottom() - oldBottom;
                    // Measured against the old bottom, this normally matches the offset used when
                    // the keyboard opened, so the reset only runs when a shift was applied; it
                    // animates from the current translation back to 0.
                    if (offset > 0) {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(layoutContent, "translationY", layoutContent.getTranslationY(), 0f);
                        objectAnimator.setDuration(300);
                        objectAnimator.setInterpolator(new LinearInterpolator());
                        objectAnimator.start();
                        zoomOut(imgLogo);
                    }
                }
            }
        });
    }

    //判断Activity是否Full Screen(全屏)
    public boolean isFullScreen(Activity activity) {
        // True only when FLAG_FULLSCREEN is set on the window, and only then is the keyboard
        // workaround applied.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    //对单个view进行缩小,底部向上移动dist 终点x和y方向都变为原来的SCALE
    public void zoomIn(final View view, float dist) {
        // Pivot at the bottom center, so the logo shrinks toward its bottom edge.
        view.setPivotY(view.getHeight());
        view.setPivotX(view.getWidth() / 2);
        AnimatorSet mAnimatorSet = new AnimatorSet();
        ObjectAnimator mAnimatorScaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, SCALE);
        ObjectAnimator mAnimatorScaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, SCALE);
        ObjectAnimator mAnimatorTranslateY = ObjectAnimator.ofFloat(view, "translationY", 0.0f, -dist);
        // The two play calls form one group in which translation, scaleX and scaleY start together
        // and last 300 ms, matching the content animation.
        mAnimatorSet.play(mAnimatorTranslateY).with(mAnimatorScaleX);
        mAnimatorSet.play(mAnimatorScaleX).with(mAnimatorScaleY);
        mAnimatorSet.setDuration(300);
        mAnimatorSet.start();
    }

    /**
     * 放大
     */
    public void zoomOut(final View view) {
        view.setPivotY(view.getHeight());
        view.setPivotX(view.getWidth() / 2);
        AnimatorSet mAnimatorSet = new AnimatorSet();
        ObjectAnimator mAnimatorScaleX = ObjectAnimator.ofFloat(view, "scaleX", SCALE, 1.0f);
        ObjectAnimator mAnimatorScaleY = ObjectAnimator.ofFloat(view, "scaleY", SCALE, 1.0f);
        // Starts from the current translation rather than from -dist, so the logo returns from
        // wherever it is now.
        ObjectAnimator mAnimatorTranslateY = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), 0f);
        mAnimatorSet.play(mAnimatorTranslateY).with(mAnimatorScaleX);
        mAnimatorSet.play(mAnimatorScaleX).with(mAnimatorScaleY);
        mAnimatorSet.setDuration(300);
        mAnimatorSet.start();
    }

    /**
     * 设置获取验证码按钮文字
     */
    private void setVerificationBtn() {
        // Zero means no countdown; otherwise a timer from this or an earlier instance is running,
        // so this instance takes over its listener and shows the seconds left.
        if (mWaitingTime == 0) {
            btnGetSms.setText(R.string.get_dynamic_password);
        } else if (mTimer != null) {
            mTimer.setOnCountdownListener(mOnCountdownListener);
            btnGetSms.setText(getString(R.string.wait_for_verification_code, mWaitingTime));
        }
    }

    /**
     * Called from the Timer thread once per second; posting to the button moves the text update
     * onto the UI thread, and at 0 setVerificationBtn restores the normal label.
     */
    Timer.OnCountdownListener mOnCountdownListener = new Timer.OnCountdownListener() {
        @Override
        public void onChange() {
            btnGetSms.post(new Runnable() {
                @Override
                public void run() {
                    if (mWaitingTime == 0) {
                        setVerificationBtn();
                    } else {
                        btnGetSms.setText(getString(R.string.wait_for_verification_code, mWaitingTime));
                    }
                }
            });
        }
    };

    /**
     * 获取图形验证码
     */
    private void getCaptcha() {
        // For each new image the dialog is shown if hidden and its input cleared, so a refresh
        // after a wrong answer reuses the same dialog.
        HttpCallback httpCallback = new HttpCallback<Bitmap>(this) {
            @Override
            public void onSuccess(Bitmap result) {
                if (mCaptchaDialog == null) {
                    mCaptchaDialog = new CaptchaDialog(LoginApp.this);
                    // Submitting text sends it for verification; asking for a new image repeats
                    // this request.
                    mCaptchaDialog.setListener(new CaptchaDialog.OnClickListener() {
                        @Override
                        public void onClick(String s) {
                            checkCaptcha(s);
                        }

                        @Override
                        public void reacquireCaptcha() {
                            getCaptcha();
                        }
                    });
                }
                if (!mCaptchaDialog.isShowing()) {
                    mCaptchaDialog.show();
                }
                mCaptchaDialog.setImageCaptcha(result);
                mCaptchaDialog.clear();
            }
        };

        ImageCaptchaRequest request = new ImageCaptchaRequest(this);
        request.asyncExecute(httpCallback);
    }

    /**
     * 校验图形验证码是否正确
     */
    private void checkCaptcha(String captcha) {
        HttpCallback<HttpResult> httpCallback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult result) {
                // An accepted captcha retries the SMS request; actionGetSms does not use its view
                // argument, so null is passed.
                mCaptchaDialog.dismiss();
                actionGetSms(null);
            }

            @Override
            public void onError(String message, int errcode) {
                // 图形验证码错误
                if (errcode == 203) {
                    // Error code 203, labelled a wrong image captcha, shows the message and loads
                    // a fresh image; other codes go to the default handling.
                    showLongToast(message);
                    getCaptcha();
                } else {
                    super.onError(message, errcode);
                }
            }
        };

        VerificationCaptchaRequest request = new VerificationCaptchaRequest(this);
        request.setCaptcha(captcha);
        request.asyncExecute(httpCallback);
    }

    /**
     * 登录
     */
    private void login(String account, String password, int authMethod) {
        // The callback captures account, password and authMethod; authMethod is 0 for password
        // login and 1 for SMS login, as actionSubmit sets it.
        HttpCallback<HttpResult> httpCallback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult result) {
                // On success the push socket service is started before the stored user is updated.
                Intent intent = new Intent(LoginApp.this, SocketIoService.class);
                startService(intent);
                // 判断是否切换用户
                User user = Settings.getUser();
                // A different account from the stored one means a user switch, so the history
                // table and per-user settings go back to defaults; the same account keeps them.
                if (!account.equals(user.getAccount())) {
                    new HistoryDao(LoginApp.this).deleteAll(); // 删除历史轨迹地址
                    Settings.setVehicleId("");// 清空选中车辆ID
                    Settings.setTraffic(false);// 默认关闭路况
                    Settings.setMapType(2);
                    Settings.setVehicleIcon(1);
                }
                // 密码登录需记住账号和密码，验证码登录不需要
                if (authMethod == 0) {
                    // Only password logins overwrite the stored credentials, which init later uses
                    // for auto-login.
                    user.setAccount(account);
                    user.setPassword(password);
                }

                JsonObject jsonObj = result.getData();
                // Reads user_type, alias, user_id, privilege, name_show and speed_limit from the
                // data object; a JSON null alias becomes an empty nickname.
                user.setUserType(jsonObj.get("user_type").getAsInt());
                // 昵称
                if (jsonObj.get("alias").isJsonNull()) {
                    user.setNickname("");
                } else {
                    user.setNickname(jsonObj.get("alias").getAsString());
                }
                // 用户ID
                user.setUid(jsonObj.get("user_id").getAsString());
                // Saved before the permission flags, which live in static fields of User and not
                // in the stored user.
                Settings.setUser(user);
                // 保存权限
                if (user.getUserType() == 1) {
                    User.hasReplayAuthority = true;// 回放
                    User.hasTraceAuthority = true;// 轨迹
                    User.hasAlertAuthority = true;// 报警
                    User.hasUrgencyAuthority = true;// 紧急调度
                    User.hasGPSAuthority = true;// GPS位置
                    User.hasWifiAuthority = true;// Wifi位置
                    // 是否显示终端号
                    User.hasShowTerminalAuthority = true;
                    // 是否显示位置类型
                    User.hasShowLocationTypeAuthority = true;
                } else {
                    // Other user types get permissions from a comma-separated list of codes, each
                    // flag true when its code appears; for example "2,4,8" enables replay, alert
                    // and GPS and leaves the rest false.
                    String privilege = jsonObj.get("privilege").getAsString();
                    HashMap<String, String> hashMap = new HashMap<>();
                    String[] pri = privilege.split(",");
                    for (String p : pri) {
                        hashMap.put(p, p);
                    }
                    User.hasReplayAuthority = hashMap.containsKey("2");// 回放
                    User.hasTraceAuthority = hashMap.containsKey("3");// 轨迹
                    User.hasAlertAuthority = hashMap.containsKey("4");// 报警
                    User.hasUrgencyAuthority = hashMap.containsKey("5");// 紧急调度
                    // 是否显示终端号
                    User.hasShowTerminalAuthority = hashMap.containsKey("6");
                    // 是否显示位置类型
                    User.hasShowLocationTypeAuthority = hashMap.containsKey("7");
                    User.hasGPSAuthority = hashMap.containsKey("8");// GPS位置
                    User.hasWifiAuthority = hashMap.containsKey("9");// Wifi位置
                }
                // name_show equal to 1 turns name display on; any other value turns it off.
                User.isShowName = jsonObj.get("name_show").getAsInt() == 1;
                User.speedLimit = jsonObj.get("speed_limit").getAsInt();
                Windows.getInstance().goMainApp(LoginApp.this);
            }

            @Override
            public void onError(String message, int errcode) {
                // 登录失败
                if (errcode == 204) {
                    // Error code 204, labelled a login failure, dismisses the progress dialog here
                    // and shows an alert instead of the default handling.
                    getProgressDialog().dismiss();
                    new AlertDialog.Builder(context).setMessage(R.string.login_failed).build().show();
                } else {
                    super.onError(message, errcode);
                }
            }
        };
        LoginRequest request = new LoginRequest(this);
        request.setUserName(account);
        request.setPassword(password);
        request.setAuthMethod(authMethod);
        request.asyncExecute(httpCallback);
    }

    @InjectClick(id = R.id.login_submit)
    public void actionSubmit(View v) {
        // Every attempt, including the auto-login from init, stops here until the policy is
        // accepted.
        if (!Settings.getIsAgreePrivacyPolicy()) {
            showLongToast(R.string.policy_fail);
            return;
        }
        ((MyApplication) getApplication()).initBaiduMap(); // 初始化百度地图
        if (rbAccount.isChecked()) {
            // Account mode sends both fields untrimmed; SMS mode trims both and checks the number
            // format first.
            login(etAccount.getText().toString(), etPassword.getText().toString(), 0);
        } else {
            String mobile = etMobile.getText().toString().trim();
            if (!RegexUtils.isPhoneNumber(mobile)) {
                showLongToast(R.string.phone_num_illegal);
                return;
            }
            login(mobile, etDynamicPassword.getText().toString().trim(), 1);
        }
    }

    @InjectClick(id = R.id.login_forget)
    public void actionForget(View v) {
        // The host comes from the calvilia.host meta-data entry; the recovery path is appended and
        // opened with ACTION_VIEW.
        String host = "";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            host = appInfo.metaData.getString("calvilia.host");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(host + "/main/recover"));
        startActivity(intent);
    }

    @InjectClick(id = R.id.cb_show_password)
    public void actionShowPassword(View v) {
        // Switches between plain and masked display and moves the cursor back to the end of the
        // text after each switch.
        if (cbShowPassword.isChecked()) {
            etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            etPassword.setSelection(etPassword.getText().toString().length());
        } else {
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            etPassword.setSelection(etPassword.getText().toString().length());
        }
    }

    /**
     * Both radio buttons call setLoginWay, which reads rbAccount to decide the mode.
     */
    @InjectClick(id = R.id.rb_account)
    public void actionAccountWay(View v) {
        setLoginWay();
    }

    @InjectClick(id = R.id.rb_sms)
    public void actionSmsWay(View v) {
        setLoginWay();
    }

    @InjectClick(id = R.id.btn_get_sms)
    public void actionGetSms(View v) {
        // Blocks repeat requests during the wait, including the retry that checkCaptcha triggers.
        if (mWaitingTime != 0) return;// 验证码发送未到时间,不能再次发送

        String mobile = etMobile.getText().toString().trim();
        if (!RegexUtils.isPhoneNumber(mobile)) {
            showLongToast(R.string.phone_num_illegal);
            return;
        }
        HttpCallback callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult httpResult) {
                // The counter is set before the thread starts; the listener is attached right
                // after, well within the first one-second sleep, so no tick is missed.
                mTimer = new Timer();
                mWaitingTime = 60;
                new Thread(mTimer).start();
                mTimer.setOnCountdownListener(mOnCountdownListener);
                setVerificationBtn();
            }

            @Override
            public void onError(String message, int errcode) {
                // 需要图形验证码
                if (errcode == 206) {
                    // Error code 206, labelled as needing an image captcha, starts the captcha
                    // flow; once it passes, checkCaptcha calls this method again.
                    getCaptcha();
                } else {
                    super.onError(message, errcode);
                }
            }
        };
        GetSmsCaptchaRequest request = new GetSmsCaptchaRequest(this);
        request.setMobile(mobile);
        request.setType("smspasswd");
        request.asyncExecute(callback);
    }

    /**
     * Runs on its own thread and works on the outer static mWaitingTime and mTimer, notifying its
     * listener after each one-second step.
     */
    static class Timer implements Runnable {

        public void setOnCountdownListener(OnCountdownListener listener) {
            mOnCountdownListener = listener;
        }

        @Override
        public void run() {
            // Starting at 60: sleep, drop to 59, notify, and so on; on reaching 0 it notifies one
            // last time, clears mTimer and exits, so the listener fires 60 times.
            while (mWaitingTime >= 0) {
                SystemClock.sleep(1000);
                --mWaitingTime;
                if (null != mOnCountdownListener) {
                    mOnCountdownListener.onChange();
                }
                if (mWaitingTime == 0) {
                    mTimer = null;
                    break;
                }
            }
        }

        /**
         * Replaced by each new activity instance through setOnCountdownListener.
         */
        OnCountdownListener mOnCountdownListener;

        interface OnCountdownListener {
            void onChange();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking start, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart(getClass().getSimpleName());
        // Refreshes the checkbox from stored consent to pick up a change made on the policy
        // screen.
        policyBtn.setChecked(Settings.getIsAgreePrivacyPolicy());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
