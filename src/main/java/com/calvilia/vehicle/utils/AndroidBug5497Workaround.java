/*
 * assistActivity builds an instance that hooks a global-layout listener onto the first child of
 * the activity's content frame. On each layout pass the listener reads the visible window bottom.
 * When that value differs from the last one, it resets the child's layout height and requests a
 * new layout.
 */
package com.calvilia.vehicle.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 解决全屏时键盘被挡问题: in a full-screen window adjustResize does not shrink the content, so
 * the content's height is set by hand to the part of the window the keyboard leaves visible.
 */
public class AndroidBug5497Workaround {

	private final View mChildOfContent;
	private final FrameLayout.LayoutParams frameLayoutParams;
	/**
	 * Starts at 0, so the first pass with a nonzero visible bottom runs the resize.
	 */
	private int usableHeightPrevious;

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
	}

	private void possiblyResizeChildOfContent() {
		int usableHeightNow = computeUsableHeight();
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			// A gap larger than a quarter of the root height counts as an open keyboard. With root
			// height 2000 and visible bottom 1200, the gap of 800 exceeds 500, so the child gets
			// height 1200. A bottom of 1950 leaves a gap of 50, so the child gets height 2000.
			if (heightDifference > (usableHeightSansKeyboard / 4)) {
				// 键盘弹出
				frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
			} else {
				// 键盘收起
				frameLayoutParams.height = usableHeightSansKeyboard;
			}
			mChildOfContent.requestLayout();
			// Stored only after a change, so later passes with the same visible bottom do nothing
			// and the requestLayout above does not repeat.
			usableHeightPrevious = usableHeightNow;
		}
	}

	private int computeUsableHeight() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		// 全屏模式下的可见高度
		return r.bottom;
	}
}
