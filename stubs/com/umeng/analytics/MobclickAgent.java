// Stand-in for the Umeng analytics MobclickAgent: page statistics are accepted and dropped (no
// network).
package com.umeng.analytics;

public class MobclickAgent {

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }
}
