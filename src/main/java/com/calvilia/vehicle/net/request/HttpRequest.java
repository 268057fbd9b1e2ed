/*
 * Runs one server call, defined by a subclass's onApi, either on the calling thread or through
 * RxJava, with the work on an IO thread and the results delivered on the Android main thread. In
 * the asynchronous path, Task checks the network and calls onApi. When the call fails with a 403
 * message or returns status 999, Task logs in again through LoginRequest and retries once, then
 * runs onAssist and onParse before emitting. Callback turns the outcome into calls on the
 * HttpCallback stored by asyncExecute, and unpacks the "#;#"-joined error text that Task builds.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.HttpUtils;
import com.calvilia.vehicle.net.result.HttpResult;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 使用方法:
 * 1. new Request.asyncExecute(HttpCallback), HttpCallback在开始,成功,失败,完成时就会有回调
 * 2. new Request.syncExecute(), 同步执行, 返回数据
 * <p/>
 * 子类重写OnApi, 实现自己的Api即可,完成和服务器的数据通信
 * OnParse, OnAssist可以不重写, OnParse为解析数据, OnAssist为协助收尾工作
 * 在成功时OnAssist会在OnParse前调用
 *
 * @param <T> 接口返回的数据类型
 */
public abstract class HttpRequest<T> {
    protected Context context;
    /**
     * Set by each asyncExecute call and read by Callback; a later call on the same instance
     * replaces it, and when it is null Callback makes no calls.
     */
    private HttpCallback<T> callback;

    public HttpRequest(Context context) {
        this.context = context;
    }


