/*
 * Small working replacement for the DownloadProgressBar library (not served anywhere): a ring that
 * fills with the progress it is given, then turns solid green on success or solid red on error.
 */
package com.panwrona.downloadprogressbar.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Each play call only sets the state and redraws, with no animation: success and error become a
 * plain filled green or red disc, whereas the library animates the circle into its result.
 */
public class DownloadProgressBar extends View {
    public enum State { IDLE, PROGRESS, SUCCESS, ERROR }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private State state = State.IDLE;
    private int progress;

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playManualProgressAnimation() {
        state = State.PROGRESS;
        progress = 0;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void playToSuccess() {
        state = State.SUCCESS;
        progress = 100;
        invalidate();
    }

    public void playToError() {
        state = State.ERROR;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 12f;
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        if (state == State.SUCCESS || state == State.ERROR) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(state == State.SUCCESS ? Color.rgb(0x43, 0xA0, 0x47) : Color.rgb(0xE5, 0x39, 0x35));
            canvas.drawOval(bounds, paint);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(bounds, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, paint);
    }
}
