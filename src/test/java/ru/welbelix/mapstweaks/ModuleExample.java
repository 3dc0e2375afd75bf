/*
 * Plays one start of each of the three hooked apps in turn. Each begins as a new process, with an
 * app version where one is set, and loads the package so the module installs its hooks. The
 * example then builds the app's objects through XposedBridge.invokeHooked so those hooks run, and
 * prints which hooks were installed and what they changed.
 */
package ru.welbelix.mapstweaks;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.apps.gmm.base.layout.MainLayout;
import com.yandex.navikit.intent.IntentManager;
import com.yandex.navikit.scheme_parser.Source;

import de.robv.android.xposed.FrameworkHost;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.hook.prefs.Prefs;
import ru.yandex.yandexmaps.common.views.controls.SwipeThroughFrameLayout;

/**
 * The module's example: the framework's part for each of the three apps, on their stand-ins. It
 * reads assets/xposed_init, creates that class, hands it each app, plays the app's start through
 * the hooked attachBaseContext, and prints what the module hooked and did. The framework's log
 * shows too. Run it with mvn -q test -Dtest=ModuleExample.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {

    @Test
    public void run() throws Throwable {
        // The four options are saved in the settings app's own Prefs before any app is loaded, so
        // every load below finds them set to true.
        Context settings = RuntimeEnvironment.getApplication();
        for (String key : new String[]{"PREF_LOGS_ENABLE", "PREF_GOOGLE_HIDE_LOGO", "PREF_YANDEX_NAVI_ENABLE", "PREF_YANDEX_NAVI_LAUNCH_COUNTER"}) {
            Prefs.writeBoolean(settings, key, true);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sends Robolectric's log, the module's and the framework's lines included, to standard
        // output next to the printed results.
        ShadowLog.stream = System.out;

        System.out.println("== Google Maps 11.20");
        FrameworkHost.newProcess();
        FrameworkHost.appVersion("11.20");
        FrameworkHost.loadApp("com.google.android.apps.maps");
        System.out.println("hooked: " + FrameworkHost.hooked());
        // Creating the layout through invokeHooked runs the constructor hooks placed during
        // loadApp; a plain new would skip them.
        MainLayout main = (MainLayout) XposedBridge.invokeHooked(MainLayout.class.getConstructor(Context.class), null, activity);
        activity.setContentView(main);
        FrameLayout content = new FrameLayout(activity);
        // The three children carry the app's resource ids: a 170 px content area and a 50 px
        // footer, both at the bottom, and a 40 by 10 watermark.
        content.setId(R.id.content_container);
        content.addView(new View(activity));
        main.addView(content, new FrameLayout.LayoutParams(320, 170, android.view.Gravity.BOTTOM));
        View footer = new View(activity);
        footer.setId(R.id.footer_container);
        main.addView(footer, new FrameLayout.LayoutParams(320, 50, android.view.Gravity.BOTTOM));
        View watermark = new View(activity);
        watermark.setId(R.id.watermark_image);
        main.addView(watermark, new FrameLayout.LayoutParams(40, 10));
        // A 320 by 470 pass puts the content's top at 470 - 170 = 300, so the top plus the
        // translation printed below shows how far the sheet was moved.
        FrameworkHost.layout(main, 320, 470);
        System.out.println("after a layout pass: hooked " + FrameworkHost.hooked());
        // PREF_GOOGLE_HIDE_LOGO was saved as true above, so the watermark's alpha shows what the
        // logo hook did.
        System.out.println("bottom slide top edge " + (content.getTop() + content.getTranslationY()) + " of 470; logo alpha " + watermark.getAlpha());

        System.out.println("== Yandex Maps 14.2.1");
        FrameworkHost.newProcess();
        FrameworkHost.appVersion("14.2.1");
        FrameworkHost.loadApp("ru.yandex.yandexmaps");
        System.out.println("hooked: " + FrameworkHost.hooked());
        // The bottom panel is also built through invokeHooked, so its constructor hooks decide the
        // alpha printed next.
        View panel = (View) XposedBridge.invokeHooked(SwipeThroughFrameLayout.class.getConstructor(Context.class), null, activity);
        System.out.println("new bottom panel alpha " + panel.getAlpha());

        System.out.println("== Yandex Navigator");
        FrameworkHost.newProcess();
        FrameworkHost.loadApp("ru.yandex.yandexnavi");
        System.out.println("hooked: " + FrameworkHost.hooked());
        // processUri is called with Source.INTENT through invokeHooked, so the Navigator hooks see
        // the launch's source and URI; no app version is set for this app.
        XposedBridge.invokeHooked(XposedHelpers.findMethodExact(IntentManager.class, "processUri", Source.class, String.class, Activity.class),
                new IntentManager(), Source.INTENT, "yandexnavi://show_point_on_map", activity);
    }
}
