/*
 * Boots MainActivity under Robolectric and prints, with no assertions, the URL its web view last
 * loaded, each entry of the plugin manager's private plugin map, and the first service it started.
 */
package com.melnevik.xyjh;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The README's start command (mvn -q test -Dtest=Start): starts MainActivity in its host and prints
 * what it shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view with id 100 serves both as Cordova's EngineView, which leads to the plugin
        // manager, and as an Android WebView for reading the loaded URL.
        PluginManager plugins = ((org.apache.cordova.CordovaWebViewEngine.EngineView) activity.findViewById(100))
                .getCordovaWebView().getPluginManager();
        // pluginMap is private in PluginManager, so it is read by reflection after setAccessible.
        Field loaded = PluginManager.class.getDeclaredField("pluginMap");
        loaded.setAccessible(true);
        System.out.println("web view loaded: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        for (Map.Entry<?, ?> plugin : ((Map<?, ?>) loaded.get(plugins)).entrySet()) {
            System.out.println("plugin " + plugin.getKey() + (plugin.getValue() != null ? ": loaded" : ": loads on first call"));
        }
        System.out.println("started service: " + shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
