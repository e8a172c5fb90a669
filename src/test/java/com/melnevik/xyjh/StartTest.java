/*
 * Checks that constructing App alone is enough to start the app: the asset start page is loaded
 * and the onload plugins have done their startup work.
 */
package com.melnevik.xyjh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.melnevik.plugin.service.BaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsStartPageAndOnloadPlugins() throws Exception {
        App app = new App();
        WebView view = (WebView) app.webView.getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());

        // BasePlugin (onload) added the hidden error view and started BaseService.
        View prompt = app.activity.findViewById(R.id.tv_prompt);
        // Only the prompt's parent is checked. GONE there means the error view was added but stays
        // hidden.
        assertEquals(View.GONE, ((View) prompt.getParent()).getVisibility());
        // This reads Robolectric's queue of started services, so BaseService must be the first
        // service started.
        assertEquals(BaseService.class.getName(),
                shadowOf(app.activity).getNextStartedService().getComponent().getClassName());
        // StatisticPlugin (onload) started statistics.
        assertTrue(ShadowLog.getLogsForTag("StatService").get(0).msg.contains("com.melnevik.xyjh"));
    }
}
