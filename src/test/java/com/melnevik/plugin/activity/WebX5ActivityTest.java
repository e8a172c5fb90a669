/*
 * Tests WebX5Activity, opened with the intent that BasePlugin's load_http_html starts. The test
 * calls the WebView's client and chrome-client callbacks itself, the way an engine would, and
 * reads the effects back through ShadowWebView. open() sets the screen, web and page fields, so
 * every test calls it first. Params is a minimal file-chooser request for images.
 */
package com.melnevik.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.melnevik.xyjh.App;
import com.melnevik.xyjh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebX5ActivityTest {
    static final String URL = "http://www.example.com/a.html";

    /**
     * screen, web and page are all set by open().
     */
    WebX5Activity screen;
    WebView web;
    ShadowWebView page;

    /** Opens the screen with the intent that the app's load_http_html starts. */
    void open() throws Exception {
        App app = new App();
        app.exec("BasePlugin", "load_http_html", "[{\"url\":\"" + URL + "\"}]");
        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(WebX5Activity.class, intent).setup().get();
        // The WebView is the first child of the R.id.webView container, not the container itself.
        web = (WebView) ((ViewGroup) screen.findViewById(R.id.webView)).getChildAt(0);
        page = shadowOf(web);
    }

    @Test
    public void loadsUrlAndShowsTitleAndErrorView() throws Exception {
        open();
        assertEquals(URL, page.getLastLoadedUrl());
        TextView title = screen.findViewById(R.id.tv_title);
        page.getWebChromeClient().onReceivedTitle(web, "Page A");
        assertEquals("Page A", title.getText().toString());

        View err = screen.findViewById(R.id.view_err);
        TextView prompt = err.findViewById(R.id.tv_prompt);
        // An error for the shown URL, followed by that page finishing, makes the error view
        // visible, with the failing URL as the prompt and an error title.
        page.getWebViewClient().onReceivedError(web, -2, "failed", URL);
        page.getWebViewClient().onPageFinished(web, URL);
        assertEquals(View.VISIBLE, err.getVisibility());
        assertEquals(URL, prompt.getText().toString());
        assertEquals("加载错误", title.getText().toString());

        // Tapping the error view reloads the page. The next onPageStarted resets the title and
        // prompt to their loading texts.
        err.performClick();
        assertEquals(1, page.getReloadInvocations());
        page.getWebViewClient().onPageStarted(web, URL, null);
        assertEquals("加载中", title.getText().toString());
        assertEquals("正在加载中...", prompt.getText().toString());

        // An error reported for a different URL leaves the error view hidden once that page
        // finishes.
        page.getWebViewClient().onReceivedError(web, -2, "failed", "http://www.example.com/other.html");
        page.getWebViewClient().onPageFinished(web, "http://www.example.com/other.html");
        assertEquals(View.GONE, err.getVisibility());
    }

    @Test
    public void backCloseAndBackKeyWalkHistoryThenClose() throws Exception {
        open();
        // Three history entries give two steps back before the first page.
        for (String visited : new String[]{URL, "http://www.example.com/b.html", "http://www.example.com/c.html"}) {
            page.pushEntryToHistory(visited);
        }
        // Back is consumed while there is history. The back key plus the back icon make two goBack
        // calls, which reach the first entry.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        screen.findViewById(R.id.iv_back).performClick();
        assertEquals(2, page.getGoBackInvocations());
        assertFalse(screen.isFinishing());

        // With no earlier entry left, the back icon finishes the screen.
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeFinishes() throws Exception {
        open();
        screen.findViewById(R.id.tv_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void basePluginObjectHidesTitleBarAndCallsBack() throws Exception {
        open();
        // The object the page sees as basePlugin.
        WebX5Activity.JavaInterface js = (WebX5Activity.JavaInterface) page.getJavascriptInterface("basePlugin");
        View bar = screen.findViewById(R.id.rl_title);
        // The original height is kept so the test can check that showTitleBar restores it exactly.
        int height = bar.getLayoutParams().height;
        js.hideTitleBar();
        assertEquals(0, bar.getLayoutParams().height);
        js.showTitleBar();
        assertEquals(height, bar.getLayoutParams().height);

        page.pushEntryToHistory(URL);
        // Calls clearHistory from a thread other than main, as a page call would arrive. join
        // ensures the call has returned before the check.
        Thread bridge = new Thread(js::clearHistory);
        bridge.start();
        bridge.join();
        // The bridge thread only hands the call to the UI thread, where the web view lives.
        assertFalse(page.wasClearHistoryCalled());
        App.idle();
        assertTrue(page.wasClearHistoryCalled());

        // Finishing hands the script back in the func extra with RESULT_OK; BasePluginTest shows
        // BasePlugin evaluating it.
        js.finishAndCallBack("g()");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("g()", shadowOf(screen).getResultIntent().getStringExtra("func"));
    }

    @Test
    public void fileInputAsksForCameraThenPicks() throws Exception {
        open();
        // A one-cell holder the lambda can write into. It starts as an empty array, so null
        // afterwards means the callback was given null.
        Uri[][] chosen = {new Uri[0]};
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        page.getWebChromeClient().onShowFileChooser(web, callback, new Params());
        // The chooser first asks for a permission. When CAMERA is denied, a dialog titled 提示
        // appears and the callback gets null.
        assertEquals(111, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals("android.permission.CAMERA", App.answerPermissions(screen, PackageManager.PERMISSION_DENIED)[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(chosen[0]);

        // A second request, this time granted, starts a chooser whose EXTRA_INTENT is an
        // ACTION_GET_CONTENT.
        page.getWebChromeClient().onShowFileChooser(web, callback, new Params());
        App.answerPermissions(screen, PackageManager.PERMISSION_GRANTED);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri photo = Uri.parse("content://media/external/images/9");
        // The data Uri of the picker's result becomes the only element passed to the callback.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertNotNull(chosen[0]);
        assertEquals(photo, chosen[0][0]);
    }

    @Test
    public void downloadLinkOpensOutsideAndCloses() throws Exception {
        open();
        // A download link is opened in another app with ACTION_VIEW, and the screen finishes.
        page.getDownloadListener().onDownloadStart("http://www.example.com/app.apk", "ua", "", "application/octet-stream", 10);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com/app.apk", view.getDataString());
        assertTrue(screen.isFinishing());
    }

    /**
     * createIntent returns null here, so the picker checked above is one the screen builds itself.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }
}
