/*
 * Hosts a web page from the "url" intent extra in a third-party WebView and links it to the native
 * screen. The page title fills the title bar, load errors on the starting URL bring up a
 * tap-to-reload error view, downloads go to an external app, and upload requests go through
 * X5FileChooser once any camera or microphone permission is granted. Pages call JavaInterface
 * through the "basePlugin" JavaScript object to hide or show the title bar, clear history or close
 * the screen, optionally returning a callback name as the activity result. The upload callback and
 * params are kept in fields between onShowFileChooser and onRequestPermissionsResult, which share
 * request code 111.
 */
package com.melnevik.plugin.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevik.plugin.controller.NetErrorController;
import com.melnevik.xyjh.R;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.x5engine.X5FileChooser;

public class WebX5Activity extends Activity {

    public static final int RESULT_CALL_BACK = 1;

    WebView webView;

    View titleBarView;
    /**
     * Title bar height from the layout, saved so showTitleBar can restore it after hideTitleBar
     * has set the height to 0.
     */
    int titleBarHeight;

    View errView;
    View closeTv;
    TextView titleTv;
    ImageView backIv;

    NetErrorController errorController;

    String url;
    /**
     * URL of the last load error. onReceivedError sets it, onPageStarted clears it, and
     * onPageFinished compares it with the starting URL.
     */
    String failingUrl;

    X5FileChooser fileChooser;

