/*
 * Keeps an embedded NanoHTTPD server running while the service lives: it is started in onCreate
 * and stopped in onDestroy. onBind returns null, so the service can only be started, not bound.
 * The server answers GET requests from localhost with files from the app's assets.
 */
package com.melnevik.plugin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;

public class BaseService extends Service {
    NanoHTTPD nanoHTTPD;

    @Override
    public void onCreate() {
        super.onCreate();
        nanoHTTPD = new BaseServer();
        try {
            nanoHTTPD.start();
        } catch (IOException e) {
            // If the server fails to start, the error is only logged and the service keeps running
            // without it.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if(nanoHTTPD!=null){
            nanoHTTPD.stop();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 本地服务器：向本机的GET请求提供assets中的文件
     */
    class BaseServer extends NanoHTTPD {

        public BaseServer() {
            // Listens on port 9527.
            super(9527);
        }

        @Override
        public Response serve(IHTTPSession session) {

            if(session.getMethod().equals(Method.GET) &&
                    session.getRemoteHostName().equals("localhost")) {
                try {
                    // The leading slash is removed to form the asset path, so "/js/app.js" opens
                    // "js/app.js".
                    InputStream is = getAssets()
                            .open(session.getUri().substring(1, session.getUri().length()));
                    // Every asset is sent with the JavaScript content type, whatever its
                    // extension.
                    return newChunkedResponse(Response.Status.OK, "application/x-javascript", is);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Other methods, other hosts and missing assets fall through to NanoHTTPD's default
            // response.
            return super.serve(session);
        }
    }
}
