// Stand-in for Baidu's mobile statistics StatService: analytics calls are accepted and dropped (no
// network).
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void start(Context context) {
    }

    public static void setDebugOn(boolean debugOn) {
    }

    public static void setOn(Context context, int exceptionLogFlag) {
    }

    public static void onPageStart(Context context, String pageName) {
    }

    public static void onPageEnd(Context context, String pageName) {
    }
}
