/*
 * Keeps a socket.io push connection alive for as long as the service runs. onCreate starts a Timer
 * that ticks every 10 seconds and registers a receiver for subscription intents. On a tick with no
 * socket, it requests push credentials over HTTP, and the success callback builds the connection
 * query, opens the socket and attaches its listeners. While connected, every third tick emits a C0
 * packet, and each incoming api/resp message that passes the filter and parses as JSON is
 * rebroadcast inside the app. The latest subscription content is stored and sent again on every
 * connect. mSocket, disconnectTime and replyTime are shared between the timer thread, the socket
 * callbacks and the receiver.
 */
package com.calvilia.vehicle.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.PushRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.LogManager;
import com.calvilia.vehicle.utils.Tools;
import com.google.gson.JsonObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对接http://socket.io 实时推送服务
 */
public class SocketIoService extends Service {
	private final String TAG = "io.socket";
	/**
	 * The event name handled by onMessage, which is registered and unregistered under this exact
	 * name.
	 */
	private final String EVENT_RECEIVE_MESSAGE = "api/resp";
	/**
	 * 心跳包timer
	 */
	private Timer mTimer;
	private io.socket.client.Socket mSocket;
	private String mSubscribeContent;
	/**
	 * Grows by 5 on each connect error or timeout and is reset to 0 on connect. It reaches the 30
	 * * 60 = 1800 teardown threshold after 360 errors with no successful connect.
	 */
	private int disconnectTime = 0;
	/**
	 * Advanced by 10 on each connected tick. It is reset when it hits 30, so packets go out on
	 * ticks 3, 6, 9 and so on, and it also restarts from 0 on each connect.
	 */
	private int replyTime = 0;

