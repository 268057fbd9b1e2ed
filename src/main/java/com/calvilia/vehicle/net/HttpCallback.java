/*
 * Base for the UI side of an HttpRequest. onStart receives the subscription and shows a progress
 * dialog when that is enabled. A subclass implements onSuccess, onError dismisses the dialog and
 * may show an alert, onEnd dismisses the dialog, and onCancel unsubscribes so the running task
 * stops delivering. The showProgressDialog flag also gates error delivery: HttpRequest.Callback
 * passes errors here only when it is true, but calls onEnd either way.
 */
package com.calvilia.vehicle.net;

import android.app.Dialog;
import android.content.Context;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.app.BaseApp;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.dialog.ProgressDialog;

import rx.Subscription;

public abstract class HttpCallback<T> {

    protected ProgressDialog progressDialog;
    protected Context context;
    /**
     * Defaults to true; besides the progress dialog, it decides whether HttpRequest hands errors
     * to this callback at all.
     */
    private boolean showProgressDialog = true;
    private Subscription subscription;

    public HttpCallback(Context context) {
        this.context = context;
    }

    public HttpCallback(Context context, boolean isShow) {
        this.context = context;
        this.showProgressDialog = isShow;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void onStart(Subscription s) {
        subscription = s;
        if (showProgressDialog) {
            progressDialog = new ProgressDialog(context, this);
            progressDialog.show();
        }
    }

    public abstract void onSuccess(T result);

    public void onError(String msg, int code) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Code 999 always shows the account-disabled text instead of msg; on click it finishes all
        // activities and opens login, which casts context to BaseApp, so that path requires such a
        // context.
        if (code == 999) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.account_disabled)
                    .setListener(new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            ((BaseApp)context).finishAllActivities();
                            Windows.getInstance().goLoginApp(context);
                        }
                    }).build();
            dialog.show();
        } else if (showProgressDialog) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(msg)
                    .build();
            dialog.show();
        }
    }

    /**
     * Both request bases report errors through this form, with the reply's data as text. By default
     * it hands on to onError(msg, code), so callbacks that override either form see every error.
     */
    public void onError(String msg, int code, String data) {
        onError(msg, code);
    }

    /**
     * Task checks isUnsubscribed between its steps, so once this runs the later steps and delivery
     * are skipped; clearing the field makes a second call do nothing.
     */
    public void onCancel() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    public void setShowProgressDialog(boolean show) {
        showProgressDialog = show;
    }

    public boolean isShowProgressDialog() {
        return showProgressDialog;
    }

    /**
     * progressDialog stays null when dialogs are disabled, so this only dismisses what onStart
     * showed.
     */
    public void onEnd() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
