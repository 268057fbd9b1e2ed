/*
 * Creates a motorcade under a parent id passed in the intent. Typing in the name field enables the
 * create button when the text is not empty and disables it when empty. A click sends a
 * CreateMotorcadeRequest with the name and parent id. On success the screen shows a toast, sets
 * result 2 and goes back.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.CreateMotorcadeRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.view.LineEditText;
import com.calvilia.vehicle.view.LoginButton;

@InjectContentView(layout = R.layout.app_create_motorcade) public class CreateMotorcadeApp extends BaseApp {
    @InjectView(id = R.id.edit_name) private LineEditText editName;
    @InjectView(id = R.id.btn_create) private LoginButton btnCreate;

    /**
     * The parent id from the "pid" extra, sent as the request's pgid.
     */
    private String pid;
    /**
     * Stored when the request is sent, so the success toast names what was submitted even if the
     * field changed afterward.
     */
    private String name;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.create_motorcade);
        init();
    }

    private void init() {
        pid = getIntent().getStringExtra("pid");
        editName.setActionListener(new LineEditText.EditTextAction() {
            @Override
            public void onTextChanged(View view, EditText editText, String s) {
                // Runs on every text change, so clearing the field disables the button again.
                if (s.length() > 0) {
                    showSubmit();
                } else {
                    dismissSubmit();
                }
            }

            @Override
            public void onFocusChange(View view, EditText editText, boolean hasFocus) {

            }
        });
    }


    @InjectClick(id = R.id.btn_create) public void actionCreate(View view) {
        createMotorcade();
    }

    private void createMotorcade() {
        HttpCallback callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult response) {
                showShortToast(getString(R.string.create_motorcade_success, name));
                // Result code 2 tells the caller that a motorcade was created.
                setResult(2);
                onBackPressed();
            }
        };
        name = editName.getText().toString();
        CreateMotorcadeRequest request = new CreateMotorcadeRequest(this);
        request.setMotorcadeName(name);
        request.setPgid(pid);
        request.asyncExecute(callback);
    }

    private void dismissSubmit() {
        // setClick is called only when the state actually changes.
        if (btnCreate.clickable) {
            btnCreate.setClick(false);
        }
    }

    private void showSubmit() {
        // The same check in the other direction: the button is enabled only if it is currently
        // disabled.
        if (!btnCreate.clickable) {
            btnCreate.setClick(true);
        }
    }
}
