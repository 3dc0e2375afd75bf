/*
 * Robolectric tests of the module's navigator hooks. Each test saves preferences, loads the module
 * into the navigator package through FrameworkHost.loadApp, and builds a NaviActivity. It then
 * calls hooked methods through XposedBridge.invokeHooked, so the module's callbacks run around
 * them. FrameworkHost.newProcess runs before every test, and again wherever a test needs a fresh
 * load with changed preferences. Hooks from one load stay registered until newProcess clears them.
 */
package app.garrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.FrameLayout;

import com.yandex.navikit.intent.IntentManager;
import com.yandex.navikit.scheme_parser.Source;

import de.robv.android.xposed.FrameworkHost;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.hook.prefs.Prefs;
import ru.yandex.yandexnavi.core.NaviActivity;
import ru.yandex.yandexnavi.ui.buttons.MapButtonsLayout;
import ru.yandex.yandexnavi.ui.buttons.VoiceButton;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    static final Method PROCESS_URI = XposedHelpers.findMethodExact(IntentManager.class, "processUri", Source.class, String.class, Activity.class);
    static final Method ON_RESUME_AFTER_INIT = XposedHelpers.findMethodExact(NaviActivity.class, "onResumeAfterInit");
    static final Method PROCESS_PENDING_INTENT = XposedHelpers.findMethodExact(NaviActivity.class, "processPendingIntent");
    static final Method GET_MAIN_VIEW = XposedHelpers.findMethodExact(MapButtonsLayout.class, "getMainView");
    static final Method ATTACH_BASE_CONTEXT = XposedHelpers.findMethodExact(ContextWrapper.class, "attachBaseContext", Context.class);

    /**
     * Every test starts from an empty hook table and reset module statics, so callbacks from an
     * earlier load neither run again nor raise hookCount.
     */
    @Before
    public void newProcess() {
        FrameworkHost.newProcess();
    }

    /**
     * Preferences are written to the Robolectric application, which newProcess leaves untouched,
     * so a value saved before a reload is seen by the next start.
     */
    void save(String key, boolean value) {
        Prefs.writeBoolean(RuntimeEnvironment.getApplication(), key, value);
    }

    /**
     * Order matters: loadApp installs the hooks and runs attachBaseContext through them before the
     * activity is built, so NaviActivity's hooks are already in place when Robolectric sets it up.
     */
    NaviActivity start() throws Throwable {
        FrameworkHost.loadApp("ru.yandex.yandexnavi");
        return Robolectric.buildActivity(NaviActivity.class).setup().get();
    }

    /** The source that processUri's original gets when the app launches from an intent. */
    Object launch(NaviActivity activity) {
        // The one-slot array carries the argument out of the anonymous callback. The callback runs
        // after the original, so it sees param.args[0] as left by any earlier callback that
        // replaced the source.
        Object[] seen = new Object[1];
        XposedBridge.hookMethod(PROCESS_URI, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                seen[0] = param.args[0];
            }
        });
        XposedBridge.invokeHooked(PROCESS_URI, new IntentManager(), Source.INTENT, "yandexnavi://build_route", activity);
        return seen[0];
    }

    @Test
    public void launchesCountAsPushOnlyWithTheCounter() throws Throwable {
        save("PREF_YANDEX_NAVI_ENABLE", true);
        save("PREF_YANDEX_NAVI_LAUNCH_COUNTER", true);
        assertEquals(Source.PUSH, launch(start()));

        // The fresh process drops the first load's hooks, the capturing callback among them, so
        // the next launch installs them anew with the counter off.
        FrameworkHost.newProcess();
        save("PREF_YANDEX_NAVI_LAUNCH_COUNTER", false);
        assertEquals(Source.INTENT, launch(start()));
    }

    @Test
    public void voiceIntentClicksTheVoiceButtonDuringResume() throws Throwable {
        save("PREF_YANDEX_NAVI_ENABLE", true);
        NaviActivity activity = start();
        FrameLayout root = new FrameLayout(activity);
        activity.userInterface_ = root;
        activity.isIntroFinished_ = true;
        VoiceButton voice = new VoiceButton(activity);
        int[] clicks = {0};
        voice.setOnClickListener(v -> clicks[0]++);
        root.addView(voice);
        Intent alice = new Intent().putExtra("ALICE", true);

        activity.pendingIntent_ = alice;
        // processPendingIntent must leave the voice intent pending; the later onResumeAfterInit
        // clicks the button once and clears it.
        XposedBridge.invokeHooked(PROCESS_PENDING_INTENT, activity);
        assertEquals(alice, activity.pendingIntent_);
        XposedBridge.invokeHooked(ON_RESUME_AFTER_INIT, activity);
        assertEquals(1, clicks[0]);
        assertNull(activity.pendingIntent_);

        // not laid out yet: clicked once the buttons layout builds its main view
        root.removeView(voice);
        MapButtonsLayout buttons = new MapButtonsLayout(activity);
        root.addView(buttons);
        // Now no VoiceButton is in the root. Resume still consumes the intent, and the click is
        // deferred to MapButtonsLayout.getMainView.
        activity.pendingIntent_ = alice;
        XposedBridge.invokeHooked(ON_RESUME_AFTER_INIT, activity);
        assertNull(activity.pendingIntent_);
        // Before any layout pass getMainView does not click. The listener goes on the layout's
        // first child only after this call, and the count stays at 1.
        XposedBridge.invokeHooked(GET_MAIN_VIEW, buttons);
        buttons.getChildAt(0).setOnClickListener(v -> clicks[0]++);
        assertEquals(1, clicks[0]);
        // After a 320x470 pass, the next getMainView clicks once, bringing the count to 2. No
        // callback stays on getMainView afterwards.
        FrameworkHost.layout(root, 320, 470);
        XposedBridge.invokeHooked(GET_MAIN_VIEW, buttons);
        assertEquals(2, clicks[0]);
        assertEquals(0, FrameworkHost.hookCount(GET_MAIN_VIEW));

        activity.pendingIntent_ = new Intent(Intent.ACTION_VIEW);
        XposedBridge.invokeHooked(ON_RESUME_AFTER_INIT, activity);
        assertNull(activity.pendingIntent_);
        assertEquals(2, clicks[0]);
    }

    @Test
    public void navigatorSwitchOffHooksNothingAndTheInstallerRunsOnce() throws Throwable {
        save("PREF_YANDEX_NAVI_LAUNCH_COUNTER", true);
        start();
        assertEquals(0, FrameworkHost.hookCount(PROCESS_PENDING_INTENT) + FrameworkHost.hookCount(PROCESS_URI));
        assertEquals(0, FrameworkHost.hookCount(ATTACH_BASE_CONTEXT));

        // Switching the navigator on within the same process and rerunning attachBaseContext
        // installs nothing. The switch only counts on the next load.
        save("PREF_YANDEX_NAVI_ENABLE", true);
        XposedBridge.invokeHooked(ATTACH_BASE_CONTEXT, new Application(), RuntimeEnvironment.getApplication());
        assertEquals(0, FrameworkHost.hookCount(PROCESS_PENDING_INTENT));
        FrameworkHost.newProcess();
        start();
        // After the reload, a second attachBaseContext still leaves exactly one callback on
        // onResumeAfterInit, so running the installer again does not stack hooks.
        assertEquals(1, FrameworkHost.hookCount(PROCESS_PENDING_INTENT));
        XposedBridge.invokeHooked(ATTACH_BASE_CONTEXT, new Application(), RuntimeEnvironment.getApplication());
        assertEquals(1, FrameworkHost.hookCount(ON_RESUME_AFTER_INIT));
    }

    @Test
    public void hooksMessagesReachTheLogOnlyWithTheLogsSwitch() throws Throwable {
        save("PREF_YANDEX_NAVI_ENABLE", true);
        save("PREF_YANDEX_NAVI_LAUNCH_COUNTER", true);
        save("PREF_LOGS_ENABLE", true);
        launch(start());
        String log = ShadowLog.getLogsForTag("Xposed").toString();
        assertTrue(log, log.contains("Init") && log.contains("Launched: yandexnavi://build_route"));

        FrameworkHost.newProcess();
        // ShadowLog keeps entries across newProcess. It is cleared so that the logs-off run is
        // checked on its own output.
        ShadowLog.clear();
        save("PREF_LOGS_ENABLE", false);
        launch(start());
        assertEquals(0, ShadowLog.getLogsForTag("Xposed").size());
    }
}
