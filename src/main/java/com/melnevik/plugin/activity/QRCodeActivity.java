/*
 * Shows a scanner view above a row of buttons built from the JSON array in the btn_data extra. A
 * scan result, whether it succeeded or failed, goes out through postResult. Pressing a button
 * instead ends the screen with RESULT_OK. Both paths finish the activity.
 */
package com.melnevik.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melnevik.plugin.plugin.QRCodePlugin;
import com.melnevik.xyjh.R;
import com.uuzuche.lib_zxing.view.ScanView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 扫码界面：扫码结果通过 EventBus 交给 QRCodePlugin，按下的按钮序号以 btn_data 返回。
 */
public class QRCodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        ScanView scanView = findViewById(R.id.scan_view);
        scanView.setAnalyzeCallback(new ScanView.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(String result) {
                postResult(true, result);
            }

            @Override
            public void onAnalyzeFailed() {
                postResult(false, null);
            }
        });

        LinearLayout buttons = findViewById(R.id.ll_buttons);
        try {
            // If the extra does not parse as a JSON array, the JSONException is caught below and
            // no buttons are added. If a later entry is not an object, the buttons built before it
            // stay.
            JSONArray btnData = new JSONArray(getIntent().getStringExtra("btn_data"));
            for (int i = 0; i < btnData.length(); i++) {
                // The loop variable is copied into a final local so that each listener captures
                // its own zero-based position. For example, the third button returns 2.
                final int index = i;
                Button button = new Button(this);
                // optString gives an empty label when an entry has no name.
                button.setText(btnData.getJSONObject(i).optString("name"));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("btn_data", index);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                // A width of 0 with weight 1 splits the row equally among however many buttons
                // there are.
                buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both scan callbacks share this method, and a failure always carries null data. The result is
     * posted on the default EventBus before the screen finishes.
     */
    void postResult(boolean success, String data) {
        QRCodePlugin.QRAnalysisResult result = new QRCodePlugin.QRAnalysisResult();
        result.success = success;
        result.data = data;
        EventBus.getDefault().post(result);
        finish();
    }
}
