/*
 * Launches a QR-code scanning screen for the "analysis_qrcode" action and reports results back to
 * JavaScript. execute keeps the callback and the argument array, then either scans at once or
 * first asks for camera permission, with the grant resuming the scan. The whole argument array
 * goes to QRCodeActivity. When that activity returns, its "btn_data" index picks one argument
 * object, whose "func" is run in the page. Scan results come back separately as a QRAnalysisResult
 * EventBus event, which answers the stored callback once.
 */
package com.melnevik.plugin.plugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.melnevik.plugin.activity.QRCodeActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRCodePlugin extends CordovaPlugin {

    static final String ACTION_ANALYSIS_QRCODE = "analysis_qrcode";
    /**
     * Kept across the permission and activity round trips, because qrcode and onActivityResult
     * read it after execute has returned.
     */
    JSONArray args;
    /**
     * Answered by onMessageEvent and then set to null, so each execute call gets at most one
     * reply.
     */
    CallbackContext callback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Display settings for the ZXing scanner are set up once, with the application context,
        // before any scan can start.
        ZXingLibrary.initDisplayOpinion(cordova.getActivity().getApplication());
        // Needed so onMessageEvent receives QRAnalysisResult posts; onDestroy removes the
        // registration again.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        if (ACTION_ANALYSIS_QRCODE.equals(action)) {
            // Stored before the permission check because the permission path reaches qrcode later,
            // from onRequestPermissionResult.
            this.callback = callbackContext;
            this.args = args;
            if(cordova.hasPermission(Manifest.permission.CAMERA)){
                qrcode();
            }else{
                // Code 111 is the one onRequestPermissionResult checks before restarting the scan.
                cordova.requestPermissions(this, 111, new String[]{Manifest.permission.CAMERA});
            }
        } else {
            result = super.execute(action, args, callbackContext);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 101 is the request code qrcode passes to startActivityForResult.
        if(requestCode==101){
            if(intent!=null){
                Bundle extras = intent.getExtras();
                if(extras!=null){
                    // Defaults to 0 when the extra is absent. For example, btn_data 1 with three
                    // stored arguments runs the "func" of the second object.
                    int btnIdx = extras.getInt("btn_data", 0);
                    // An index at or beyond the array length is ignored, so no script runs.
                    if(args.length()>btnIdx){
                        try {
                            JSONObject j = args.getJSONObject(btnIdx);
                            // The "func" value is appended to "javascript:" and evaluated in the
                            // page. resultCode is not checked.
                            webView.loadUrl("javascript:"+j.get("func"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // If any permission is denied, a long toast is shown and nothing else happens, so the
        // JavaScript callback stays unanswered.
        for(int r:grantResults){
            if (r == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(cordova.getActivity(), "获取相机权限失败", Toast.LENGTH_LONG).show();
                return;
            }
        }
        switch (requestCode){
            case 111: qrcode();
        }
    }

    void qrcode(){
        Intent intent = new Intent(cordova.getActivity(), QRCodeActivity.class);
        // The full argument array is sent as a JSON string under the same "btn_data" key that
        // comes back as an int index.
        intent.putExtra("btn_data", args.toString());
        cordova.startActivityForResult(this, intent, 101);
    }

    /**
     * Delivered on the main thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(QRAnalysisResult event) {
        if(callback!=null){
            try {
                JSONObject j = new JSONObject();
                j.put("success", event.success);
                j.put("data", event.data);
                // The reply always goes through success, even when event.success is false.
                // JavaScript receives a string such as {"success":false,"data":"..."}.
                callback.success(j.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback = null;
        }
    }

    /**
     * Event payload whose two fields are copied into the callback JSON.
     */
    public static class QRAnalysisResult {
        public boolean success;
        public String data;
    }
}
