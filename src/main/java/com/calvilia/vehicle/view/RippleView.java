/*
 * Animates ripples: circles centred in the view, each growing one pixel and fading per frame, with
 * a new one added once the newest has grown intervalPx. onDraw both draws and advances the state,
 * then calls invalidate so it runs again until the list of circles empties. start seeds the first
 * circle and queues the rest; setStartRadius and setMaxRadius recompute the step values through
 * initValue.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calvilia.vehicle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述 : 扩散圆形
 */
public class RippleView extends View {
    private final int MAX_CIRCLE = 5;
    private final int START_ALPHA = 255;
    private int maxRadius = 300;
    private int startRadius = 150;
    private int numOfCircle = 0;
    private float perDecreasingAlpha;
    private int intervalPx;
    private Paint mPaint;
    /**
     * alphaList and radiuses are parallel lists: index i holds one circle's alpha and radius,
     * oldest first.
     */
    private List<Float> alphaList = new ArrayList<Float>();
    private List<Integer> radiuses = new ArrayList<Integer>();

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.app_green_light));
        initValue();
    }

    public void setStartRadius(int radius) {
        this.startRadius = radius;
        initValue();
    }

    public void setMaxRadius(int radius) {
        this.maxRadius = radius;
        initValue();
    }

    private void initValue() {
        // With the defaults, alpha drops by 255 / 150 = 1.7 per frame, reaching about 0 as a
        // circle grows from 150 to 300, and circles are spaced round(150 / 5) = 30 px apart.
        perDecreasingAlpha = START_ALPHA / (float) (maxRadius - startRadius);
        intervalPx = Math.round((maxRadius - startRadius) / (float) MAX_CIRCLE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radiuses.size() > 0) {
            for (int i = 0, n = alphaList.size(); i < n; i++) {
                int alpha = Math.round(alphaList.get(i));
                int radius = radiuses.get(i);
                mPaint.setAlpha(alpha);
                canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                        radius, mPaint);
                if (radius <= maxRadius) {
                    radiuses.set(i, radius + 1);
                    // Clamped so alpha never goes below 0.
                    alphaList.set(i, alphaList.get(i)
                            - perDecreasingAlpha >= 0 ? alphaList.get(i)
                            - perDecreasingAlpha : 0);
                }
            }
            // numOfCircle counts circles still to add; a new one starts once the newest has grown
            // intervalPx past startRadius.
            if (numOfCircle > 0
                    && radiuses.get(radiuses.size() - 1) - startRadius >= intervalPx) {
                numOfCircle--;
                alphaList.add((float) START_ALPHA);
                radiuses.add(startRadius);
            }
            // Only the oldest circle is checked, at most one removal per frame, since circles are
            // ordered by radius.
            if (radiuses.size() > 0 && radiuses.get(0) >= maxRadius) {
                radiuses.remove(0);
                alphaList.remove(0);
            }
            invalidate();
        }
    }

    public void start() {
        // When idle, adds the first circle, queues MAX_CIRCLE - 1 more and starts drawing; while
        // running, only refills the queue to MAX_CIRCLE so the ripple goes on longer.
        if (radiuses.size() == 0) {
            radiuses.add(startRadius);
            alphaList.add((float) START_ALPHA);
            numOfCircle = MAX_CIRCLE - 1;
            invalidate();
        } else {
            numOfCircle = MAX_CIRCLE;
        }
    }
}
