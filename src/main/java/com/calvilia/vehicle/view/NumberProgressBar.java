/*
 * Draws a thin progress bar with its percentage inside the line: the reached bar, then "n%", then
 * the unreached bar, all within the padding. onMeasure makes the view as tall as the taller of the
 * text and the bar, plus padding. setProgress clamps the value and invalidates, so onDraw repaints
 * with the new text and split point.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 文件名 : NumberProgressBar <br>
 * 描述 : 带百分比数字的进度条
 * <p>
 * A thin bar with the percentage drawn at the end of the reached part: reached bar, "n%", then
 * the unreached bar. Progress runs from 0 to 100.
 */
public class NumberProgressBar extends View {

    private static final int MAX_PROGRESS = 100;
    private static final int REACHED_COLOR = Color.parseColor("#1565C0");
    private static final int UNREACHED_COLOR = Color.parseColor("#CCCCCC");

    private int progress;
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both lengths are fixed in the constructor from the screen density.
     */
    private final float barHeight;
    private final float textOffset;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = dp(2);
        textOffset = dp(3);
        reachedPaint.setColor(REACHED_COLOR);
        unreachedPaint.setColor(UNREACHED_COLOR);
        textPaint.setColor(REACHED_COLOR);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The text is usually taller than the 2dp bar, so in practice it sets the height;
        // resolveSize keeps the result within the parent's limits.
        int wanted = (int) Math.ceil(Math.max(fm.descent - fm.ascent, barHeight)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // Leaves room for the text and one gap on each side of it, so the text still fits at 100%.
        // For example, width 300, no padding, text 30 and offset 6: usable is 258.
        float usable = right - left - textWidth - textOffset * 2;
        float centerY = getHeight() / 2f;
        // With the example numbers, 50% puts reachedEnd at 129, the text from 135 to 165 and the
        // unreached bar from 171 to 300.
        float reachedEnd = left + usable * progress / MAX_PROGRESS;
        // At 0%, no reached rect is drawn and the text starts one gap from the left padding.
        if (progress > 0) {
            canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint);
        }
        float textStart = reachedEnd + textOffset;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so this baseline centers the text's box on the bar's center line.
        canvas.drawText(text, textStart, centerY - (fm.ascent + fm.descent) / 2, textPaint);
        float unreachedStart = textStart + textWidth + textOffset;
        // At 100%, unreachedStart equals right exactly, so no unreached bar is drawn.
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - barHeight / 2, right, centerY + barHeight / 2, unreachedPaint);
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
