/*
 * Base for one API call whose blocking body a subclass supplies in onApi. asyncExecute runs Task
 * on an I/O thread and delivers to Callback on the main thread, which forwards to the
 * HttpCallback. Task reads a status from HttpResult or JsonObject replies. Status 0 runs onAssist
 * and onParse before delivery; an exception mentioning "403" or status 999 goes through
 * onCookiesOutDate. Any other status becomes an error string that joins message, status and reply
 * text with "#;#", which Callback splits apart again. syncExecute and syncExecuteAndParse run on
 * the caller's thread without this status handling.
 */
package com.calvilia.vehicle.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.app.BaseApp;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.net.result.HttpResult;
import com.google.gson.JsonObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class HttpRequest<T> {
    protected Context context;
    /**
     * Set on each asyncExecute, so a request object reports only to the callback passed most
     * recently.
     */
    private HttpCallback<T> mCallback;

    public HttpRequest(Context context) {
        this.context = context;
    }

    class Task implements Observable.OnSubscribe<T> {
        @Override
        public void call(Subscriber<? super T> subscriber) {
            // This error text has no "#;#", so Callback reports it with status -1.
            if (!HttpUtils.isNetworkAvailable(context)) {
                subscriber.onError(new Throwable(context.getString(R.string.network_error_no_available_network)));
                return;
            }

            T result = null;
            String msg = "";
            // status stays 0 unless the reply carries one, so a Bitmap, a JsonObject without
            // "status" or a null result is delivered as a success.
            int status = 0;

            boolean cookieOutDate = false;

            try {
                result = onApi();
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                // Any exception whose message contains "403" anywhere is treated as an expired
                // session; every other exception becomes the generic network error.
                if (errorMsg != null && errorMsg.indexOf("403") != -1) {//此时服务端发回的cookie已经失效
                    cookieOutDate = true;
                } else {
                    e.printStackTrace();
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Throwable(context.getString(R.string.network_error)));
                    }
                    return;
                }
            }
            // Whether onCookiesOutDate succeeds or throws, the subscriber gets the generic network
            // error, without "#;#", so Callback sees status -1.
            if (cookieOutDate) {
                try {
                    onCookiesOutDate();
                    subscriber.onError(new Throwable(context.getString(R.string.network_error)));
                } catch (Exception e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Throwable(context.getString(R.string.network_error)));
                    }
                    return;
                }
                return;
            }
            if (subscriber.isUnsubscribed()) {
                return;
            }
            if (result instanceof HttpResult) {
                HttpResult httpRet = (HttpResult) result;
                status = httpRet.getStatus();
                msg = httpRet.getMessage();
            } else if (result instanceof JsonObject) {
                JsonObject jsonObject = (JsonObject) result;
                // When "status" is present, "message" is read alongside it as a string.
                if (jsonObject.has("status")) {
                    status = jsonObject.get("status").getAsInt();
                    msg = jsonObject.get("message").getAsString();
                }
            }

            // Both hooks run here on the I/O thread before onNext, and each is followed by an
            // unsubscribe check so a cancelled request stops without delivering.
            if (status == 0) {
                onAssist(result);
                if (subscriber.isUnsubscribed()) {
                    return;
                }
                onParse(result);
                if (subscriber.isUnsubscribed()) {
                    return;
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } else {
                // The error sent here carries no "#;#", so Callback sees status -1 and its own 999
                // branch is not reached from this path.
                if (status == 999) {
                    try {
                        onCookiesOutDate();
                        subscriber.onError(new Throwable(context.getString(R.string.network_error)));
                    } catch (Exception e) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Throwable(context.getString(R.string.network_error)));
                        }
                        return;
                    }
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    if (result instanceof HttpResult) {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    }
                } else {
                    // For example, message "Bad", status 1510 and reply text "{...}" give
                    // "Bad#;#1510#;#{...}", which Callback splits back into its three parts.
                    subscriber.onError(new Throwable(msg + "#;#" + status + "#;#" + result.toString()));
                }
            }
        }
    }

    /**
     * Runs on the main thread because asyncExecute observes on AndroidSchedulers.mainThread().
     */
    class Callback extends Subscriber<T> {
        @Override
        public void onCompleted() {
            if (mCallback != null) {
                mCallback.onEnd();
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            String msg = e.getMessage();
            // Errors without the "#;#" encoding, such as no network, an exception or a session
            // expiry, keep status -1 and no data.
            int status = -1;
            String data = null;
            if (msg != null && msg.contains("#;#")) {
                String[] parts = msg.split("#;#");
                msg = parts[0];
                status = Integer.parseInt(parts[1]);
                data = parts[2];
            }
            // When the callback does not show progress dialogs, errors reach it only as onEnd.
            if (mCallback != null && mCallback.isShowProgressDialog()) {
                // errMsg is the full encoded text and is used only to test for emptiness; the
                // split msg is what the alert or callback gets.
                String errMsg = e.getMessage();
                if (status == 999) {// 账号禁用
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setMessage(msg)
                            .setListener(new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                    ((BaseApp) context).finishAllActivities();
                                    Windows.getInstance().goLoginApp(context);
                                }
                            }).build();
                    dialog.show();
                    return;
                } else if (status == 998) {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setMessage(msg)
                            .setListener(new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                    ((BaseApp) context).finishAllActivities();
                                    Windows.getInstance().goNoticeApp(context);
                                }
                            }).build();
                    dialog.show();
                    return;
                } else if (errMsg != null && errMsg.length() != 0) {
                    // The 3-argument form (which hands on to the 2-argument one) also reaches the
                    // screens that override it, e.g. VehicleAddApp's 1510 confirmation.
                    mCallback.onError(msg, status, data);
                } else {
                    // An empty or null message falls back to the generic network error text.
                    mCallback.onError(context.getString(R.string.network_error), status, data);
                }
            }
            // The 999 and 998 branches return before this line, so onEnd is not called for them.
            if (mCallback != null) {
                mCallback.onEnd();
            }
        }

        @Override
        public void onNext(T t) {
            if (mCallback != null) {
                mCallback.onSuccess(t);
            }
        }
    }

    /**
     * The task is subscribed before onStart receives the subscription, so onCancel can unsubscribe
     * it.
     */
    public void asyncExecute(HttpCallback<T> mCallback) {
        this.mCallback = mCallback;
        Observable<T> observable = Observable.create(new Task());
        Subscription s = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Callback());
        if (mCallback != null) {
            mCallback.onStart(s);
        }
    }

    /**
     * Returns the raw reply: no network check and no status handling, and exceptions reach the
     * caller.
     */
    public T syncExecute() throws Exception {
        return onApi();
    }

    /**
     * Only an HttpResult with status 0 runs onAssist and onParse; JsonObject and other results are
     * returned as they are.
     */
    public T syncExecuteAndParse() throws Exception {
        T result = onApi();
        if (result instanceof HttpResult && ((HttpResult) result).getStatus() == 0) {
            onAssist(result);
            onParse(result);
        }
        return result;
    }

    /**
     * In the async path this runs on the I/O thread after onAssist.
     */
    protected void onParse(T t) {
    }

    protected abstract T onApi() throws Exception;

    protected void onAssist(T t) {
    }

    /**
     * Task runs on an I/O thread, so the dialog is posted to the UI thread. The cast requires
     * context to be an Activity, and the click handler requires a BaseApp. A throw here is caught
     * by Task and reported as the generic network error.
     */
    protected void onCookiesOutDate() throws Exception{
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
            }
        });
    }

}
