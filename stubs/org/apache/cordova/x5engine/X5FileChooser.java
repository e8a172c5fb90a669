/*
 * Small working replacement for the X5 engine's file chooser (not served anywhere): it starts a
 * picker for the accepted type and hands the chosen file, or null on cancel, to the waiting callback.
 */
package org.apache.cordova.x5engine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;

public class X5FileChooser {
    public static final int REQUEST_FILE_CHOOSER = 5173;

    private final Activity activity;
    private ValueCallback<Uri[]> pathsCallback;
    private ValueCallback<Uri> pathCallback;

    public X5FileChooser(Activity activity) {
        this.activity = activity;
    }

    public void showFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        pathsCallback = callback;
        String[] types = params.getAcceptTypes();
        startPicker(types.length > 0 ? types[0] : null);
    }

    public void showFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        pathCallback = callback;
        startPicker(acceptType);
    }

    private void startPicker(String acceptType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER) {
            return;
        }
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (pathsCallback != null) {
            pathsCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            pathsCallback = null;
        }
        if (pathCallback != null) {
            pathCallback.onReceiveValue(uri);
            pathCallback = null;
        }
    }
}
