/*
 * Drives the QR-code plugin under Robolectric: scanIntent runs QRCodePlugin's analysis_qrcode
 * action with two buttons, answers the camera permission request that action raises and, on a
 * grant, returns the scan screen's intent. The tests build QRCodeActivity from that intent, feed
 * it a decode or a button click, and check app.results or the host page's WebView.
 */
package com.melnevik.xyjh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melnevik.plugin.activity.QRCodeActivity;
import com.uuzuche.lib_zxing.view.ScanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {
    /**
     * Two buttons; the one at index 1, named B with func b(), is the button
     * pressedButtonRunsItsFuncInThePage clicks and then expects to run as javascript:b().
     */
    static final String BUTTONS = "[{\"name\":\"A\",\"func\":\"a()\"},{\"name\":\"B\",\"func\":\"b()\"}]";

    App app = new App();

    Intent scanIntent(int answer) throws Exception {
        app.exec("QRCodePlugin", "analysis_qrcode", BUTTONS);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, App.answerPermissions(app.activity, answer));
        // Returns null on a denial. getNextStartedActivityForResult takes the intent off
        // Robolectric's queue, so each call yields one started scan screen.
        return answer == PackageManager.PERMISSION_GRANTED ? shadowOf(app.activity).getNextStartedActivityForResult().intent : null;
    }

    @Test
    public void cameraPermissionDecidesWhetherScanOpens() throws Exception {
        scanIntent(PackageManager.PERMISSION_DENIED);
        assertEquals("获取相机权限失败", ShadowToast.getTextOfLatestToast());
        // A denial ends with the toast alone, and no result goes back to the page.
        assertTrue(app.results.isEmpty());

        Intent scan = scanIntent(PackageManager.PERMISSION_GRANTED);
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The extra is compared with org.json's rendering of BUTTONS, so the check holds whatever
        // spacing the raw string has.
        assertEquals(new org.json.JSONArray(BUTTONS).toString(), scan.getStringExtra("btn_data"));
    }

    @Test
    public void scanResultReachesCallbackOnce() throws Exception {
        QRCodeActivity screen = Robolectric.buildActivity(QRCodeActivity.class, scanIntent(PackageManager.PERMISSION_GRANTED)).setup().get();
        ScanView scanView = screen.findViewById(R.id.scan_view);
        scanView.handleDecode("hello");
        assertEquals("{\"success\":true,\"data\":\"hello\"}", app.results.get(0).getStrMessage());
        assertTrue(screen.isFinishing());

        // A second decode after the screen finishes adds no result, because the callback reports
        // only once.
        scanView.handleDecode("again");
        assertEquals(1, app.results.size());
    }

    @Test
    public void pressedButtonRunsItsFuncInThePage() throws Exception {
        Intent scan = scanIntent(PackageManager.PERMISSION_GRANTED);
        QRCodeActivity screen = Robolectric.buildActivity(QRCodeActivity.class, scan).setup().get();
        ViewGroup buttons = screen.findViewById(R.id.ll_buttons);
        buttons.getChildAt(1).performClick();
        assertTrue(screen.isFinishing());

        // Robolectric does not hand results back by itself. Passing the scan screen's result code
        // and intent to the host activity is what makes the plugin load b() into the page.
        shadowOf(app.activity).receiveResult(scan, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("javascript:b()", shadowOf((WebView) app.webView.getView()).getLastLoadedUrl());
    }
}
