/*
 * Tests BasePlugin and the app around it through the App harness. Each action runs through exec,
 * and its effects are read back as intents started from the main activity, recorded PluginResults,
 * or URLs and scripts given to the Cordova web view. JUnit builds a new instance for every test,
 * so the fields give each test a freshly launched app. Later tests cover links delivered with
 * newIntent, URL remapping and BaseService serving assets on port 9527.
 */
package com.melnevik.xyjh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnevik.plugin.activity.WebX5Activity;
import com.melnevik.plugin.service.BaseService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BasePluginTest {
    App app = new App();
    ShadowActivity main = shadowOf(app.activity);
    ShadowWebView page = shadowOf((WebView) app.webView.getView());

    @Test
    public void getVersionCallsBackWithManifestVersion() throws Exception {
        // callBack names a page function. The same JSON is sent through the callback and loaded as
        // javascript:f(json), which is why the two strings must match.
        app.exec("BasePlugin", "get_version", "[{\"callBack\":\"f\"}]");
        String json = app.results.get(0).getStrMessage();
        assertEquals("javascript:f(" + json + ")", page.getLastLoadedUrl());
        JSONObject info = new JSONObject(json);
        // These values come from the manifest the tests build with.
        assertEquals("1.0.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
    }

    @Test
    public void loadHttpHtmlOpensWebScreenAndRunsItsCallBack() throws Exception {
        app.exec("BasePlugin", "load_http_html", "[{\"url\":\"http://www.example.com/a.html\"}]");
        Intent web = main.getNextStartedActivityForResult().intent;
        assertEquals(WebX5Activity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example.com/a.html", web.getStringExtra("url"));

        // The func extra from the web screen is evaluated in the page unchanged.
        main.receiveResult(web, Activity.RESULT_OK, new Intent().putExtra("func", "g()"));
        assertEquals("g()", page.getLastEvaluatedJavascript());
    }

    @Test
    public void chooseFileFromAlbumOrCameraGivesPictureToPage() throws Exception {
        app.exec("BasePlugin", "choose_file", "[{\"callBack\":\"f\",\"requestType\":0}]");
        Intent album = main.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        assertEquals("image/*", album.getType());
        main.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
        assertEquals("javascript:f(\"content://media/external/images/7\")", page.getLastLoadedUrl());

        // requestType 1 uses the camera and writes to tmp.png at the root of external storage. The
        // result intent is null, so the page gets that file path.
        app.exec("BasePlugin", "choose_file", "[{\"callBack\":\"f\",\"requestType\":1}]");
        Intent camera = main.getNextStartedActivityForResult().intent;
        String picPath = Environment.getExternalStorageDirectory().getPath() + "/tmp.png";
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Uri.fromFile(new File(picPath)), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        main.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("javascript:f(\"" + picPath + "\")", page.getLastLoadedUrl());

        // Any other requestType is not handled, so exec returns false.
        assertFalse(app.exec("BasePlugin", "choose_file", "[{\"callBack\":\"f\",\"requestType\":2}]"));
    }

    @Test
    public void sendSmsOpensComposerWithBody() throws Exception {
        // Here the argument is a bare string rather than an object.
        app.exec("BasePlugin", "send_sms", "[\"hello\"]");
        Intent sms = main.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void pageEventsDriveSpinnerAndErrorView() throws Exception {
        // The error view is reached as the parent of its prompt.
        View err = app.activity.findViewById(R.id.tv_prompt);
        err = (View) err.getParent();
        TextView prompt = err.findViewById(R.id.tv_prompt);

        // Page events reach the plugin as plugin-manager messages. The spinner is the last child
        // of the content view.
        app.webView.getPluginManager().postMessage("onPageStarted", "file:///android_asset/www/index.html");
        App.idle();
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        ProgressBar spinner = (ProgressBar) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, spinner.getVisibility());

        app.exec("BasePlugin", "hide_progress", "[]");
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        app.exec("BasePlugin", "show_progress", "[]");
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // Code 0 only sets the success prompt. A nonzero code such as -6 shows the error view with
        // a network message and hides the spinner.
        postError(0);
        assertEquals("加载成功", prompt.getText().toString());
        postError(-6);
        assertEquals(View.VISIBLE, err.getVisibility());
        assertEquals("网络连接失败,请检查网络", prompt.getText().toString());
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        // A new page start resets the prompt and disables the error view while loading.
        app.webView.getPluginManager().postMessage("onPageStarted", "file:///android_asset/www/index.html");
        App.idle();
        assertEquals("正在加载中...", prompt.getText().toString());
        assertFalse(err.isEnabled());

        // After another error, tapping the view reloads by evaluating location.reload() in the
        // page.
        postError(-6);
        err.performClick();
        assertEquals("location.reload()", page.getLastEvaluatedJavascript());

        // Page finished hides both the error view and the spinner.
        app.webView.getPluginManager().postMessage("onPageFinished", "file:///android_asset/www/index.html");
        App.idle();
        assertEquals(View.GONE, err.getVisibility());
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }

    private void postError(int code) throws Exception {
        // Message shape: errorCode, description and url.
        JSONObject data = new JSONObject().put("errorCode", code).put("description", "error").put("url", "http://x/");
        app.webView.getPluginManager().postMessage("onReceivedError", data);
        App.idle();
    }

    @Test
    public void linksReopeningTheAppLoadPageOrOpenWebScreen() {
        String allowed = "file:///android_asset/www/test2.html";
        // locationhref loads an allowed URL in the main page. An outside http URL is ignored, so
        // the last loaded URL stays the allowed one.
        reopen("xyjh://app/locationhref?url=" + Uri.encode(allowed));
        assertEquals(allowed, page.getLastLoadedUrl());

        reopen("xyjh://app/locationhref?url=" + Uri.encode("http://evil.example/"));
        assertEquals(allowed, page.getLastLoadedUrl());

        // Clearing first means a null below shows the refused link started nothing.
        main.clearNextStartedActivities();
        reopen("xyjh://app/loadhtml?url=" + Uri.encode("http://evil.example/"));
        assertNull(main.getNextStartedActivity());

        reopen("xyjh://app/loadhtml?url=" + Uri.encode(allowed));
        Intent web = main.getNextStartedActivity();
        assertEquals(WebX5Activity.class.getName(), web.getComponent().getClassName());
        assertEquals(allowed, web.getStringExtra("url"));
    }

    private void reopen(String link) {
        // newIntent delivers the link to the running activity. Advancing a second lets whatever it
        // posted, delayed or not, run.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void appServerUrlsAreRemappedToLocalServer() {
        // A URL on port 9527 keeps its port and path but goes to localhost. The same host on port
        // 80 is left unchanged, so the port is part of the match.
        Uri remapped = app.webView.getResourceApi().remapUri(Uri.parse("http://www.app-server.example:9527/js/a.js"));
        assertEquals("http://localhost:9527/js/a.js", remapped.toString());
        Uri other = Uri.parse("http://www.app-server.example:80/js/a.js");
        assertEquals(other, app.webView.getResourceApi().remapUri(other));
    }

    @Test
    public void baseServiceServesAssetsToLocalhost() throws Exception {
        // The service the app started at launch, created here from that same intent.
        Intent started = main.getNextStartedService();
        ServiceController<BaseService> service = Robolectric.buildService(BaseService.class, started).create();
        try {
            HttpURLConnection ok = (HttpURLConnection) new URL("http://localhost:9527/www/index.html").openConnection();
            assertEquals(200, ok.getResponseCode());
            try (InputStream in = ok.getInputStream()) {
                // The body must equal the asset file byte for byte; the path is relative to the
                // project directory.
                assertArrayEquals(Files.readAllBytes(new File("src/main/assets/www/index.html").toPath()), in.readAllBytes());
            }
            HttpURLConnection missing = (HttpURLConnection) new URL("http://localhost:9527/www/missing.html").openConnection();
            assertEquals(404, missing.getResponseCode());
        } finally {
            // The service is destroyed even when an assertion fails.
            service.destroy();
        }
    }
}
