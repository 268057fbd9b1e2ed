/*
 * Lets the user change the account password by typing the current one and the new one twice. Each
 * text change runs controlBtn, which copies the trimmed field texts into currentPw, newPw and rePw
 * and enables the save button only when they pass its checks. Each focus change runs checkAll to
 * show errors under the fields. Saving runs checkAll again and, if it passes, sends a
 * ModifyPasswordRequest. On success the stored user's password is replaced and the screen closes.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.ModifyPasswordRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.RegexUtils;
import com.calvilia.vehicle.view.ErrorView;
import com.calvilia.vehicle.view.LineEditText;
import com.calvilia.vehicle.view.LoginButton;

@InjectContentView(layout = R.layout.app_modify_password)
public class ModifyPasswordApp extends BaseApp implements ErrorView.Listener{

    @InjectView(id = R.id.edit_current_password)
    private LineEditText editCurrent;
    @InjectView(id = R.id.register_password)
    private LineEditText passwordView;
    @InjectView(id = R.id.register_repassword)
    private LineEditText rePasswordView;
    @InjectView(id = R.id.btn_save)
    private LoginButton btnSave;

    /**
     * Trimmed copies of the three fields, refreshed only by controlBtn. checkAll and
     * modifyPassword read these rather than the views, so they see the text as of the last change.
     */
    private String currentPw = "";
    private String newPw = "";
    private String rePw = "";

    private ErrorView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.reset_password);

        init();
    }

    private void init(){
        // This screen is its own ErrorView listener, which is why onDismiss exists below.
        errorView = new ErrorView(this, this);
        // One action object serves all three fields, and its onFocusChange switch covers exactly
        // these three ids.
        editCurrent.setActionListener(action);
        passwordView.setActionListener(action);
        rePasswordView.setActionListener(action);
    }

    @InjectClick(id = R.id.btn_save)
    public void actionSave(View v) {
        // The button only becomes clickable through controlBtn's looser checks, so checkAll
        // enforces the new password's length and format before anything is sent.
        if (checkAll()) {
            modifyPassword();
        }
    }

    private void modifyPassword() {
        HttpCallback callback = new HttpCallback<HttpResult>(this) {

            @Override
            public void onSuccess(HttpResult result) {
                // Stores the password the server just accepted, so the next auto-login uses it.
                User user = Settings.getUser();
                user.setPassword(newPw);
                Settings.setUser(user);
                onBackPressed();
                showShortToast(R.string.reset_password_success);
            }
        };
        ModifyPasswordRequest request = new ModifyPasswordRequest(this);
        request.setCurrentPw(currentPw);
        request.setNewPw(newPw);
        request.asyncExecute(callback);
    }

    /**
     * Returns true only when newPw has at least 6 characters, passes RegexUtils.isPassword and
     * equals rePw. An empty new or repeat field fails without a message. Example: newPw "abc"
     * shows the length error and returns false, and "abc123" with rePw "abc124" shows the repeat
     * error. A current password of 1 to 5 characters shows its error but does not decide the
     * result.
     */
    public boolean checkAll(){
        if(currentPw.length() > 0 && currentPw.length() < 6){
            errorView.showError(editCurrent.getLayoutError(), R.string.register_toast_password_length);
        }
        if(newPw.length() < 1){
            return false;
        }else if(newPw.length() < 6){
            errorView.showError(passwordView.getLayoutError(), R.string.register_toast_password_length);
        }else if(!RegexUtils.isPassword(newPw)){
            errorView.showError(passwordView.getLayoutError(), R.string.register_toast_password_format);
        }else {
            if (rePw.length() < 1) {
                return false;
            } else if (!newPw.equals(rePw)) {
                errorView.showError(rePasswordView.getLayoutError(), R.string.register_toast_repeat);
            } else return true;
        }
        return false;
    }

    LineEditText.EditTextAction action = new LineEditText.EditTextAction() {
        @Override
        public void onTextChanged(View view, EditText editText, String s) {
            controlBtn();
            errorView.dismissError();
        }

        @Override
        public void onFocusChange(View view, EditText editText, boolean focus) {
            switch (view.getId()) {
                case R.id.edit_current_password:
                case R.id.register_password:
                case R.id.register_repassword:
                    checkAll();
                    break;
            }
        }
    };

    private void controlBtn(){
        // Trimming first means "secret1 " and "secret1" count as the same password.
        currentPw = editCurrent.getText().toString().trim();
        newPw = passwordView.getText().toString().trim();
        rePw = rePasswordView.getText().toString().trim();
        // Example: current "123456" with new and repeat both "abc123" enables the button; a
        // 5-character current password or differing repeats disables it. The new password's length
        // and format are left to checkAll.
        boolean enable
                = currentPw.length() >= 6
                && currentPw.length() > 0
                && newPw.length() > 0
                && rePw.length() > 0
                && newPw.equals(rePw);
        if (enable) {
            showSubmit();
        } else {
            dismissSubmit();
        }
    }
    private void dismissSubmit(){
        // setClick is called only when the state actually changes; showSubmit below does the same.
        if(btnSave.clickable){
            btnSave.setClick(false);
        }
    }

    private void showSubmit(){
        if(!btnSave.clickable){
            btnSave.setClick(true);
        }
    }

    /**
     * Nothing needs to happen when the error view closes.
     */
    @Override
        public void onDismiss() {
        }
}
