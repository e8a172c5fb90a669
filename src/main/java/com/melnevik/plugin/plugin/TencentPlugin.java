/*
 * Shares a link through the Tencent SDK for the "share_to_qq" action. The first argument is parsed
 * with Gson into a ShareArg, whose fields fill the share bundle. The Tencent instance and its
 * listener are created on the first share and then reused, and onActivityResult hands activity
 * results to the SDK with that same listener. The callback context is never used, so JavaScript
 * gets no result. Any other action returns false.
 */
package com.melnevik.plugin.plugin;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.melnevik.xyjh.R;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class TencentPlugin extends CordovaPlugin {
    static final String ACTION_SHARE_TO_QQ = "share_to_qq";
    private static final String APP_ID = "YOUR_QQ_APP_ID";
    Tencent mTencent;
    QQListener mQQListener;
    Gson gson = new Gson();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        if (ACTION_SHARE_TO_QQ.equals(action)) {
            // Only the first argument is read, and an empty array makes args.get throw
            // JSONException. JSON keys map by name onto ShareArg fields, and absent keys stay
            // null.
            ShareArg arg = gson.fromJson(args.get(0).toString(),ShareArg.class);
            shareToQQ(arg);
            result = true;
        }
        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the SDK deliver the share outcome to mQQListener.
        Tencent.onActivityResultData(requestCode,resultCode,data,mQQListener);
    }

    void shareToQQ(ShareArg arg){
        // The instance and the listener are created together, so after the first share both are
        // set.
        if(mTencent==null){
            mTencent = Tencent.createInstance(APP_ID,cordova.getActivity().getApplicationContext());
            mQQListener = new QQListener();
        }

        final Bundle bundle = new Bundle();
        bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, arg.url);
        bundle.putString(QQShare.SHARE_TO_QQ_TITLE, arg.title);
        bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, arg.imgUrl);
        bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, arg.summary);
        // The app name comes from the app's own string resource, not from the JavaScript argument.
        bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME,cordova.getActivity().getResources().getString(R.string.app_name));
        // The site value is the argument's appName followed directly by APP_ID, for example "Demo"
        // + APP_ID.
        bundle.putString(QQShare.SHARE_TO_QQ_SITE,arg.appName + APP_ID);
        // Cordova calls execute off the UI thread, so the SDK share call is posted to the
        // activity's UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQQ(cordova.getActivity(),bundle,mQQListener);
            }
        });
    }

    /**
     * All three callbacks are empty, so share outcomes are dropped.
     */
    class QQListener implements IUiListener {
        @Override
        public void onComplete(Object o) {

        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Field names must match the JSON keys sent from JavaScript for Gson to fill them.
     */
    class ShareArg{
        public String url;
        public String title;
        public String imgUrl;
        public String summary;
        public String appName;
    }
}
