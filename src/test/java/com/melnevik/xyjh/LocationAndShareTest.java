/*
 * Tests the location and share plugins through the App harness. Location tests grant the location
 * permissions on the application shadow, configure the GPS provider on the shadow LocationManager,
 * then poll until the plugin delivers a PluginResult. The test checks the result's coordinates,
 * the log file in the app's files directory, and the refusal and error paths. The share test
 * checks the extras of the intent the share plugin starts for result.
 */
package com.melnevik.xyjh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationAndShareTest {
    /**
     * Listed in the order the plugin asks for them, which the assertArrayEquals below relies on.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * The permissions are granted again on every call, and the method returns the shadow used to
     * configure the provider and feed fixes.
     */
    ShadowLocationManager gps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Asks for the position; the GPS, if given a fix, reports it as it comes. */
    PluginResult locate(App app, Location fix) throws Exception {
        app.exec("GaodePlugin", "get_location_info", "[]");
        // Up to 100 rounds. Each round feeds the fix again in case listening began late, sleeps 50
        // ms, and advances the looper 200 ms. With no result, results.get(0) fails.
        for (int i = 0; i < 100 && app.results.isEmpty(); i++) {
            if (fix != null) {
                gps().simulateLocation(fix);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return app.results.get(0);
    }

    @Test
    public void locationGoesToCallbackAndLog() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // The fix is stamped with the current wall and elapsed times rather than zero.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is also set as the last known location, so it is available before any update
        // arrives.
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        App app = new App();
        PluginResult result = locate(app, fix);
        // The plugin's message is used as the assert message, so a failure shows its error text.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject coords = new JSONObject(result.getMessage()).getJSONObject("coords");
        // AMap gives the fix in China's GCJ-02 datum, a few hundred metres off WGS-84.
        assertEquals(39.9, coords.getDouble("latitude"), 0.01);
        assertEquals(116.4, coords.getDouble("longitude"), 0.01);
        String log = new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "locate-log").toPath()), "UTF-8");
        // The log must contain exactly the latitude that was reported.
        assertTrue(log.contains("\"latitude\":" + coords.getDouble("latitude")));
        // The log is the app's own: other apps can't read it from shared storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "locate-log").exists());
    }

    @Test
    public void refusalAndLocationErrorGoToErrorCallback() throws Exception {
        App app = new App();
        app.exec("GaodePlugin", "get_location_info", "[]");
        // Both location permissions are requested. Denying them gives a result with code -1.
        assertArrayEquals(LOCATION, App.answerPermissions(app.activity, PackageManager.PERMISSION_DENIED));
        JSONObject refused = new JSONObject(app.results.get(0).getMessage());
        assertEquals(-1, refused.getInt("code"));
        assertEquals("获取定位权限失败", refused.getString("message"));

        // With GPS off and no fix fed, the result is ERROR with a positive code and a message.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A new App is needed because the first one's results already hold the refusal, and locate
        // reads results.get(0).
        PluginResult error = locate(new App(), null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        JSONObject body = new JSONObject(error.getMessage());
        assertTrue(body.getInt("code") > 0);
        assertTrue(body.has("message"));
    }

    @Test
    public void shareToQqStartsQqWithTheFields() throws Exception {
        App app = new App();
        app.exec("TencentPlugin", "share_to_qq", "[{\"url\":\"http://s.example/a\",\"title\":\"T\","
                + "\"imgUrl\":\"http://s.example/a.png\",\"summary\":\"S\",\"appName\":\"N\"}]");
        Intent share = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", share.getPackage());
        assertEquals("http://s.example/a", share.getStringExtra("targetUrl"));
        assertEquals("T", share.getStringExtra("title"));
        assertEquals("http://s.example/a.png", share.getStringExtra("imageUrl"));
        assertEquals("S", share.getStringExtra("summary"));
        // The appName argument "N" is not what is sent; the extra carries the app's own name.
        assertEquals(app.activity.getString(R.string.app_name), share.getStringExtra("appName"));
        assertEquals("NYOUR_QQ_APP_ID", share.getStringExtra("site"));
    }
}
