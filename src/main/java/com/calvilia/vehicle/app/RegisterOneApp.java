/*
 * Runs a phone-number sign-up screen: the user solves an image captcha to get an SMS code, then
 * submits a password to create the account. InputHandler validates the phone, password, repeat and
 * SMS fields, and it keeps the submit button clickable only while those fields are complete and
 * the agreement box is checked. CaptchaHandler owns the image-captcha row and a 60-second resend
 * countdown, and it reports to the activity through the captchaCallback field, which turns account
 * and captcha events into server requests. Submitting first verifies the SMS code, then registers,
 * updates the VIN, stores the credentials and opens the vehicle-add screen.
 */
package com.calvilia.vehicle.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.CheckAccountRequest;
import com.calvilia.vehicle.net.request.CheckSmsRequest;
import com.calvilia.vehicle.net.request.ImageCaptchaRequest;
import com.calvilia.vehicle.net.request.RegisterRequest;
import com.calvilia.vehicle.net.request.GetSmsCaptchaRequest;
import com.calvilia.vehicle.net.request.UpdateVinRequest;
import com.calvilia.vehicle.net.request.VerificationCaptchaRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.RegexUtils;
import com.calvilia.vehicle.utils.Windows;
import com.calvilia.vehicle.view.LineEditText;
import com.calvilia.vehicle.view.ErrorView;
import com.calvilia.vehicle.view.LoginButton;

@InjectContentView(layout = R.layout.app_register_1)
public class RegisterOneApp extends BaseApp {

    /**
     * Both handlers are built in onCreate and read the same views. InputHandler must exist before
     * any captchaCallback method fires, since those methods call into it.
     */
    private InputHandler inputHandler;
    private CaptchaHandler captchaHandler;

    /**
     * Builds InputHandler before CaptchaHandler and loads the first image captcha at once, so the
     * row has a picture before the user types. captchaCallback is an instance field initializer,
     * so it is already set when passed here even though it is declared at the end of the class.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnBack.setImageResource(R.drawable.btn_down);
        titleView.setText(R.string.register_create);
        inputHandler = new InputHandler(this);
        captchaHandler = new CaptchaHandler(this, captchaCallback);
        ImageView imageView = (ImageView) findViewById(R.id.register_captcha_image_get);
        actionCaptchaImage(imageView);
    }

    /**
     * Cancels the countdown first so no later onTick or onFinish writes to views of a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        captchaHandler.cancel();
        super.onDestroy();
    }

    /**
     * When hasActivity does not find StartApp, StartApp is opened before this screen finishes. In
     * both cases the screen closes with the slide-down transition.
     */
    @Override
    public void onBackPressed() {
        if (!hasActivity(StartApp.class)) {
            Windows.getInstance().goStartApp(RegisterOneApp.this);
        }
        finish();
        overridePendingTransition(R.anim.close_bottom_in, R.anim.close_bottom_out);
    }

    /**
     * Fetches a fresh image captcha asynchronously and shows it in the given view. It is also
     * called directly with the looked-up image view after load, restart and failed checks, so v
     * must be that ImageView.
     */
    @InjectClick(id = R.id.register_captcha_image_get)
    public void actionCaptchaImage(View v) {
        final ImageView iv = (ImageView) v;
        HttpCallback<Bitmap> callback = new HttpCallback<Bitmap>(RegisterOneApp.this) {
            @Override
            public void onSuccess(Bitmap result) {
                iv.setImageBitmap(result);
            }
        };
        ImageCaptchaRequest request = new ImageCaptchaRequest(RegisterOneApp.this);
        request.asyncExecute(callback);
    }

    /**
     * Restarts the captcha flow. The old SMS code is cleared, which also disables submit, and the
     * account field becomes focusable again. The image row then slides back in with an emptied
     * input, and a new picture is requested. v is never read, so onAccountChange may pass null.
     */
    @InjectClick(id = R.id.register_captcha_get)
    public void actionCaptcha(View v) {
        inputHandler.cleanCaptcha();
        inputHandler.setAccountEnabled(true);
        captchaHandler.showImageCaptcha();
        ImageView imageView = (ImageView) findViewById(R.id.register_captcha_image_get);
        actionCaptchaImage(imageView);
    }

