/*
 * Stand-in for the X5 web view's download listener (see WebView): called from Android's.
 */
package com.tencent.smtt.sdk;

public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
}
