/*
 * Plain stand-in for Baidu's statistics service: starting it only logs that statistics started
 * for the app's package.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    public static void start(Context context) {
        Log.i("StatService", "statistics started for " + context.getPackageName());
    }
}