    /**
     * Kept from onShowFileChooser so that onRequestPermissionsResult can either complete the
     * upload request or cancel it with null.
     */
    ValueCallback<Uri[]> filePathsCallback;
    WebChromeClient.FileChooserParams fileChooserParams;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Dark status-bar icons on a white bar need API 23; devices whose manufacturer string
        // contains the checked name keep the default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
        setContentView(R.layout.activity_web_x5);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new ViewClient());
        webView.setWebChromeClient(new ChromeClient());
        // Any download the page starts is handed to whatever app handles ACTION_VIEW for that URL,
        // and this screen closes.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                finish();
            }
        });

        WebSettings settings = webView.getSettings();   // 获取设置
        settings.setJavaScriptEnabled(true);            // 设置可执行JavaScript
        settings.setJavaScriptCanOpenWindowsAutomatically( true );
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // 设置启用数据库
        settings.setDomStorageEnabled(true);
        // One private app directory serves as both the database path and the app cache path.
        final String dir = webView.getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDatabaseEnabled(true); // 启用
        settings.setDatabasePath(dir);
        settings.setAppCachePath(dir);
        settings.setAppCacheMaxSize( 5 * 1048576 );
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
        settings.setLoadWithOverviewMode(true);//缩放至屏幕大小

        // Exposes JavaInterface to page scripts as window.basePlugin; only methods marked
        // @JavascriptInterface can be called.
        webView.addJavascriptInterface(new JavaInterface(), "basePlugin");          // 被调用的JavaScript对象
        if (webView.getX5WebViewExtension() != null) {
            webView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
        }

        titleBarView = findViewById(R.id.rl_title);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBarView.getLayoutParams();
        titleBarHeight = layoutParams.height;
        errView = findViewById(R.id.view_err);
        // The error view acts as a retry button by reloading the current page.
        errView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        titleTv = findViewById(R.id.tv_title);
        backIv = findViewById(R.id.iv_back);
        closeTv = findViewById(R.id.tv_close);
        closeTv.setVisibility(View.VISIBLE);
        closeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        url = getIntent().getStringExtra("url");
        // The special name "test2.html" is turned into a URL for the bundled asset; every other
        // value is loaded as given, and a missing extra makes the equals call throw.
        if (url.equals("test2.html")) url = "file:///android_asset/www/" + url;
        webView.loadUrl(url); // 加载一个页面

        errorController = new NetErrorController(errView);

        fileChooser = new X5FileChooser(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause stops this view only, while pauseTimers pauses JavaScript timers for all web
        // views in the process until onResume resumes them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
        webView.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        // Drops the upload references before teardown; the web view is destroyed after
        // super.onDestroy.
        fileChooser = null;
        filePathsCallback = null;
        fileChooserParams = null;
        super.onDestroy();
        webView.destroy();
    }

    /**
     * Back steps through web history first and closes the screen only when there is no page to go
     * back to.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 覆盖手机返回按钮
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView.canGoBack()) {
                    webView.goBack(); //goBack()表示返回WebView的上一页面
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            // 111 matches the request made in onShowFileChooser. A single denial cancels the
            // upload with null, so the page's file input gets an answer, and a dialog explains
            // why.
            case 111:
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        filePathsCallback.onReceiveValue(null);
                        new AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage("获取相关权限失败，请在设置中允许相机/录音权限")
                                .setPositiveButton("确定", null)
                                .show();
                        return;
                    }
                }
                // All permissions were granted, so the chooser kept from onShowFileChooser is
                // shown now.
                fileChooser.showFileChooser(filePathsCallback, fileChooserParams);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the camera or file picker go to the chooser, which passes them to the
        // stored callback.
        fileChooser.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Page scripts call these methods off the main thread, so each one posts its work with
     * runOnUiThread before touching views or the activity.
     */
    class JavaInterface {
        @JavascriptInterface
        public void showTitleBar() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBarView.getLayoutParams();
                    layoutParams.height = titleBarHeight;
                    titleBarView.setLayoutParams(layoutParams);
                }
            });
        }

        @JavascriptInterface
        public void hideTitleBar() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBarView.getLayoutParams();
                    // Saves the height only when it is nonzero, so calling hide twice does not
                    // lose the height that showTitleBar restores.
                    if (layoutParams.height != 0) {
                        titleBarHeight = layoutParams.height;
                    }
                    layoutParams.height = 0;
                    titleBarView.setLayoutParams(layoutParams);
                }
            });
        }

        @JavascriptInterface
        public void clearHistory() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            });
        }

        @JavascriptInterface
        public void finish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebX5Activity.this.finish();
                }
            });
        }

        @JavascriptInterface
        public void finishAndCallBack(final String func) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("func", func);
                    setResult(RESULT_OK, intent);
                    WebX5Activity.this.finish();
                }
            });
        }
    }

    class ChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            titleTv.setText(title);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "*/*");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, "false");
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileChooser.showFileChooser(uploadMsg, acceptType, capture);
        }

        //For Android 5.0+
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {

            // Kept in fields because the chooser may open only later, in
            // onRequestPermissionsResult.
            filePathsCallback = filePathCallback;
            WebX5Activity.this.fileChooserParams = fileChooserParams;
            List<String> neededPermissions = new ArrayList<>();
            // Only the first accept type is checked: image types need CAMERA, while video and
            // audio types need RECORD_AUDIO; other types need no permission.
            if (fileChooserParams.getAcceptTypes()[0].startsWith("image/")) {
                neededPermissions.add(Manifest.permission.CAMERA);
            }
            if (fileChooserParams.getAcceptTypes()[0].startsWith("video/") || fileChooserParams.getAcceptTypes()[0].startsWith("audio/")) {
                neededPermissions.add(Manifest.permission.RECORD_AUDIO);
            }

            // On the first permission not yet granted, the whole list is requested at once and the
            // method returns; the result comes back in onRequestPermissionsResult. Returning true
            // tells the web view that this code will answer the callback.
            for (String permission : neededPermissions) {
                String[] permissionArray = new String[neededPermissions.size()];
                neededPermissions.toArray(permissionArray);

                if (ContextCompat.checkSelfPermission(WebX5Activity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(WebX5Activity.this, permissionArray, 111);
                    return true;
                }

            }
            fileChooser.showFileChooser(filePathCallback, fileChooserParams);
            return true;
        }

    }

    class ViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link inside this web view rather than opening another
            // app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            failingUrl = null;
            // If an error view is showing, it switches to its loading state for the reload.
            // Otherwise the new page loads with no overlay.
            if (errView.getVisibility() == View.VISIBLE) {
                errorController.setLoading();
                titleTv.setText("加载中");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The error view is shown only when the starting URL failed. Failures on later pages
            // or subresources set failingUrl but leave the view hidden.
            if (failingUrl != null && failingUrl.equals(WebX5Activity.this.url)) { //  如果失败的链接与初始链接相同，代表是错误界面，显示错误界面
                errView.setVisibility(View.VISIBLE);
            } else {
                errView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Recorded before onPageFinished for the same load, which then decides whether the
            // error view stays visible.
            WebX5Activity.this.failingUrl = failingUrl;
            titleTv.setText("加载错误");
            errorController.setErr(failingUrl);
        }
    }
}
