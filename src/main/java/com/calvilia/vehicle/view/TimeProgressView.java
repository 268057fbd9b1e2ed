/*
 * Shows a 0 to 100 progress bar with a point marker over it and a text label whose angle image can
 * slide beneath the point. setProgress turns the value into an x position from the bar's measured
 * width, clamps it so the point stays inside the view, and moves the point and angle by setting
 * their left margins. It reads laid-out sizes, so before layout the widths are zero.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvilia.vehicle.R;

/**
 * 文件名 : com.calvilia.vehicle.view<br>
 * 描述 : 带指示点和角标的时间进度条
 */
public class TimeProgressView extends LinearLayout {

    private final int MAX_PROGRESS = 100;
    private final int ANGLE_OFFSET = 21;
    public TextView textView;
    public ImageView imageAngle;
    public ProgressBar progressBar;
    public View point;

    public TimeProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_time_progress, this, true);
        init();
    }

    private void init() {
        textView = (TextView) findViewById(R.id.text);
        imageAngle = (ImageView) findViewById(R.id.angle);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        point = findViewById(R.id.point);
        progressBar.setMax(MAX_PROGRESS);
    }

    public void setProgress(int progress) {
        // Example: bar width 500 and left 20, progress 40 give 5 px per step and progressX 220; a
        // 20 px point gives pointW 10 and leftMargin 210.
        float widthPerProgress = (float) progressBar.getWidth() / MAX_PROGRESS;
        int pointW = point.getWidth() / 2;
        // Out-of-range values move neither marker but are still passed to the progress bar below.
        if (progress < 0 || progress > MAX_PROGRESS) {
            //设置进度不正常
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) point.getLayoutParams();
            float progressX = progressBar.getLeft() + widthPerProgress * progress;
            float maxX = getWidth() - params.rightMargin - pointW;
            if (progressX < pointW) {
                progressX = pointW;
            } else if (progressX > maxX) {
                progressX = maxX;
            }
            params.leftMargin = (int) (progressX - pointW);
            point.setLayoutParams(params);

            float leftMargin = 0;
            // The angle follows the point only when it lies more than ANGLE_OFFSET px inside the
            // text's edges; otherwise its margin resets to 0. With text left 100 and width 200,
            // progressX 220 gives 220 - 100 - 100 = 20.
            if (progressX > (textView.getLeft() + ANGLE_OFFSET)
                    && progressX < (textView.getRight() - ANGLE_OFFSET)) {
                leftMargin = progressX - textView.getLeft() - textView.getWidth() / 2;
            }
            LinearLayout.LayoutParams angleParams = (LinearLayout.LayoutParams) imageAngle.getLayoutParams();
            angleParams.leftMargin = (int) leftMargin;
            imageAngle.setLayoutParams(angleParams);
        }
        progressBar.setProgress(progress);
    }
}
