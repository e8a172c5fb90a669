/*
 * Stand-in for the X5 web view's value callback (see WebView).
 */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
