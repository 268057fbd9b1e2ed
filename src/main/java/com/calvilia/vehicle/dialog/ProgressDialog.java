/*
 * Shows a waiting dialog during a request. Pressing back tells the given HttpCallback to cancel
 * before the dialog's normal back handling runs, while touches outside do not close the dialog.
 */
package com.calvilia.vehicle.dialog;

import android.content.Context;
import android.view.KeyEvent;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.app.InjectDialog;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.net.HttpCallback;

/**
 * 请求数据等待对话框
 *
 */
@InjectContentView(layout = R.layout.dialog_progress)
public class ProgressDialog extends InjectDialog {

    private HttpCallback<?> callback;

    public ProgressDialog(Context context) {
        super(context, R.style.dialog_transparent);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
    }

    public ProgressDialog(Context context, HttpCallback<?> callback) {
        this(context);
        this.callback = callback;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed through onBackPressed so the callback hears about it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (callback != null) {
            callback.onCancel();
        }
        super.onBackPressed();
    }
}
