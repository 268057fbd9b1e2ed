/*
 * Shows a one-button message dialog whose text width stays between two thirds of the screen and
 * the screen width minus 80dp. Builder collects the message, listener and cancel flags, and
 * build() runs the private constructor and then applies the flags. The OK click dismisses the
 * dialog before it calls the listener with it.
 */
package com.calvilia.vehicle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectDialog;
import com.calvilia.vehicle.R;

@InjectContentView(layout = R.layout.dialog_alert)
public class AlertDialog extends InjectDialog {
	@InjectView(id = R.id.dialog_message)
	private TextView messageView;
	private OnClickListener listener;

	/**
	 * Reapplies both widths on every layout pass of the message view. Example: a 1080px screen at
	 * density 3 gives max 1080 - (int)(240.5) = 840 and min 720; the +0.5f rounds the dp-to-pixel
	 * value.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			int maxWidth = dm.widthPixels - (int) (dm.density * 80 + 0.5f);
			messageView.setMaxWidth(maxWidth);
			messageView.setMinWidth(dm.widthPixels * 2 / 3);
		}
	};

	private AlertDialog(Context context, String message,
			OnClickListener listener) {
		// The message view is used right after super(), so the superclass constructor must already
		// have inflated the layout and filled the injected fields.
		super(context, R.style.MyDialog);
		messageView.setText(message);
		messageView.getViewTreeObserver().addOnGlobalLayoutListener(
				globalLayoutListener);
		this.listener = listener;
	}

	@InjectClick(id = R.id.dialog_ok)
	public void actionOK(View v) {
		// The dialog is dismissed before the callback, so the listener receives a dialog that is
		// already closed.
		dismiss();
		if (listener != null) {
			listener.onClick(this);
		}
	}

	public interface OnClickListener {
		void onClick(Dialog dialog);
	}

	public static class Builder {
		private Context context;
		private String message;
		private OnClickListener listener;
		/**
		 * By default a touch outside does not cancel the dialog but the back key does; build()
		 * copies both flags onto the dialog.
		 */
		private boolean canceledOnTouchOutside = false;
		private boolean cancelable = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(OnClickListener listener) {
			this.listener = listener;
			return this;
		}

		public OnClickListener getListener() {
			return listener;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int resId) {
			this.message = context.getString(resId);
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			this.canceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public AlertDialog build() {
			AlertDialog dialog = new AlertDialog(context, message, listener);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			return dialog;
		}
	}
}
