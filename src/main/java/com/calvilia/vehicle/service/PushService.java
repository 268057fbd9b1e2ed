/*
 * Keeps a socket.io push connection open from a foreground service and relays its messages inside
 * the app. A timer task runs 300 ms after creation and then every 5 s: with no socket it fetches
 * push credentials over HTTP and connects, otherwise it stamps beatTime, whose age decides whether
 * offline messages are requested on the next connect. Incoming "api/resp" events become
 * app-internal broadcasts, and a receiver turns subscription broadcasts into frames sent on the
 * socket. The volatile enable flag and socketIO reference are shared by the timer thread, socket
 * callbacks and lifecycle methods; onDestroy clears enable first so the other paths stop reviving
 * or keeping the socket.
 */
package com.calvilia.vehicle.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.calvilia.vehicle.net.HttpUtils;
import com.calvilia.vehicle.net.request.LoginRequest;
import com.calvilia.vehicle.net.request.PushRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import fw.io.socket.Acknowledge;
import fw.io.socket.SocketIO;
import fw.io.socket.SocketIOCallback;
import fw.io.socket.SocketIOException;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PushService extends Service {
	/**
	 * Time of the last tick that found a socket open; it starts at 0, so the first connect always
	 * counts as offline.
	 */
	private long beatTime;
	/**
	 * True between onCreate and onDestroy; read by the timer thread and socket callbacks, hence
	 * volatile.
	 */
	private volatile boolean enable;
	private Timer threadTimer;
	private volatile SocketIO socketIO;

	/**
	 * Runs on the Timer's single background thread, so a slow connect delays later ticks rather
	 * than overlapping them.
	 */
	private TimerTask threadTask = new TimerTask() {
		@Override
		public void run() {
			if (socketIO == null) {
				// Null on any failure, which leaves socketIO null so the next tick tries again.
				SocketIO created = createSocketIO();
				socketIO = created;
				// A connection made while the service was being destroyed is closed again.
				if (!enable && created != null) {
					created.disconnect();
				}
			} else {
				// Refreshed on every tick while a socket is held, so it only ages while no socket
				// exists.
				beatTime = System.currentTimeMillis();
			}
		}
	};

	private SocketIOCallback callback = new SocketIOCallback() {
		@Override
		public void onMessage(JSONObject data, Acknowledge ack) {
		}

		@Override
		public void onMessage(String data, Acknowledge ack) {
		}

		@Override
		public void onError(SocketIOException e) {
			e.printStackTrace();
		}

		@Override
		public void onDisconnect() {
			// While the service is enabled a disconnect is ignored and socketIO stays set; only
			// after onDestroy is the socket closed and dropped here.
			if (!enable) {
				// Same class-wide lock as createSocketIO, so clearing waits for any connection
				// being built.
				synchronized (PushService.class) {
					if (socketIO != null) {
						try {
							socketIO.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							socketIO = null;
						}
					}
				}
			}
		}

		@Override
		public void onConnect() {

		}

		@Override
		public void on(String event, Acknowledge ack, Object... args) {
			try {
				// Only this event is relayed; each argument becomes its own broadcast, and an
				// exception on one argument skips the rest.
				if (event.equals("api/resp")) {
					for (Object arg : args) {
						String content = arg.toString();
						// Addressed to this app, so the push data reaches only its own receivers.
						Intent intent = new Intent("com.calvilia.vehicle.map.action");
						intent.setPackage(getPackageName());
						intent.putExtra("push_data", content);
						sendBroadcast(intent);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String data = intent.getStringExtra("com.calvilia.vehicle.subscribe_content");
			// data holds the list's quoted items, e.g. "other","S:T1"; read as JSON and written back
			// after "common", they make the frame
			// 5:::{"name":"api","args":[{"url":"/push/subscribe","data":{"subscribe":["common",items]}}]}.
			try {
				JsonArray subscribe = new JsonArray();
				subscribe.add("common");
				// An empty extra yields just ["common"]; text that is not valid JSON lands in the
				// catch below and nothing is sent.
				subscribe.addAll(JsonParser.parseString("[" + data + "]").getAsJsonArray());
				data = String.format("5:::{\"name\":\"api\",\"args\":[{\"url\":\"/push/subscribe\",\"data\":{\"subscribe\":%1$s}}]}",
						subscribe);
			} catch (JsonParseException e) {
				e.printStackTrace();
				return;
			}
			// With no socket yet the frame is dropped, not kept for a later connect.
			if (socketIO != null) {
				socketIO.connection.sendHeartMsg(data);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Notification notification = new Notification();
		// Runs as a foreground service with notification id 1 and a blank notification.
		startForeground(1, notification);
		// Set before the timer starts so the first tick keeps the socket it creates.
		enable = true;
		threadTimer = new Timer();
		// First tick after 300 ms, then every 5000 ms in fixed-delay mode.
		threadTimer.schedule(threadTask, 300, 5000);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvilia.vehicle.push_subscribe");
		// Not exported: only the app's own screens send the subscription.
		registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		// Cleared before cancelling because Timer.cancel does not stop a tick already running, and
		// that tick checks enable to close any socket it just made.
		enable = false;
		threadTimer.cancel();
		if (socketIO != null) {
			try {
				socketIO.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				socketIO = null;
			}
		}
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** 创建websocket */
	private SocketIO createSocketIO() {
		// Class-wide lock shared with onDisconnect.
		synchronized (PushService.class) {
			try {
				long nowTime = System.currentTimeMillis();
				boolean isOffline = false;
				// More than 10 minutes (600000 ms) since the last heartbeat counts as offline;
				// e.g. a 12-minute gap sets isOffline, resets beatTime to now and sends
				// request_offline_message with an empty value instead of 1.
				if ((nowTime - beatTime) > 10 * 60 * 1000) {
					isOffline = true;
				}
				// Logs the gap as minutes and seconds, e.g. 125000 ms prints 2 and 5.
				System.out.println(((nowTime - beatTime) / 1000) / 60 + "分" + ((nowTime - beatTime) / 1000) % 60 + "秒"
						+ "   " + isOffline);
				if (isOffline) {
					beatTime = nowTime;
				}
				PushRequest pushRequest = new PushRequest(getApplicationContext());
				HttpResult result = pushRequest.syncExecute();
				// Any non-zero status abandons this attempt; for 904 or 999 a synchronous login
				// runs first, and the next tick retries.
				if (result.getStatus() != 0) {
					if (result.getStatus() == 904 || result.getStatus() == 999) {
						LoginRequest request = new LoginRequest(getApplicationContext());
						request.syncExecute();
					}
					return null;
				}
				JsonObject data = result.getData().getAsJsonObject("wspush");
				PackageManager pm = getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				StringBuffer sb = new StringBuffer();
				// The base push URL comes from the manifest meta-data; the query then carries the
				// id and key from the response's "wspush" object plus the device id.
				sb.append(info.metaData.getString("calvilia.push"));
				sb.append("?push_id=");
				sb.append(data.get("id").getAsString());
				sb.append("&psd=");
				sb.append(data.get("key").getAsString());
				sb.append("&devid=");
				sb.append(HttpUtils.genDeviceId(getApplicationContext()));
				sb.append("&from=1");
				sb.append("&packet_type=C1");
				if (isOffline) {
					sb.append("&request_offline_message=");
				} else {
					sb.append("&request_offline_message=1");
				}

				URI uri = new URI(sb.toString());
				SocketIO socketIO = new SocketIO(uri, callback);
				// Connects before returning; the timer task stores the returned socket.
				socketIO.connect();
				return socketIO;
			} catch (Exception e) {
				e.printStackTrace();
				if (e.getMessage() != null && e.getMessage().indexOf("403") != -1) {
					try {
						LoginRequest loginRequest = new LoginRequest(getApplicationContext());
						loginRequest.syncExecute();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				return null;
			}
		}
	}

}
