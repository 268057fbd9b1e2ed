/*
 * Animates this layout's height open or shut in OPEN_LAYOUT_TIMES + 1 frames: a background thread
 * posts one height per frame to the UI thread and sleeps SLEEP_TIME ms between them, about 315 ms
 * in all. setLayoutHeight must run before expand, which refuses to start otherwise; it sets the
 * full height and the per-frame step. A counter of started animations lets a newer expand or
 * collapse silence the frames of an older one, and listeners are told on the last frame.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExpandableLayout extends LinearLayout {

    public interface OnExpandFinishListener {
        void onExpandFinish();
    }

    public interface OnCollapseFinishListener {
        void onCollapseFinish();
    }

    private String TAG = ExpandableLayout.class.getSimpleName();

    private int layoutHeight = -1;

    /** 展开/收起的步数 */
    private int OPEN_LAYOUT_TIMES = 20;

    /** 间隔的时间 */
    private int SLEEP_TIME = 15;

    /** 布局高度变化的大小 */
    private float layoutStep = 8.0f;

    private OnExpandFinishListener onExpand = null;
    private OnCollapseFinishListener onCollapse = null;

    /** Counts the animations started; a frame of an earlier one than the last is dropped. */
    private int animation;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnExpandFinishListener(OnExpandFinishListener onExpand){
        this.onExpand = onExpand;
    }

    public void setOnCollapseFinishListener(OnCollapseFinishListener onCollapse){
        this.onCollapse = onCollapse;
    }

    public void setLayoutHeight(int layoutHeight) {
        this.layoutHeight = layoutHeight;
        // Step per frame: 300 px over 20 steps gives 15 px.
        layoutStep = layoutHeight * 1.0f / OPEN_LAYOUT_TIMES;
    }

    public void collapse() {
        // Taking a new number makes frames of any earlier animation return early; the frames
        // compare it on the UI thread where they run.
        final int current = ++animation;
        new Thread() {
            public void run() {
                for (int i = 0; i < OPEN_LAYOUT_TIMES + 1; i++) {
                    final int j = i;
                    ExpandableLayout.this.post(new Thread() {
                        public void run() {
                            if (current != animation) {
                                return;
                            }
                            LayoutParams layoutParams = new LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    (int) ((OPEN_LAYOUT_TIMES - j) * layoutStep));
                            ExpandableLayout.this.setLayoutParams(layoutParams);
                            // Only the last frame hides the view and reports completion.
                            if (j == OPEN_LAYOUT_TIMES) {
                                ExpandableLayout.this.setVisibility(View.GONE);
                                if(onCollapse != null){
                                    onCollapse.onCollapseFinish();
                                }
                            }
                        }
                    });
                    try {
                        // Sleeping spaces the posted frames out; they run on the UI thread in
                        // posting order.
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public void expand() {
        // Nothing to open to until a positive height is set.
        if (layoutHeight <= 0) {
            return;
        }

        // Starts at zero height and visible, so the first frames grow it from nothing.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
                0);
        this.setLayoutParams(layoutParams);
        this.setVisibility(View.VISIBLE);

        final int current = ++animation;
        new Thread() {
            public void run() {
                for (int i = 0; i < OPEN_LAYOUT_TIMES + 1; i++) {
                    final int j = i;
                    ExpandableLayout.this.post(new Thread() {
                        public void run() {
                            if (current != animation) {
                                return;
                            }
                            LayoutParams layoutParams = new LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    (int) (j * layoutStep));
                            ExpandableLayout.this.setLayoutParams(layoutParams);
                            if (j == OPEN_LAYOUT_TIMES) {
                                if(onExpand != null){
                                    onExpand.onExpandFinish();
                                }
                            }
                        }
                    });
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

}
