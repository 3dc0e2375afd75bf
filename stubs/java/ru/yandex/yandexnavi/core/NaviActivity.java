// Stand-in for the Yandex Navigator activity (the app can't be had here): the fields and methods
// the module reaches. onResumeAfterInit handles the pending intent; its call goes through
// XposedBridge.invokeHooked, as the runtime routes it on a device.
package ru.yandex.yandexnavi.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

public class NaviActivity extends Activity {
    public Intent pendingIntent_;
    public boolean isIntroFinished_;
    /** The user interface, whose getRootView is the root of the map screen. */
    public View userInterface_;

    public void processPendingIntent() {
        pendingIntent_ = null;
    }

    public void onResumeAfterInit() {
        XposedBridge.invokeHooked(XposedHelpers.findMethodExact(NaviActivity.class, "processPendingIntent"), this);
    }
}
