/*
 * Test harness that starts MainActivity under Robolectric, reports the start page as loaded, and
 * denies the permissions asked at launch, so every new App starts in the same settled state.
 * exec() calls a plugin's execute directly, with a callback that records each PluginResult in
 * results instead of sending it to JavaScript, and then drains the main looper. Tests read started
 * intents from the activity's shadow and answer pending permission requests with
 * answerPermissions.
 */
package com.melnevik.xyjh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: the app as Robolectric starts it, and the page's side of the plugin bridge. */
public class App {
    /**
     * Field initialisers run in order, and each one needs the one before it: controller, then
     * activity, then webView, then callback.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /**
     * Tests reach the plugin manager and the resource API through this CordovaWebView.
     */
    public final CordovaWebView webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    public final List<PluginResult> results = new ArrayList<>();
    /**
     * Every result is kept in arrival order, so results.get(0) is the first one the action sent.
     */
    public final CallbackContext callback = new CallbackContext("cb", webView) {
        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    };

    public App() {
        // The start page loads, as a real web view reports it.
        WebView view = (WebView) webView.getView();
        // This is the URL that MainActivity loaded from launchUrl.
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        // The user refuses the permissions that BasePlugin asks for at start.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
    }

    /** Answers the activity's pending permission request as Android's permission screen does. */
    public static String[] answerPermissions(Activity activity, int answer) {
        // Permissions are requested through an activity started for result, and the next one is
        // taken. A request must be pending, or there is no intent to answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested permission gets the same answer.
        int[] results = new int[names.length];
        Arrays.fill(results, answer);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Idling lets the plugin react before this returns. The names are returned so tests can
        // check what was asked for.
        idle();
        return names;
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Runs an action as cordova.exec does, then lets the main looper run what it posted. */
    public boolean exec(String service, String action, String args) throws Exception {
        // handled is the plugin's own answer. For example, it is false for choose_file with
        // requestType 2.
        boolean handled = plugin(service).execute(action, new JSONArray(args), callback);
        idle();
        return handled;
    }

    /**
     * Runs only what is already due on the main looper and does not move the clock; delayed posts
     * need idleFor.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
