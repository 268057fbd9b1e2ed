/*
 * Builds a QR scanning screen from three stacked children: a camera preview surface that hands
 * each preview frame to a ZBar ImageScanner, a translucent overlay that masks everything outside a
 * centred scan window (height three quarters of its width) and draws its border and green corner
 * brackets, and a grey caption placed just below that window. The surface view opens the camera
 * about 300 ms after it is built and binds the preview whenever both camera and surface exist. The
 * host must forward onPause, onResume and onDestroy. Each decoded symbol is reported as SUCCESS
 * through OnQRListener; a failed camera open reports ERROR with a null result.
 */
package com.calvilia.vehicle.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QrCodeView extends ViewGroup {
	static {
		// Runs once when the class is initialized, which happens before the constructor creates
		// the ZBar scanner.
		System.loadLibrary("iconv");
	}

	private QrCodeSurfaceView qrCodeSurfaceView;
	private QrCodeFrontView qrCodeFrontView;
	private TextView textView;
	private float density;
	/**
	 * These four sizes start in dp and are converted to pixels in the constructor, e.g. 80 dp at
	 * density 2 becomes 160 px.
	 */
	private int margins = 80;
	private int rectWidth = 5;
	private int rectHeight = 25;
	private int lineWidth = 1;

	public static interface OnQRListener {
		public static final int ERROR = 0;
		public static final int SUCCESS = 1;

		public void OnQr(int status, String result);
	}

	/**
	 * Only stored on the surface view, so frames decoded before this call are not reported.
	 */
	public void setOnQRListener(OnQRListener listener) {
		qrCodeSurfaceView.setOnQRListener(listener);
	}

	@SuppressWarnings("unused")
	private Context context;

	public QrCodeView(Context context) {
		this(context, null, 0);
	}

	public QrCodeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QrCodeView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		qrCodeSurfaceView = new QrCodeSurfaceView(context);
		addView(qrCodeSurfaceView);
		qrCodeFrontView = new QrCodeFrontView(context);
		addView(qrCodeFrontView);
		textView = new TextView(context);
		addView(textView);
		density = context.getResources().getDisplayMetrics().density;
		// Must follow the density read above, because dp2px multiplies by density and would return
		// 0 beforehand.
		margins = this.dp2px(margins);
		rectWidth = this.dp2px(rectWidth);
		rectHeight = this.dp2px(rectHeight);
		lineWidth = this.dp2px(lineWidth);
		textView.setTextSize(16);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.GRAY);
	}

	private int dp2px(int dp) {
		// Adds 0.5 before truncating to round to the nearest pixel: 5 dp at density 1.5 gives 7.5
		// + 0.5 = 8.
		return (int) (dp * density + 0.5);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setText(int resId) {
		textView.setText(resId);
	}

	protected void onLayout(boolean changed, int left,
			int top, int right, int bottom) {
		// Children are positioned only when this view's bounds change.
		if (changed) {
			qrCodeSurfaceView.layout(0, 0,
					qrCodeSurfaceView.getMeasuredWidth(),
					qrCodeSurfaceView.getMeasuredHeight());
			qrCodeFrontView.layout(0, 0, qrCodeFrontView.getMeasuredWidth(),
					qrCodeFrontView.getMeasuredHeight());
			// Puts the caption 10 dp below the scan window's bottom edge, using the same formula
			// as the overlay: width 720, height 1280, margins 160 and density 2 give a window 400
			// by 300, bottom 1280 - 490 = 790, caption top 810.
			int textTop = (int) (getMeasuredHeight() - (getMeasuredHeight() - (getMeasuredWidth() - margins * 2) * 3 / 4) / 2 + 10
					* density);
			// The 10 dp left inset matches the caption width measured in onMeasure as total width
			// minus 20 dp, centring it.
			textView.layout((int) (10 * density), textTop,
					(int) (10 * density) + textView.getMeasuredWidth(), textTop + textView.getMeasuredHeight());
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sets this view's own measured size first, which the caption width below reads.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Both full-screen layers get the parent's specs unchanged, so they cover the whole view.
		qrCodeSurfaceView.measure(widthMeasureSpec, heightMeasureSpec);
		qrCodeFrontView.measure(widthMeasureSpec, heightMeasureSpec);
		textView.measure(
				View.MeasureSpec.makeMeasureSpec(
						(int) (getMeasuredWidth() - 20 * density),
						MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	public void onPause() {
		qrCodeSurfaceView.onPause();
	}

	public void onDestroy() {
		qrCodeSurfaceView.onDestroy();
	}

	public void onResume() {
		qrCodeSurfaceView.onResume();
	}

	class QrCodeFrontView extends View {
		private Rect rect;
		private int maskColor = 0x60000000;
		private Paint paint = new Paint();

		public QrCodeFrontView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL);
			rect = new Rect();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Recomputed on every draw from the current size, so the window follows size changes.
			rect.left = margins;
			rect.right = getMeasuredWidth() - margins;
			rect.top = (getMeasuredHeight() - rect.width() * 3 / 4) / 2;
			rect.bottom = getMeasuredHeight() - rect.top;
			paint.setColor(this.maskColor);
			// Four mask bands (top full width, left and right strips beside the window, bottom
			// full width) leave only the window uncovered.
			canvas.drawRect(0, 0, getMeasuredWidth(), rect.top, paint);
			canvas.drawRect(0, rect.top, margins, rect.bottom, paint);
			canvas.drawRect(rect.right, rect.top, getMeasuredWidth(),
					rect.bottom, paint);
			canvas.drawRect(0, rect.bottom, getMeasuredWidth(),
					getMeasuredHeight(), paint);
			paint.setStrokeWidth(lineWidth);
			paint.setColor(Color.GRAY);
			canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom,
					paint);
			canvas.drawLine(rect.left, rect.top, rect.right, rect.top,
					paint);
			// The right and bottom borders are pulled inward by lineWidth/2 (integer division) plus
			// 0.5. With lineWidth 3 the line sits 0.5px inside the edge.
			canvas.drawLine(rect.right - lineWidth / 2 + 0.5f, rect.top,
					rect.right - lineWidth / 2 + 0.5f, rect.bottom, paint);
			canvas
					.drawLine(rect.left,
							rect.bottom - lineWidth / 2 + 0.5f, rect.right,
							rect.bottom - lineWidth / 2 + 0.5f, paint);
			// Each corner bracket is two bars, rectHeight long and rectWidth thick, one vertical
			// and one horizontal, drawn inside rect.
			paint.setColor(Color.GREEN);
			// Brackets are drawn top-left, bottom-left, top-right, bottom-right, each as a
			// vertical bar then a horizontal bar.
			canvas.drawRect(rect.left, rect.top, rect.left + rectWidth,
					rect.top + rectHeight, paint);
			canvas.drawRect(rect.left, rect.top, rect.left + rectHeight,
					rect.top + rectWidth, paint);
			canvas.drawRect(rect.left, rect.bottom - rectHeight,
					rect.left + rectWidth, rect.bottom, paint);
			canvas.drawRect(rect.left, rect.bottom - rectWidth,
					rect.left + rectHeight, rect.bottom, paint);
			canvas.drawRect(rect.right - rectWidth, rect.top, rect.right,
					rect.top + rectHeight, paint);
			canvas.drawRect(rect.right - rectHeight, rect.top, rect.right,
					rect.top + rectWidth, paint);
			canvas.drawRect(rect.right - rectWidth, rect.bottom
					- rectHeight, rect.right, rect.bottom, paint);
			canvas.drawRect(rect.right - rectHeight, rect.bottom
					- rectWidth, rect.right, rect.bottom, paint);
		}
	}

	class QrCodeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		private SurfaceHolder mHolder;
		@SuppressWarnings("deprecation")
		private Camera mCamera;
		private ImageScanner scanner;
		private Camera.AutoFocusCallback autoFocusCallback;
		private Camera.PreviewCallback previewCallback;
		private OnQRListener listener;
		private Handler openHandler;

		public void setOnQRListener(OnQRListener listener) {
			this.listener = listener;
		}

		@SuppressLint("HandlerLeak")
		public QrCodeSurfaceView(Context context) {
			super(context);
			mHolder = getHolder();
			mHolder.addCallback(this);
			// Needed for camera preview on platform versions before 3.0; later versions ignore it.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			scanner = new ImageScanner();
			// Symbol type 0 applies the setting to every symbology; density 3 scans every third
			// pixel column and row.
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);
			// Created on the constructing thread's looper, so Camera.open and the first bind run
			// on that thread.
			openHandler = new Handler() {
				@SuppressWarnings("deprecation")
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					try {
						// Throws when the camera is unavailable or permission is missing; the
						// catch turns that into an ERROR callback.
						QrCodeSurfaceView.this.mCamera = Camera.open();
						autoFocusCallback = new MyAutoFocusCallback();
						previewCallback = new MyPreviewCallback();
						// Binds here in case the surface already exists: surfaceCreated may have
						// run while mCamera was still null and returned early.
						QrCodeSurfaceView.this.bindCamera();
					} catch (Exception e) {
						if (listener != null)
							listener.OnQr(OnQRListener.ERROR, null);
					}
				}
			};
			openHandler.sendMessageDelayed(openHandler.obtainMessage(), 300L);
		}

		/**
		 * Stops frames but keeps the camera open, so onResume can rebind it.
		 */
		public void onPause() {
			if (mCamera != null)
				try {
					mCamera.stopPreview();
					mCamera.setPreviewCallback(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		public void onDestroy() {
			// Drops the pending open, so a camera not opened yet stays closed.
			openHandler.removeCallbacksAndMessages(null);
			// The finally clears mCamera even if release fails, which makes later bindCamera,
			// focus runs and focus callbacks do nothing.
			if (mCamera != null)
				try {
					mCamera.release();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mCamera = null;
				}
		}

		public void onResume() {
			bindCamera();
		}

		@SuppressWarnings("deprecation")
		private void bindCamera() {
			// Skips until both camera and surface exist; whichever arrives second triggers the
			// real bind.
			if ((mCamera == null) || (mHolder.getSurface() == null))
				return;
			try {
				// Stopping first lets a repeat bind, e.g. from surfaceChanged, restart the preview
				// cleanly.
				mCamera.stopPreview();
				// Rotates only the on-screen preview; frames passed to the preview callback keep
				// the sensor orientation.
				mCamera.setDisplayOrientation(90);
				mCamera.setPreviewDisplay(this.mHolder);
				mCamera.setPreviewCallback(previewCallback);
				mCamera.startPreview();
				mCamera.autoFocus(autoFocusCallback);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			bindCamera();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder,
				int format, int width, int height) {
			bindCamera();
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		/**
		 * Keeps focusing: each completed focus schedules another autoFocus 5 seconds later, and
		 * the loop ends once mCamera is null.
		 */
		class MyAutoFocusCallback implements Camera.AutoFocusCallback, Runnable {
			private Handler handler = new Handler();

			public void run() {
				if (mCamera != null)
					try {
						mCamera.autoFocus(this);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
			}

			/**
			 * The success flag is ignored; the next attempt is scheduled either way.
			 */
			public void onAutoFocus(boolean success, Camera camera) {
				if (mCamera != null)
					handler.postDelayed(this, 5000L);
			}
		}

		class MyPreviewCallback implements Camera.PreviewCallback {
			public void onPreviewFrame(byte[] data, Camera camera) {
				// Y800 treats the buffer as greyscale, so ZBar reads the leading width × height
				// luminance bytes of the default preview format.
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();
				Image image = new Image(size.width, size.height, "Y800");
				image.setData(data);
				// Returns the number of symbols found, 0 when none.
				int found = scanner.scanImage(image);
				if (found != 0) {
					SymbolSet symbols = scanner.getResults();
					// Every symbol in the frame is reported, and a code that stays in view is
					// reported again on each following frame.
					for (Symbol symbol : symbols) {
						if (listener != null)
							listener.OnQr(OnQRListener.SUCCESS, symbol.getData());
					}
				}
			}
		}
	}
}
