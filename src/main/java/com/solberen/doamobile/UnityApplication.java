/*
 * Application subclass that starts Bugly crash reporting at process start, with debug mode off and
 * a default user strategy.
 */
package com.solberen.doamobile;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class UnityApplication extends Application
{
    private static final String BUGLY_APP_KEY = "YOUR_BUGLY_APP_ID";

    @Override
    public void onCreate()
    {
        super.onCreate();
        // 第三个参数为SDK调试模式开关
        CrashReport.initCrashReport(this, BUGLY_APP_KEY, false, new CrashReport.UserStrategy(this));
    }
}
