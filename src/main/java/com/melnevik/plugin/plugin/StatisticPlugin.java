/*
 * Starts the StatService statistics session with the host activity when Cordova initializes the
 * plugin, and handles no actions.
 */
package com.melnevik.plugin.plugin;

import com.baidu.mobstat.StatService;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class StatisticPlugin extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        StatService.start(cordova.getActivity());
    }
}
