/*
 * Cordova plugin that owns the app's native page chrome and a set of JavaScript-callable actions.
 * initialize attaches a hidden error overlay to the activity and starts a service. execute
 * dispatches action names to version lookup, secondary web pages, update, image picking, SMS and
 * spinner control. onActivityResult returns the results of started activities to the main WebView
 * by running a JavaScript function the caller named. onMessage reacts to page lifecycle events to
 * toggle the spinner and error overlay, and onNewIntent handles deep links; fileArg and
 * progressBar are shared across these paths, so the order in which actions and events arrive
 * matters.
 */
package com.melnevik.plugin.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.melnevik.plugin.activity.UpdateActivity;
import com.melnevik.plugin.activity.WebX5Activity;
import com.melnevik.plugin.controller.NetErrorController;
import com.melnevik.plugin.service.BaseService;
import com.melnevik.xyjh.R;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasePlugin extends CordovaPlugin {
    protected static final String TAG = BasePlugin.class.getSimpleName();
    // action
    static final String ACTION_GET_VERSION = "get_version";
    /**
     * Action strings compared in execute; a string matching none of them makes execute return
     * false.
     */
    final String ACTION_LOAD_HTTP_HTML = "load_http_html";
    static final String ACTION_UPDATE = "update";
    static final String ACTION_CHOOSE_FILE = "choose_file";
    static final String ACTION_SEND_SMS = "send_sms";
    static final String ACTION_SHOW_PROGRESS = "show_progress";
    static final String ACTION_HIDE_PROGRESS = "hide_progress";

    // request code
    static final int REQUEST_CAMERA_ORIGINAL = 210;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * camera and album results apart.
     */
    static final int REQUEST_ALBUM = 211;

    /**
     * Shared Gson that parses the first JSON argument of each action and also turns results into
     * JavaScript literals.
     */
    static Gson mGson = new Gson();
    String mLaunchUrl = null;
    private int checkedItem = 0;

    String appName;
    /**
     * sdPath is the external storage root and picPath is one fixed file inside it, so every camera
     * capture writes to and reports the same path.
     */
    String sdPath;
    String picPath;


    /**
     * Arguments of the latest choose_file call, kept until the picker or camera returns. A newer
     * call replaces them, so the callback used is always the one from the most recent request.
     */
    FileArg fileArg;

    /**
     * Overlay inflated in initialize and driven through mErrorController. onMessage also reads its
     * visibility to tell whether an error is currently shown.
     */
    View mErrView;

    NetErrorController mErrorController;

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The overlay is added last to the activity's content frame, so when visible it sits above
        // the existing content.
        ViewGroup vg = cordova.getActivity().findViewById(android.R.id.content);
        mErrView = LayoutInflater.from(cordova.getActivity()).inflate(R.layout.layout_err, null);
        mErrView.setVisibility(View.GONE);
        // A click reloads the current page by script. NetErrorController enables the view only in
        // setErr and disables it in setLoading, so clicks register only while an error prompt is
        // shown.
        mErrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 刷新
                webView.getEngine().evaluateJavascript("location.reload()", null);
            }
        });
        vg.addView(mErrView);
        mErrorController = new NetErrorController(mErrView);

        // init something
        Intent intent = new Intent(cordova.getActivity(), BaseService.class);
        cordova.getActivity().startService(intent);
        sdPath = Environment.getExternalStorageDirectory().getPath();
        picPath = sdPath + "/tmp.png";


        mLaunchUrl = Config.getStartUrl();
        appName = cordova.getActivity().getResources().getString(R.string.app_name);


        // If any one of the five permissions is missing, all five are requested together under
        // code 111, including those already granted.
        if (!(cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                cordova.hasPermission(Manifest.permission.READ_PHONE_STATE) &&
                cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {
            cordova.requestPermissions(this, 111, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE
            });

        }
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Starts true and is cleared for unknown actions or an unsupported requestType; returning
        // false tells Cordova the action was not handled.
        boolean ret = true;

        if (ACTION_GET_VERSION.equals(action)) {
            try {
                // Only args[0] is read, as a JSON object whose callBack names a global JavaScript
                // function.
                final BaseArg baseArg = mGson.fromJson(args.get(0).toString(), BaseArg.class);
                final VersionInfo versionInfo = getVersionInfo();

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is delivered twice: once as a javascript: URL that calls the
                        // named function with the JSON object literal, and once through
                        // callbackContext. For example, callBack onVer with versionCode 3 produces
                        // javascript:onVer({"versionCode":3,...}).
                        webView.loadUrlIntoView("javascript:" + baseArg.getCallBack() + "(" + mGson.toJson(versionInfo) + ")", false);

                        if (callbackContext != null) {
                            callbackContext.success(mGson.toJson(versionInfo));
                        }
                    }
                });

            } catch (PackageManager.NameNotFoundException e) {
                // On either failure nothing is sent back to JavaScript, yet execute still returns
                // true.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (ACTION_LOAD_HTTP_HTML.equals(action)) {
            // The page is opened for a result so that onActivityResult can run the script the
            // secondary activity hands back.
            final WebArg arg = mGson.fromJson(args.get(0).toString(), WebArg.class);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(cordova.getActivity(), WebX5Activity.class);
                    intent.putExtra("url", arg.getUrl());
                    cordova.startActivityForResult(BasePlugin.this, intent, WebX5Activity.RESULT_CALL_BACK);
                }
            });
        } else if (ACTION_UPDATE.equals(action)) {
            UpdateArg arg = mGson.fromJson(args.get(0).toString(), UpdateArg.class);
            Intent intent = new Intent(cordova.getActivity(), UpdateActivity.class);
            intent.putExtra("url", arg.getUrl());

            cordova.getActivity().startActivity(intent);
        } else if (ACTION_CHOOSE_FILE.equals(action)) {
            fileArg = mGson.fromJson(args.get(0).toString(), FileArg.class);
            // requestType selects the image source: 0 opens the system gallery, 1 opens the
            // camera, and anything else rejects the action. The stored fileArg is read again when
            // the result returns.
            if (fileArg.requestType == 0) {
                startSysAlbum();
            } else if (fileArg.requestType == 1) {
                startSysCamera();
            } else {
                ret = false;
            }
        } else if (ACTION_SEND_SMS.equals(action)) {
            // The recipient is left empty, so the messaging app opens with only the body filled in
            // from args[0].
            String phone = "";
            String sms = args.get(0).toString();
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
            intent.putExtra("sms_body", sms);
            cordova.getActivity().startActivity(intent);
        } else if (ACTION_SHOW_PROGRESS.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // progressBar is created in onMessage on the first onPageStarted. Both
                    // progress actions assume a page has started loading before they are called.
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        } else if (ACTION_HIDE_PROGRESS.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only successful results are handled here. Cancelled or failed results, and unknown
        // request codes, fall through to the base class.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA_ORIGINAL) {
                if (fileArg != null) {
                    // The camera wrote its picture to picPath through EXTRA_OUTPUT, so the path
                    // itself is reported; Gson turns it into a quoted JavaScript string literal.
                    webView.loadUrlIntoView("javascript:" + fileArg.callBack + "(" + mGson.toJson(picPath) + ")", false);
                }
                return;
            }

            if (requestCode == REQUEST_ALBUM) {
                if (fileArg != null) {
                    // The album returns a content Uri in the result data, and that Uri is passed
                    // to the callback as a string.
                    webView.loadUrlIntoView("javascript:" + fileArg.callBack + "(" + mGson.toJson(intent.getData().toString()) + ")", false);
                }
                return;
            }

            if (requestCode == WebX5Activity.RESULT_CALL_BACK) {
                // The secondary activity returns script source under the func extra. It runs in
                // the main page, and its result value is ignored.
                String func = intent.getStringExtra("func");
                webView.getEngine().evaluateJavascript(func, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Handler() binds to the calling thread's looper, which is the main thread for
        // onNewIntent; the deep link is handled 1000 ms later on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only VIEW intents are handled. The url query parameter is checked against the
                // navigation allow list before use, and other paths are ignored. For example, a
                // Uri with path /locationhref and an allowed url parameter loads that url in the
                // main WebView, while path /loadhtml opens it in WebX5Activity.
                if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
                    Uri uri = intent.getData();
                    String url = uri.getQueryParameter("url");
                    if (uri.getPath().equals("/locationhref")) {
                        //location.href
                        if (url != null && webView.getPluginManager().shouldAllowNavigation(url)) {
                            webView.loadUrlIntoView(url, false);
                        }

                    } else if (uri.getPath().equals("/loadhtml")) {
                        //loadhtml
                        if (url == null || !webView.getPluginManager().shouldAllowNavigation(url)) {
                            return;
                        }
                        Intent webIntent = new Intent(cordova.getActivity(), WebX5Activity.class);
                        webIntent.putExtra("url", url);
                        cordova.getActivity().startActivity(webIntent);
                    }
                }
            }
        }, 1000);

    }

    @Override
    public Uri remapUri(Uri uri) {
        Uri ret = null;
        if (uri.getPort() == 9527 && uri.getHost().equals("www.app-server.example")) {
            String url = "http://localhost:9527" + uri.getPath();
            ret = Uri.parse(url);
        } else {
            ret = super.remapUri(uri);
        }
        return ret;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // onPageStarted switches a visible error overlay to its loading state and shows the
        // spinner, creating the spinner first if needed.
        if ("onPageStarted".equals(id)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 错误界面显示时切换为加载状态
                    if (mErrView.getVisibility() == View.VISIBLE) {
                        mErrorController.setLoading();
                    }

                    // The spinner is created lazily on the first page start and added centred over
                    // the content; later events reuse the same instance.
                    if (progressBar == null) {
                        progressBar = new ProgressBar(cordova.getActivity());
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        progressBar.setLayoutParams(params);
                        ViewGroup vg = cordova.getActivity().findViewById(android.R.id.content);
                        vg.addView(progressBar);
                    }
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        } else if ("onReceivedError".equals(id)) {
            Log.d(TAG, "onReceivedError:" + mGson.toJson(data));
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = (JSONObject) data;
                    // -1 is kept when errorCode cannot be read, and NetErrorController shows it as
                    // an unknown error.
                    int errCode = -1;
                    try {
                        errCode = obj.getInt("errorCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mErrView.setVisibility(View.VISIBLE);
                    mErrorController.setErr(errCode);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        } else if ("onPageFinished".equals(id)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mErrView.getVisibility() == View.VISIBLE) {
                        mErrView.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        } else if ("exit".equals(id)) {

        }
        // Every message, handled or not, is still passed to the base class, and the base class's
        // return value is used.
        return super.onMessage(id, data);
    }

    /**
     * Combines package version data with the build brand and model into one object for
     * get_version.
     */
    private VersionInfo getVersionInfo() throws PackageManager.NameNotFoundException {
        PackageManager manager = cordova.getActivity().getPackageManager();
        PackageInfo info = manager.getPackageInfo(cordova.getActivity().getPackageName(), 0);
        TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        VersionInfo versionInfo = new VersionInfo();

        versionInfo.setVersionCode(info.versionCode);
        versionInfo.setVersionName(info.versionName);

        versionInfo.setProducer(Build.BRAND);
        versionInfo.setDeviceName(Build.MODEL);

        // The telephony identifiers are filled in only when READ_PHONE_STATE is granted. Otherwise
        // they stay null, and default Gson leaves them out of the JSON.
        if (ActivityCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            versionInfo.setDeviceId(tm.getDeviceId());
            versionInfo.setSim(tm.getSimSerialNumber());
            versionInfo.setImsi(tm.getSubscriberId());
        }

        return versionInfo;
    }

    /**
     * Gson serializes this from its fields, so the field names become the JSON keys JavaScript
     * sees.
     */
    public static class VersionInfo {
        int versionCode;
        String versionName;
        String producer;
        String deviceName;
        String deviceId;
        String sim;
        String imsi;

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getProducer() {
            return producer;
        }

        public void setProducer(String producer) {
            this.producer = producer;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getSim() {
            return sim;
        }

        public void setSim(String sim) {
            this.sim = sim;
        }

        public String getImsi() {
            return imsi;
        }

        public void setImsi(String imsi) {
            this.imsi = imsi;
        }
    }

    /**
     * Parsed from the get_version argument; execute reads only callBack.
     */
    public static class BaseArg {
        String func;
        String callBack;

        public String getFunc() {
            return func;
        }

        public void setFunc(String func) {
            this.func = func;
        }

        public String getCallBack() {
            return callBack;
        }

        public void setCallBack(String callBack) {
            this.callBack = callBack;
        }
    }

    public static class WebArg {
        String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * The JSON key for fileName is filename, as set by SerializedName.
     */
    public static class UpdateArg {
        String url;
        @SerializedName("filename")
        String fileName;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Public fields read directly in execute and onActivityResult.
     */
    public static class FileArg {
        public String callBack;
        public int requestType;//打开相册 = 0，拍照 = 1


    }

    /**
     * The intent is first built as a PICK on image content, then its action is replaced by
     * GET_CONTENT while the data and type stay. The target package is chosen from apps that handle
     * PICK.
     */
    public void startSysAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // If no system app handles PICK, the package is null, which leaves the intent open to any
        // matching handler.
        intent.setPackage(getSysPkgName(Intent.ACTION_PICK));

        cordova.startActivityForResult(this, intent, REQUEST_ALBUM);

    }

    public void startSysCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setPackage(getSysPkgName(MediaStore.ACTION_IMAGE_CAPTURE));
        // The capture is written to picPath, replacing any earlier capture; onActivityResult
        // reports this same path.
        Uri uri = Uri.fromFile(new File(picPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        cordova.startActivityForResult(this, intent, REQUEST_CAMERA_ORIGINAL);
    }

    /**
     * Returns the package of the first system app, in query order, that handles the action with
     * the default category, or null when there is none.
     */
    public String getSysPkgName(String action) {
        String pkgName = null;
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        Intent intent = new Intent(action);
        // 查找可处理该 action 的应用
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : list) {
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // 系统应用
                pkgName = info.activityInfo.packageName;
                break;
            }
        }

        return pkgName;
    }

    /**
     * Created in onMessage on the first onPageStarted and null before that; it is touched only
     * from runnables posted to the UI thread.
     */
    private ProgressBar progressBar;
}