    /**
     * 服务条款
     */
    @InjectClick(id = R.id.btn_service)
    public void actionService(View v) {
        String url = "";
        try {
            // The host comes from the calvilia.host meta-data entry of the application, and the
            // page path is appended to it.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            url = appInfo.metaData.getString("calvilia.host");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The page is opened with ACTION_VIEW, so whichever app handles the URL shows it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url + "/service.html");
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Runs only when checkAll passes. The SMS code is then checked on the server, and register is
     * called only on success. Code 202 is treated as a wrong code: the progress dialog is closed
     * and a dialog says so. Any other error goes to the default handling.
     */
    @InjectClick(id = R.id.register_submit)
    public void actionSubmit(View v) {
        if (inputHandler.checkAll()) {
            final String smsCaptcha = inputHandler.getCaptcha();
            HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
                @Override
                public void onSuccess(HttpResult result) {
                    register();
                }

                @Override
                public void onError(String message, int code, String data) {
                    if (code == 202) {
                        getProgressDialog().dismiss();
                        new AlertDialog.Builder(context).setMessage(R.string.msg_code_error).build()
                                .show();
                    } else {
                        super.onError(message, code, data);
                    }
                }
            };
            CheckSmsRequest request = new CheckSmsRequest(this);
            request.setSmsCaptcha(smsCaptcha);
            request.asyncExecute(callback);
        }
    }

    /**
     * Reads the mobile and password into finals before the request, so the success handler stores
     * exactly what was sent. On success it starts a VIN update and saves the account and password
     * into the stored user. It then opens the vehicle-add screen with an empty argument and
     * finishes this one.
     */
    private void register() {
        final String mobile = inputHandler.getAccount();
        final String password = inputHandler.getPassword();
        RegisterRequest request = new RegisterRequest(this);
        request.setMobile(mobile);
        request.setPassword(password);
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult data) {
                // 更新VIN
                UpdateVinRequest updateVinRequest = new UpdateVinRequest(context);
                updateVinRequest.updateVin();

                User user = Settings.getUser();
                user.setAccount(mobile);
                user.setPassword(password);
                Settings.setUser(user);
                Windows.getInstance().goVehicleAddApp(RegisterOneApp.this, "");
                finish();
            }
        };
        request.asyncExecute(callback);
    }

    /**
     * Requests an SMS code of type "register" for the number. Success starts the 60-second
     * countdown that locks the account field, hides the image-captcha row and shows a toast.
     * Failure loads a new picture and empties its input, so the old answer is not reused.
     */
    private void sendMsg(final String mobile) {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult data) {
                captchaHandler.start();
                captchaHandler.dismissImageCaptcha();
                showShortToast(R.string.msg_sent);
            }

            @Override
            public void onError(String message, int code, String data) {
                super.onError(message, code, data);
                ImageView imageView = (ImageView) findViewById(R.id.register_captcha_image_get);
                actionCaptchaImage(imageView);
                EditText captchaImageView = (EditText) findViewById(R.id.register_captcha_image);
                captchaImageView.setText("");
            }
        };
        GetSmsCaptchaRequest request = new GetSmsCaptchaRequest(this);
        request.setMobile(mobile);
        request.setType("register");
        request.asyncExecute(callback);
    }

    /**
     * Validates the form and decides whether submit is clickable. It also scrolls the focused
     * field above the submit button when the layout shrinks.
     */
    private class InputHandler implements TextWatcher, View.OnFocusChangeListener,
            ViewTreeObserver.OnGlobalLayoutListener, Runnable, ErrorView.Listener {

        @InjectView(id = R.id.register_root)
        private View rootView;
        @InjectView(id = R.id.register_scroll)
        private ScrollView scrollView;

        @InjectView(id = R.id.register_phone)
        private LineEditText accountView;

        @InjectView(id = R.id.register_password)
        private LineEditText passwordView;

        @InjectView(id = R.id.register_repassword)
        private LineEditText rePasswordView;


        @InjectView(id = R.id.register_captcha)
        private EditText captchaView;
        @InjectView(id = R.id.register_captcha_get)
        private View getCaptchaView;

        @InjectView(id = R.id.register_captcha_error)
        private ViewGroup captchaViewGroup;

        @InjectView(id = R.id.register_submit)
        private LoginButton submitView;
        /**
         * Set true by showSubmit and false by any failed check. It is read only by actionAgree.
         */
        private boolean dataComplete;
        @InjectView(id = R.id.layout_captcha)
        private View layoutCaptcha;

        @InjectView(id = R.id.cb_agree)
        private CheckBox cbAgree;

        @InjectView(id = R.id.line_captcha)
        private ImageView lineCaptcha;
        /**
         * Set false when the server reports the number as already registered, which keeps
         * dataCompleted false. It is set true again when that lookup fails.
         */
        private boolean accountEnabled = true;

        private ErrorView errorView;

        /**
         * Inject.init must bind the annotated views before the listener calls below dereference
         * them. On the password fields every text change reruns the completeness check, and every
         * focus change reruns checkPW. Format and mismatch errors therefore appear as the user
         * moves between fields.
         */
        public InputHandler(Activity activity) {
            Inject.init(this, activity.getWindow().getDecorView());
            captchaView.addTextChangedListener(this);
            captchaView.setOnFocusChangeListener(this);
            passwordView.setOnFocusChangeListener(this);
            rePasswordView.setOnFocusChangeListener(this);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            errorView = new ErrorView(activity, this);
            passwordView.setActionListener(new LineEditText.EditTextAction() {
                @Override
                public void onTextChanged(View v, EditText editText, String text) {
                    afterTextChanged();
                }

                @Override
                public void onFocusChange(View v, EditText editText, boolean hasFocus) {
                    checkPW();
                }
            });
            rePasswordView.setActionListener(new LineEditText.EditTextAction() {
                @Override
                public void onTextChanged(View v, EditText editText, String text) {
                    afterTextChanged();
                }

                @Override
                public void onFocusChange(View v, EditText editText, boolean hasFocus) {
                    checkPW();
                }
            });

        }

        /**
         * Unchecking only disables submit and leaves dataComplete untouched. Checking the box
         * again re-enables submit if the fields were complete.
         */
        @InjectClick(id = R.id.cb_agree)
        public void actionAgree(View v) {
            if (cbAgree.isChecked()) {
                if (dataComplete) {
                    showSubmit();
                }
            } else {
                dismissSubmit();
            }
        }

        /**
         * Changes focusability rather than the enabled state. The text stays visible, and clicks
         * still reach the account field's click listener, which shows the lock toast during the
         * countdown.
         */
        public void setAccountEnabled(boolean enabled) {
            accountView.getEditText().setFocusable(enabled);
            accountView.getEditText().setFocusableInTouchMode(enabled);
        }

        /**
         * Reached from account edits through onAccountTextChange; it hides a shown error so it
         * does not stay over new input.
         */
        public void onTextChange() {
            if (errorView.isShown()) {
                errorView.dismissError();
            }
        }

        /**
         * Also registered on both password wrappers, whose ids never match the case, so for them
         * only the scroll part runs. When a field gains focus while submit is clickable, run is
         * posted after 200 ms so positions are measured after the layout settles.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.register_captcha:
                    lineCaptcha.setSelected(hasFocus);
                    break;
            }

            if (hasFocus && submitView.clickable) {
                scrollView.postDelayed(this, 200);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            afterTextChanged();
        }

        /**
         * Shared by the SMS-code TextWatcher, the password actions and onDismiss. It clears any
         * shown error, then enables or disables submit from dataCompleted.
         */
        private void afterTextChanged() {
            if (errorView.isShown()) {
                errorView.dismissError();
            }
            if (dataCompleted()) {
                showSubmit();
            } else {
                dataComplete = false;
                dismissSubmit();
            }
        }

        /**
         * Setting the text also fires the TextWatcher, but dataComplete and submit are reset here
         * explicitly as well.
         */
        public void cleanCaptcha() {
            captchaView.setText("");
            dataComplete = false;
            dismissSubmit();
        }

        /**
         * Returns true as soon as the format is valid; the server lookup then runs asynchronously
         * and applies its result later. An invalid number hides the get-code button until the
         * error is dismissed, and then onDismiss shows it again.
         */
        public boolean checkAccount() {
            boolean result = false;
            String account = accountView.getText().toString();
            if (!RegexUtils.isPhoneNumber(account)) {
                errorView.showError(accountView.getLayoutError(), R.string.register_toast_phone_format);
                getCaptchaView.setVisibility(View.GONE);
                dataComplete = false;
                dismissSubmit();
            } else {
                checkAccountOnWeb();
                result = true;
            }
            return result;
        }


        /**
         * Always returns true; the outcome is applied only in the callback.
         */
        public boolean checkAccountOnWeb() {
            HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(RegisterOneApp.this) {

                // Success here means the number is already registered, so accountEnabled goes
                // false, submit is disabled, and dataCompleted() keeps it so until another check
                // fails.
                @Override
                public void onSuccess(HttpResult result) {
                    accountEnabled = false;
                    dataComplete = false;
                    dismissSubmit();
                    new AlertDialog.Builder(context).setMessage(R.string.account_existed).build()
                            .show();

                }

                @Override
                public void onError(String message, int code, String data) {
                    accountEnabled = true;
                    super.onError(message, code, data);

                }
            };
            // No progress dialog is shown, since this lookup runs whenever the account field loses
            // focus with a valid number.
            callback.setShowProgressDialog(false);
            CheckAccountRequest request = new CheckAccountRequest(RegisterOneApp.this);
            request.setAccount(accountView.getText().toString());
            request.asyncExecute(callback);
            return true;
        }

        /**
         * Loose completeness test used while typing: the account is non-empty, both passwords have
         * at least 6 characters and are equal, the SMS code is non-empty, and the number is not
         * known as taken. For example, "abc123" twice with code "1" passes, while "abc12" fails on
         * length. Phone format, exact code length and password format are left to checkAll and
         * checkPW.
         */
        private boolean dataCompleted() {
            String password = passwordView.getText().toString();
            String rePassword = rePasswordView.getText().toString();
            return accountView.getText().length() > 0
                    && password.length() > 5 && rePassword.length() > 5
                    && password.equals(rePassword) && captchaView.getText().length() > 0
                    && accountEnabled;
        }

        /**
         * Strict check before the SMS verification, in order: phone format, then an SMS code of
         * exactly 4 characters, then checkPW. The phone and code failures each show an error, hide
         * the get-code button and disable submit. checkPW's own result is returned as it is.
         */
        public boolean checkAll() {
            boolean result = false;
            String account = accountView.getText().toString();
            if (!RegexUtils.isPhoneNumber(account)) {
                errorView.showError(accountView.getLayoutError(), R.string.register_toast_phone_format);
                getCaptchaView.setVisibility(View.GONE);
                dataComplete = false;
                dismissSubmit();
            } else {
                String captcha = captchaView.getText().toString();
                if (captcha.length() != 4) {
                    errorView.showError(captchaViewGroup, R.string.register_toast_captcha_format);
                    getCaptchaView.setVisibility(View.GONE);
                    dataComplete = false;
                    dismissSubmit();
                } else {
                    result = checkPW();
                }
            }
            return result;
        }

        /**
         * Returns false without any error while either password is still empty, so a half-filled
         * form is not flagged. Otherwise it checks a length below 6, then the RegexUtils format,
         * then equality with the repeat, and shows the first error found. "abc12" gets the length
         * error before its format is checked.
         */
        private boolean checkPW() {
            boolean result = false;
            String password = passwordView.getText().toString();
            if (password.length() != 0) {
                if (password.length() < 6) {
                    errorView.showError(passwordView.getLayoutError(), R.string.register_toast_password_length);
                    dataComplete = false;
                    dismissSubmit();
                } else if (!RegexUtils.isPassword(password)) {
                    errorView.showError(passwordView.getLayoutError(), R.string.register_toast_password_format);
                    dataComplete = false;
                    dismissSubmit();
                } else {
                    String repassword = rePasswordView.getText().toString();
                    if (repassword.length() != 0) {
                        if (!repassword.equals(password)) {
                            errorView.showError(rePasswordView.getLayoutError(), R.string.register_toast_repeat);
                            dataComplete = false;
                            dismissSubmit();
                        } else {
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Runs only while submit is clickable. When the register root is more than 100 px shorter
         * than the window's root view, something such as the soft keyboard has taken space. The
         * focused field is then scrolled into view after 200 ms.
         */
        @Override
        public void onGlobalLayout() {
            if (submitView.clickable
                    && rootView.getRootView().getHeight() - rootView.getHeight() > 100) {
                scrollView.postDelayed(this, 200);
            }
        }

        /**
         * Guarded by the current state, so setClick runs only on a real change; the println lines
         * write to standard output.
         */
        private void dismissSubmit() {
            System.out.println("dismissSubmit");
            if (submitView.clickable) {
                submitView.setClick(false);
            }
        }

        /**
         * Marks the data complete even when the box is unchecked, so actionAgree can enable submit
         * later.
         */
        private void showSubmit() {
            System.out.println("showSubmit");
            dataComplete = true;
            if (cbAgree.isChecked() && !submitView.clickable) {
                submitView.setClick(true);
            }
        }

        /**
         * Picks the focused field, falling back to the repeat password, and scrolls by how far its
         * bottom lies below the top of submit. For example, a field bottom at 1300 px and a submit
         * top at 1180 px on screen give a scroll of 120 px, while a field above submit causes no
         * scroll. The account field is tested through its inner EditText.
         */
        @Override
        public void run() {
            View last;
            if (accountView.getEditText().isFocused()) {
                last = accountView;
            } else if (captchaView.isFocused()) {
                last = captchaView;
            } else if (passwordView.isFocused()) {
                last = passwordView;
            } else {
                last = rePasswordView;
            }

            int[] location = new int[2];
            last.getLocationOnScreen(location);
            int fieldBottom = location[1] + last.getMeasuredHeight();
            submitView.getLocationOnScreen(location);
            if (fieldBottom > location[1]) {
                scrollView.smoothScrollBy(0, fieldBottom - location[1]);
            }
        }

        public String getAccount() {
            return accountView.getText().toString();
        }

        public String getPassword() {
            return passwordView.getText().toString();
        }

        public String getCaptcha() {
            return captchaView.getText().toString();
        }

        /**
         * Called when the shown error goes away. It brings back the get-code button hidden by a
         * failed check and reruns the completeness check; the Editable argument is ignored, so
         * null is fine.
         */
        @Override
        public void onDismiss() {
            getCaptchaView.setVisibility(View.VISIBLE);
            afterTextChanged(null);
        }
    }


    /**
     * Static, so it holds the activity only as a context and reaches it through CaptchaCallback.
     * It counts down 60 s in 1 s ticks after an SMS code is sent, watches the account and
     * image-captcha inputs, and slides the image-captcha row in and out.
     */
    private static class CaptchaHandler extends CountDownTimer implements View.OnFocusChangeListener,
            TextWatcher {
        Context context;
        @InjectView(id = R.id.register_captcha_get)
        private TextView getCaptchaView;
        /**
         * Whole seconds left in the countdown; it is 0 until the first tick.
         */
        private int surplusTime = 0;

        @InjectView(id = R.id.register_captcha_image_view)
        private View captchaImageRootView;
        @InjectView(id = R.id.register_captcha_image)
        private EditText captchaImageView;

        @InjectView(id = R.id.register_phone)
        private LineEditText accountView;
        @InjectView(id = R.id.layout_captcha)
        private View layoutCaptcha;

        @InjectView(id = R.id.register_captcha_image_get)
        private ImageView getCaptchaImageView;

        @InjectView(id = R.id.line_captcha)
        private ImageView lineCaptcha;
        private CaptchaCallback callback;

        /**
         * The account action listener is set only here; InputHandler sets none on that field, so
         * the two handlers do not overwrite each other.
         */
        public CaptchaHandler(Activity activity, CaptchaCallback callback) {
            super(60000, 1000);
            Inject.init(this, activity.getWindow().getDecorView());
            this.context = activity;
            this.callback = callback;
            captchaImageView.setOnFocusChangeListener(this);
            accountView.setActionListener(new LineEditText.EditTextAction() {
                @Override
                public void onTextChanged(View v, EditText editText, String text) {
                    // isShown is false when the row or any ancestor is hidden, as after an SMS was
                    // sent. For a valid number in that state, onAccountChange restarts the captcha
                    // flow and the answer is cleared, so the length test below fails. If the row
                    // is already shown, an answer of 4 or more characters is verified at once for
                    // the new number. onAccountTextChange runs for every edit, valid or not.
                    String mobile = accountView.getText().toString();
                    if (RegexUtils.isPhoneNumber(mobile)) {
                        if (!captchaImageRootView.isShown()) {
                            callback.onAccountChange();
                            captchaImageView.setText("");
                        }
                        String captcha = captchaImageView.getText().toString();
                        if (captcha.length() > 3) {
                            callback.onCaptcha(mobile, captcha);
                        }
                    }
                    callback.onAccountTextChange();

                }

                @Override
                public void onFocusChange(View v, EditText editText, boolean hasFocus) {
                    // Leaving the account field runs InputHandler.checkAccount: the format check
                    // and, if the format is valid, the server lookup.
                    if (!hasFocus) {
                        callback.onAccountFocusLost();
                    }
                }
            });
            captchaImageView.addTextChangedListener(this);
            accountView.getEditText().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field cannot take focus during the countdown, but clicks still arrive.
                    // While more than one second remains, a toast gives the seconds left.
                    if (surplusTime > 1) {
                        Toast.makeText(CaptchaHandler.this.context, CaptchaHandler.this.context.getString(
                                R.string.account_modify_forbidden,
                                surplusTime), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        /**
         * The cast applies before the division, which is fine since 60000 fits in an int; 59400 ms
         * left gives 59. Each tick disables the get-code button, shows the count and keeps the
         * account field unfocusable through onChange(false).
         */
        @Override
        public void onTick(long millisUntilFinished) {
            surplusTime = (int) millisUntilFinished / 1000;
            getCaptchaView.setEnabled(false);
            getCaptchaView.setText(getCaptchaView.getContext().getString(
                    R.string.register_captcha_get_count,
                    surplusTime));
            callback.onChange(false);
        }

        /**
         * Restores the get-code button and makes the account field focusable again.
         */
        @Override
        public void onFinish() {
            getCaptchaView.setText(R.string.register_captcha_get_again);
            getCaptchaView.setEnabled(true);
            callback.onChange(true);
        }

        /**
         * Does nothing if the row is already gone. Otherwise it hides the row and attaches a 200
         * ms slide to the left by the row's own width.
         */
        private void dismissImageCaptcha() {
            if (captchaImageRootView.getVisibility() != View.GONE) {
                captchaImageRootView.setVisibility(View.GONE);
                final TranslateAnimation translateAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                translateAnimation.setDuration(200);
                captchaImageRootView.setAnimation(translateAnimation);
            }

        }

        /**
         * Always empties the picture answer, even when the row is already visible; the slide-in
         * from the left is attached only when the row was hidden.
         */
        private void showImageCaptcha() {
            captchaImageView.setText("");
            if (captchaImageRootView.getVisibility() != View.VISIBLE) {
                captchaImageRootView.setVisibility(View.VISIBLE);
                final TranslateAnimation translateAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                translateAnimation.setDuration(200);
                captchaImageRootView.setAnimation(translateAnimation);
            }
        }

        /**
         * Shares the line_captcha underline with InputHandler's SMS-code focus listener, so
         * whichever field last changed focus sets its selected state.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            lineCaptcha.setSelected(hasFocus);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * With a valid number, every edit that leaves 4 or more characters sends another
         * verification request through onCaptcha.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String mobile = accountView.getText().toString();
            String captcha = captchaImageView.getText().toString();
            if (RegexUtils.isPhoneNumber(mobile)) {
                if (captcha.length() > 3) {
                    callback.onCaptcha(mobile, captcha);
                }
            }
        }

        /**
         * Lets the static handler reach the activity; the captchaCallback field is its only
         * implementation.
         */
        private interface CaptchaCallback {
            void onAccountFocusLost();

            void onCaptcha(String mobile, String captcha);

            void onChange(boolean enabled);

            void onAccountTextChange();

            void onAccountChange();
        }
    }

    /**
     * Maps handler events to activity work. Focus loss runs the account check, and an answer of 4
     * or more characters is verified before sendMsg. Countdown state sets the account field's
     * focusability, account edits dismiss errors, and a new number restarts the captcha flow.
     */
    private final CaptchaHandler.CaptchaCallback captchaCallback = new CaptchaHandler.CaptchaCallback() {
        @Override
        public void onAccountFocusLost() {
            inputHandler.checkAccount();
        }

        @Override
        public void onCaptcha(final String mobile, final String captcha) {
            HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(RegisterOneApp.this) {
                @Override
                public void onSuccess(HttpResult result) {
                    sendMsg(mobile);
                }

                // On failure the picture is reloaded and its input emptied, so the user answers a
                // new one.
                @Override
                public void onError(String message, int code, String data) {
                    super.onError(message, code, data);
                    ImageView imageView = (ImageView) findViewById(R.id.register_captcha_image_get);
                    actionCaptchaImage(imageView);
                    EditText captchaImageView = (EditText) findViewById(R.id.register_captcha_image);
                    captchaImageView.setText("");
                }
            };

            VerificationCaptchaRequest request = new VerificationCaptchaRequest(RegisterOneApp.this);
            request.setCaptcha(captcha);
            request.setMobile(mobile);
            request.asyncExecute(callback);
        }

        @Override
        public void onChange(boolean enabled) {
            inputHandler.setAccountEnabled(enabled);
        }

        @Override
        public void onAccountTextChange() {
            inputHandler.onTextChange();
        }

        @Override
        public void onAccountChange() {
            actionCaptcha(null);
        }

    };
}
