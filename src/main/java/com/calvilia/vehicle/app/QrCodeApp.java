/*
 * Scans a QR code and hands the decoded text back to the screen that started it. QrCodeView
 * reports each outcome to OnQr through the listener set in onCreate. Success puts the text into
 * the result intent under "data", and any other code shows a failure toast. Both paths finish the
 * screen. The pause, resume and destroy lifecycle calls are forwarded to the view, each before the
 * superclass call.
 */
package com.calvilia.vehicle.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.view.QrCodeView;

@InjectContentView(layout = R.layout.app_qrcode)
public class QrCodeApp extends BaseApp implements QrCodeView.OnQRListener {

	@InjectView(id = R.id.qrcode)
	private QrCodeView qrCodeView;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(R.string.qrcode);
		qrCodeView.setOnQRListener(this);
		qrCodeView.setText(R.string.qrcode_tibs);
	}

	@Override
	public void OnQr(int code, String data) {
		// SUCCESS means a successful scan, and the text is returned under "data". Any other code
		// finishes without setting a result, so the caller receives `RESULT_CANCELED`.
		if (code == SUCCESS) {
			// The view is paused before finishing, so scanning stops before the result is
			// returned.
			qrCodeView.onPause();
			Intent intent = new Intent();
			intent.putExtra("data", data);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// Reports the failure to the user, then closes.
			showLongToast(R.string.qrcode_fail);
			finish();
		}
	}

	@Override
	public void onPause() {
		// Pauses the view before the activity itself pauses.
		qrCodeView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		qrCodeView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Resumes the view before the superclass onResume.
		qrCodeView.onResume();
		super.onResume();
	}
}