	/**
	 * 每10秒执行一次
	 */
	private TimerTask threadTask = new TimerTask() {
		@Override
		public void run() {
			// 重试超过半小时，销毁连接
			if (disconnectTime >= 30 * 60) {
				// Teardown runs before the null check below, so a destroyed socket is recreated on
				// this same tick.
				destroySocket();
				disconnectTime = 0;
			}
			// 执行重试
			if (mSocket == null) {
				createSocket();
			} else if (mSocket.connected()) {
				// Ticks where the socket exists but is not connected leave both counters
				// untouched.
				replyTime += 10;
				if (replyTime >= 30) {// 30秒报文
					replyTime = 0;
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("packet_type", "C0");
						mSocket.emit("message", jsonObject);
						LogManager.showLog(TAG, "发送报文：" + jsonObject.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	private void init() {
		mTimer = new Timer();
		// The first run comes after 100 ms, then every 10 000 ms, on the Timer's own background
		// thread.
		mTimer.schedule(threadTask, 100, 10 * 1000);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calvilia.vehicle.push_subscribe");
		// Not exported: only the app's own screens send the subscription.
		registerReceiver(mReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
	}

	private void createSocket() {
		HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this,
				false) {
			@Override
			public void onSuccess(HttpResult httpResult) {
				// The query carries push_id and psd from the reply's wspush object, the device id,
				// from=1 and packet_type=C1.
				StringBuffer query = new StringBuffer();
				String psdId;
				String psd;
				JsonObject data = httpResult.getData();
				JsonObject pushJo = data.getAsJsonObject("wspush");
				// Any failure in this block, such as a missing id or key, a missing wspush object
				// or a missing host entry in the meta-data, is rethrown as a RuntimeException from
				// the callback.
				try {
					psdId = pushJo.get("id").getAsString();
					psd = pushJo.get("key").getAsString();
					query.append("push_id=").append(psdId)
							.append("&psd=").append(psd)
							.append("&devid=").append(Tools.getUUID())
							.append("&from=1")// from为用户来源：1为android
							.append("&packet_type=C1");
					io.socket.client.IO.Options option = new io.socket.client.IO.Options();
					// forceNew makes socket.io-client build a new manager instead of reusing a
					// cached connection to the same host.
					option.forceNew = true;
					option.path = "/push/2.0/socket.io/";
					option.query = query.toString();

					ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);

					// A socket from an earlier push-id reply is closed before it is replaced.
					destroySocket();
					// The host comes from the application meta-data entry calvilia.host.
					mSocket = IO.socket(info.metaData.getString("calvilia.host"), option);
					mSocket.on(Socket.EVENT_CONNECT, onConnect);
					mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
					mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
					// A connect timeout goes to the same handler as an error, so it also adds 5 to
					// disconnectTime.
					mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
					mSocket.on(EVENT_RECEIVE_MESSAGE, onMessage);
					mSocket.connect();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		// The request is asynchronous, so mSocket stays null until onSuccess runs.
		PushRequest pushRequest = new PushRequest(this);
		pushRequest.asyncExecute(callback);
		LogManager.showLog(TAG, "request for push_id");
	}

	/**
	 * Removes the same listener instances that createSocket attached, then nulls mSocket so the
	 * next tick requests a new one.
	 */
	private void destroySocket() {
		if (mSocket != null) {
			mSocket.disconnect();
			mSocket.off(Socket.EVENT_CONNECT, onConnect);
			mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
			mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
			mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
			mSocket.off(EVENT_RECEIVE_MESSAGE, onMessage);
			mSocket = null;
		}
	}

	private Emitter.Listener onConnect = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			LogManager.showLog(TAG, "onConnect");
			// 成功则重置重试时间
			disconnectTime = 0;
			// Restarting replyTime here means the first heartbeat after a connect comes three
			// ticks later.
			replyTime = 0;
			// A subscription that arrived while no socket existed is delivered here once the
			// connection is up.
			if (mSubscribeContent != null) {
				subscribe(mSubscribeContent);
			}
		}

	};
	private Emitter.Listener onDisconnect = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			LogManager.showLog(TAG, "onDisconnect");
		}

	};
	private Emitter.Listener onConnectError = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			LogManager.showLog(TAG, "onConnectError");
			// 重试时间叠加
			disconnectTime += 5;
		}

	};
	private Emitter.Listener onMessage = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			try {
				String content = args[0].toString();
				LogManager.showLog(TAG, "onMessage:" + content);
				// These are plain substring checks for the quoted tokens anywhere in the payload,
				// not field lookups.
				if (!content.contains("\"S0\"") && !content.contains("\"time_used\"")) {
					// 非JSON内容会抛出异常，不再广播
					JSONObject jsonObject = new JSONObject(content);
					jsonObject.optString("packet_type");

					// Addressed to this app, so the push data reaches only its own receivers.
					Intent i = new Intent("com.calvilia.vehicle.map_common");
					i.setPackage(getPackageName());
					i.putExtra("com.calvilia.vehicle.push_data", content);
					sendBroadcast(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The content is stored first, so that if mSocket is still null, onConnect sends it
			// later.
			mSubscribeContent = intent.getStringExtra("com.calvilia.vehicle.subscribe_content");
			subscribe(mSubscribeContent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	/**
	 * content is the subscription list's quoted items, e.g. "other","S:T1","L:T1"; they are sent
	 * as {url:"/push/subscribe", data:{subscribe:[items]}}.
	 */
	private void subscribe(String content) {
		try {
			if (mSocket != null) {
				// The items are wrapped in brackets and parsed as a JSONArray, and malformed
				// content ends in the JSONException handler with nothing sent.
				JSONObject data = new JSONObject().put("subscribe", new JSONArray("[" + content + "]"));
				JSONObject jsonObj = new JSONObject().put("url", "/push/subscribe").put("data", data);
				mSocket.emit("api", jsonObj);
				LogManager.showLog(TAG, "订阅消息：" + jsonObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroySocket();
		if (mTimer != null) {
			// The timer is cancelled so no later tick can create a socket again.
			mTimer.cancel();
			mTimer = null;
		}
		// Unregistering matches the registration made in init.
		unregisterReceiver(mReceiver);
	}
}