    /**
     * The subscription is handed to onStart so the caller can cancel; Task checks isUnsubscribed
     * between its steps. Unless cancelled, the caller then sees either onSuccess or onError, each
     * followed by onEnd.
     */
    public void asyncExecute(final HttpCallback<T> callback) {
        this.callback = callback;
        Subscription subscription = Observable.create(new Task())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Callback());
        if (null != callback) {
            callback.onStart(subscription);
        }
    }

    /**
     * Calls onApi on the current thread, with none of Task's network check, re-login, status check
     * or onAssist/onParse; exceptions reach the caller.
     */
    public T syncExecute() throws Exception {
        return onApi();
    }

    /**
     * Runs onAssist and then onParse only for an HttpResult with status 0; a JsonObject or Bitmap
     * result is returned unparsed here, although Task would parse it.
     */
    public T syncExecuteAndParse() throws Exception {
        T t = onApi();
        if (t instanceof HttpResult) {
            HttpResult result = (HttpResult) t;
            if (result.getStatus() == 0) {
                onAssist(t);
                onParse(t);
            }
        }
        return t;
    }

    /**
     * A non-zero login status becomes an exception carrying the server message, which makes Task
     * stop with an error instead of retrying.
     */
    protected void onCookiesOutDate() throws Exception {
        HttpResult result = new LoginRequest(context).syncExecute();
        if (result.getStatus() != 0) {
            throw new Exception(result.getMessage());
        }
    }

    /**
     * Runs on the IO thread in the asynchronous path, before onParse, so view work does not belong
     * here.
     */
    protected void onAssist(T t) {

    }

    protected void onParse(T t) {

    }

    /**
     * May run twice per asyncExecute, because a 403 or a status of 999 makes Task log in again and
     * call it once more.
     */
    protected abstract T onApi() throws Exception;

    class Task implements Observable.OnSubscribe<T> {
        @Override
        public void call(Subscriber<? super T> subscriber) {
            // With no network, it fails at once with the no-network string and never calls onApi.
            if (!HttpUtils.isNetworkAvailable(context)) {
                subscriber.onError(new Throwable(context
                        .getString(R.string.network_error_no_available_network)));
                return;
            }
            // 403 或 status 999 表示登录已失效, 重新登录后再请求一次
            boolean cookiesOutDate = false;
            T t = null;
            try {
                t = onApi();
            } catch (Exception e) {
                String msg = e.getMessage();
                // A 403 is recognised only as that substring of the exception message, for example
                // "HTTP 403 Forbidden"; any other failure, including a null message, becomes the
                // generic network error.
                if (msg != null && msg.indexOf("403") != -1) {
                    cookiesOutDate = true;
                } else {
                    e.printStackTrace();
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Throwable(context
                                .getString(R.string.network_error)));
                    }
                    return;
                }
            }
            if (subscriber.isUnsubscribed()) {
                return;
            }
            // Logs in again, then retries onApi once; a failure in either step gives the generic
            // network error. The retried result still passes the status check below, so a 403
            // followed by status 999 triggers a second re-login.
            if (cookiesOutDate) {
                try {
                    onCookiesOutDate();
                } catch (Exception e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Throwable(context
                                .getString(R.string.network_error)));
                    }
                    return;
                }
                if (subscriber.isUnsubscribed()) {
                    return;
                }
                try {
                    t = onApi();
                } catch (Exception e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Throwable(context
                                .getString(R.string.network_error)));
                    }
                    return;
                }
            }
            if (subscriber.isUnsubscribed()) {
                return;
            }
            // Status checks apply only when T is HttpResult; JsonObject and Bitmap results go
            // straight to onAssist.
            if (t instanceof HttpResult) {
                HttpResult httpResult = (HttpResult) t;
                if (httpResult.getStatus() != 0) {
                    // Status 999 triggers re-login and one retry. A retried result with a non-zero
                    // status is reported as an error; one with status 0 goes on to onAssist and
                    // onParse below.
                    if (httpResult.getStatus() == 999) {
                        try {
                            onCookiesOutDate();
                        } catch (Exception e) {
                            // A refused re-login hands the 999 on: the callback's account-disabled dialog.
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(new Throwable(httpResult.getMessage() + "#;#999#;#" + httpResult.getData()));
                            }
                            return;
                        }
                        if (subscriber.isUnsubscribed()) {
                            return;
                        }
                        try {
                            t = onApi();
                        } catch (Exception e) {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(new Throwable(context
                                        .getString(R.string.network_error)));
                            }
                            return;
                        }
                        if (t instanceof HttpResult && ((HttpResult) t).getStatus() != 0) {
                            httpResult = (HttpResult) t;
                            subscriber.onError(new Throwable(httpResult.getMessage() + "#;#" + httpResult.getStatus() + "#;#" + String.valueOf(httpResult.getData())));
                            return;
                        }
                    } else {
                        // Packs message, status and data joined by "#;#" so Callback.onError can
                        // split them apart. For example, "bad#;#5#;#{}" gives msg "bad", status 5,
                        // data "{}"; a reply without data gives the text "null".
                        subscriber.onError(new Throwable(httpResult.getMessage() + "#;#" + httpResult.getStatus() + "#;#" + String.valueOf(httpResult.getData())));
                        return;
                    }
                }
            }
            onAssist(t);
            if (subscriber.isUnsubscribed()) {
                return;
            }
            onParse(t);
            if (subscriber.isUnsubscribed()) {
                return;
            }
            // onNext reaches onSuccess on the main thread, and onCompleted then triggers onEnd.
            subscriber.onNext(t);
            subscriber.onCompleted();

        }

    }

    class Callback extends Subscriber<T> {
        @Override
        public void onCompleted() {
            if (null != callback) {
                callback.onEnd();
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            String msg = e.getMessage();
            String data = null;
            int status = -1;
            // Without the separator, the whole message is kept, status stays -1 and data stays
            // null, as for the network errors Task raises; a refused re-login after status 999
            // reaches the callback with status 999.
            if (msg != null && msg.contains("#;#")) {
                String[] items = msg.split("#;#");
                msg = items[0];
                status = Integer.parseInt(items[1]);
                data = items[2];
            }
            if (callback != null) {
                String eMsg = e.getMessage();
                // Checks the unsplit message: a null or empty one is replaced by the generic
                // network error string.
                if (eMsg == null || eMsg.length() == 0) {
                    callback.onError(context
                            .getString(R.string.network_error), status, data);
                } else {
                    callback.onError(msg, status, data);
                }
                // onEnd follows the error too, as in net.HttpRequest, so an overridden onEnd (e.g. a
                // list's refresh spinner) stops.
                callback.onEnd();
            }
        }

        @Override
        public void onNext(T t) {
            if (null != callback) {
                callback.onSuccess(t);
            }
        }
    }

}
