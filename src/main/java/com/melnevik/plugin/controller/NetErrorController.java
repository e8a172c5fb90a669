/*
 * Drives an inflated error overlay through its display states by changing a prompt label, a
 * refresh label and whether the overlay root accepts clicks. The owner calls setLoading while a
 * retry is running and one of the setErr overloads when loading fails. setErr makes the overlay
 * visible, while setLoading only changes what an overlay already on screen says. Both setErr
 * variants re-enable the root so a click can start a retry, and setLoading disables it so a second
 * retry cannot start while one is loading.
 */
package com.melnevik.plugin.controller;

import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melnevik.xyjh.R;

public class NetErrorController {
    View errView;
    TextView promptTv;
    TextView refreshTv;

    /**
     * The view must contain children with ids tv_prompt and tv_refresh; both are looked up once
     * here and reused by every later state change.
     */
    public NetErrorController(@NonNull View view) {
        this.errView = view;
        promptTv = view.findViewById(R.id.tv_prompt);
        refreshTv = view.findViewById(R.id.tv_refresh);
    }

    /**
     * Shows the loading text, hides the refresh hint and makes the root ignore clicks. The
     * overlay's own visibility is left unchanged, so calling this while the overlay is hidden
     * keeps it hidden.
     */
    public void setLoading() {
        promptTv.setText("正在加载中...");
        refreshTv.setVisibility(View.GONE);
        errView.setEnabled(false);
    }

    // 自定义异常
    public void setErr(String errMsg)
    {
        // Shows the caller's text unchanged, for failures that carry no WebView error code.
        errView.setVisibility(View.VISIBLE);
        promptTv.setText(errMsg);
        refreshTv.setVisibility(View.VISIBLE);
        errView.setEnabled(true);
    }

    // webView错误
    public void setErr(int errCode) {
        errView.setVisibility(View.VISIBLE);

        // Maps WebViewClient error constants to user-facing prompts, and several codes share the
        // same client-error or network-error text. Any code not listed falls to the unknown-error
        // text. For example, -1 is the value BasePlugin passes when no code could be read; it
        // equals ERROR_UNKNOWN and lands in that case.
        switch (errCode) {
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                promptTv.setText("客户端错误,请联系客服");
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                promptTv.setText("客户端错误,请联系客服");
                break;
            case WebViewClient.ERROR_FILE:
                promptTv.setText("客户端错误,请联系客服");
                break;
            case WebViewClient.ERROR_BAD_URL:
                // BAD_URL：URL 错误，无法解析 Uri 或获取资产指定的 URI 等的数据。
                promptTv.setText("您访问的地址失效");
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                // FAILED_SSL_HANDSHAKE：用户没有指定是要继续执行还是取消SSL错误，因此该应用程序必须取消此请求。
                promptTv.setText("SSL握手失败");
                break;
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                promptTv.setText("客户端错误,请联系客服");
                break;

            case WebViewClient.ERROR_REDIRECT_LOOP:
                promptTv.setText("网络异常,请稍后重试");
                break;
            case WebViewClient.ERROR_IO:
                // IO：由于失败无法读取或写入服务器。
                promptTv.setText("服务器错误,请稍后重试");
                break;
            case WebViewClient.ERROR_CONNECT:
                // CONNECT：无法连接到服务器。
                promptTv.setText("网络连接失败,请检查网络");
                break;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                // PROXY_AUTHENTICATION：用户的代理服务器身份验证。
                promptTv.setText("网络异常,请稍后重试");
                break;
            // Zero is not matched by a WebViewClient constant here. It yields a success prompt,
            // yet the overlay stays visible with refresh enabled.
            case 0:
                // ERROR_OK：错误==OK 0
                promptTv.setText("加载成功");
                break;
            case WebViewClient.ERROR_AUTHENTICATION:
                // AUTHENTICATION：服务器的用户身份验证失败。
                promptTv.setText("服务端授权失败");
                break;
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                // UNSUPPORTED_AUTH_SCHEME：所请求的身份验证方法不受支持。
                promptTv.setText("客户端错误,请联系客服");
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                promptTv.setText("网络异常,请稍后重试");
                break;
            case WebViewClient.ERROR_UNKNOWN:
                // ERROR_UNKNOWN：一般错误。
                promptTv.setText("未知错误,请稍后重试");
                break;
            default:
                promptTv.setText("未知错误,请稍后重试");
        }
        // Set after the switch so every branch, the default included, ends with a visible refresh
        // hint and a clickable overlay.
        refreshTv.setVisibility(View.VISIBLE);
        errView.setEnabled(true);
    }
}
