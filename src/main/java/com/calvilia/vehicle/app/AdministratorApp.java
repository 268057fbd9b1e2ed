/*
 * Lets the user view and change the administrator's display name. onCreate loads the account
 * through UserInfoRequest, and its success handler fills the name field from "alias" and the phone
 * label from "username". It also stores the alias in currentName. The text listener compares each
 * edit with currentName to turn the save button on or off, and it records the candidate in name.
 * Tapping save sends that name through ModifyUserInfoRequest, then shows a toast and leaves the
 * screen on success.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.ModifyUserInfoRequest;
import com.calvilia.vehicle.net.request.UserInfoRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.view.LineEditText;
import com.calvilia.vehicle.view.LoginButton;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

@InjectContentView(layout = R.layout.app_administrator)
public class AdministratorApp extends BaseApp {
    @InjectView(id = R.id.btn_save)
    private LoginButton btnSave;

    @InjectView(id = R.id.edit_name)
    private LineEditText editName;

    @InjectView(id = R.id.tv_phone)
    private TextView tvPhone;

    /**
     * Stays null until the user types non-empty text that differs from currentName. It is not
     * cleared when the button is turned off again, so it keeps the last differing value.
     */
    private String name;
    /**
     * Starts empty, so before the load finishes any non-empty text counts as a change and turns
     * save on.
     */
    private String currentName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.administrator_info);
        init();
        getData();
    }

    private void init() {
        // Puts the cursor after any existing text.
        editName.setSelection(editName.getText().length());
        editName.setActionListener(new LineEditText.EditTextAction() {
            @Override
            public void onTextChanged(View v, EditText editText, String text) {
                // Example: with currentName "Fleet", typing "Fleet2" turns save on and stores
                // "Fleet2". Clearing the field, or typing "Fleet" again, turns it off.
                if (text.length() > 0 && !text.equals(currentName)) {
                    showSubmit();
                    name = text;
                } else {
                    dismissSubmit();
                }
            }

            @Override
            public void onFocusChange(View v, EditText editText, boolean hasFocus) {

            }
        });
    }

    @InjectClick(id = R.id.btn_save)
    public void actionSave(View view) {
        save();
    }

    private void getData() {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult result) {
                JsonObject jo = result.getData();
                // currentName is set before setText so that, if the listener fires for this
                // programmatic change, the text equals currentName and save stays off.
                currentName = jo.get("alias").getAsString();
                editName.setText(currentName);
                tvPhone.setText(jo.get("username").getAsString());
                // Moves the cursor to the end again, now that the text has been replaced.
                editName.setSelection(editName.getText().length());
            }
        };
        UserInfoRequest request = new UserInfoRequest(this);
        request.asyncExecute(callback);
    }

    private void save() {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult result) {
                showShortToast(R.string.reset_administrator_info_success);
                onBackPressed();
            }
        };
        ModifyUserInfoRequest request = new ModifyUserInfoRequest(this);
        // Sends the value the text listener last captured, not a fresh read of the field.
        request.setName(name);
        request.asyncExecute(callback);
    }

    private void dismissSubmit() {
        // setClick is called only when the state actually changes.
        if (btnSave.clickable) {
            btnSave.setClick(false);
        }
    }

    private void showSubmit() {
        if (!btnSave.clickable) {
            btnSave.setClick(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics page record, keyed by the class's simple name; onPause closes it
        // with the matching onPageEnd.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
