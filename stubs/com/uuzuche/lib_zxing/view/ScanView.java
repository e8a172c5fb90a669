/*
 * Plain stand-in for the lib_zxing camera scan view (not served; no camera here): it draws the
 * viewfinder, and a decoded frame's text enters through handleDecode, as the camera's decoder would
 * call it; the AnalyzeCallback hears of the result.
 */
package com.uuzuche.lib_zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.uuzuche.lib_zxing.activity.ZXingLibrary;

public class ScanView extends View {
    public interface AnalyzeCallback {
        void onAnalyzeSuccess(String result);

        void onAnalyzeFailed();
    }

    private final Paint paint = new Paint();
    private AnalyzeCallback callback;

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void setAnalyzeCallback(AnalyzeCallback callback) {
        this.callback = callback;
    }

    /** A decoded frame: its text, or null when the frame could not be read. */
    public void handleDecode(String text) {
        if (callback == null) {
            return;
        }
        if (text == null) {
            callback.onAnalyzeFailed();
        } else {
            callback.onAnalyzeSuccess(text);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int side = Math.min(ZXingLibrary.screenWidth, ZXingLibrary.screenHeight) * 2 / 3;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, paint);
    }
}
