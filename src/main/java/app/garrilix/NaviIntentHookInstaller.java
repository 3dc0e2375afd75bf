/*
 * Installs the navigator hooks once the hooked method returns on a Context, using the load
 * parameters' class loader. It first passes its own unhook reference to XposedMod.unhookRef, reads
 * the preferences from that context, and stops unless the navigator tweak is enabled. With the
 * launch-counter option on, it rewrites the source argument of the intent manager's processUri to
 * the PUSH constant. It then hooks NaviActivity so that a pending intent carrying the ALICE extra
 * is taken over by the module, which clicks the voice button during onResumeAfterInit or leaves a
 * ViewClickOnceHook to click it once the buttons layout builds its main view.
 */
package app.garrilix;

import a.b.k.q;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.hook.ReflectUtils;
import app.hook.prefs.Prefs;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ru.welbelix.mapstweaks.XposedMod;

/**
 * Built with both fields fixed at construction and read only when the hooked method returns.
 */
public final class NaviIntentHookInstaller extends XC_MethodHook {

    /**
     * Its classLoader is used to look up Source, IntentManager and NaviActivity; the voice button
     * classes are looked up through the activity's own class loader instead.
     */
    public final XC_LoadPackage.LoadPackageParam loadParam;
    /**
     * Handed to XposedMod.unhookRef at the start of each call that gets past the Context check.
     */
    public final AtomicReference<Unhook> unhookRef;

    @Override
    public void afterHookedMethod(MethodHookParam param) {
        // Preferences are read through the Context, so for any other receiver the call returns
        // before unhookRef is used.
        if (!(param.thisObject instanceof Context)) {
            return;
        }
        Context context = (Context) param.thisObject;
        // Runs before any preference check, so it happens even when the navigator tweak turns out
        // to be disabled.
        XposedMod.unhookRef(unhookRef);
        // The processUri hook below captures this value, so its logging stays as it was read here.
        boolean logs = Prefs.readBooleanChecked(context, "PREF_LOGS_ENABLE", false);
        q.e.log("Init", logs);
        if (!Prefs.readBooleanChecked(context, "PREF_YANDEX_NAVI_ENABLE", false)) {
            return;
        }
        if (Prefs.readBooleanChecked(context, "PREF_YANDEX_NAVI_LAUNCH_COUNTER", false)) {
            // Two package names are tried for Source, and likewise for IntentManager below; the
            // first class found is used.
            Class<?> cls = XposedHelpers.findClassIfExists("com.yandex.navikit.scheme_parser.Source", loadParam.classLoader);
            if (cls == null) {
                cls = XposedHelpers.findClassIfExists("com.yandex.navi.scheme_parser.Source", loadParam.classLoader);
            }
            if (cls != null) {
                try {
                    // Enum.valueOf throws IllegalArgumentException if Source has no PUSH constant;
                    // the catch below logs it and skips the processUri hook, while the activity
                    // hooks are still installed.
                    @SuppressWarnings("unchecked") final Object pushSource = Enum.valueOf((Class) cls, "PUSH");
                    Class<?> classIntentManager = XposedHelpers.findClassIfExists("com.yandex.navikit.intent.IntentManager", loadParam.classLoader);
                    if (classIntentManager == null) {
                        classIntentManager = XposedHelpers.findClassIfExists("com.yandex.navi.intent.IntentManager", loadParam.classLoader);
                    }
                    if (classIntentManager != null) {
                        // The hook needs the exact parameter list (Source, String, Activity); a
                        // mismatch throws and ends in the same catch.
                        XposedHelpers.findAndHookMethod(classIntentManager, "processUri", cls, String.class, Activity.class, new XC_MethodHook() {

                            @Override
                            public void beforeHookedMethod(MethodHookParam param) {
                                // Every processUri call reports PUSH as its source, whatever the
                                // caller passed; the URI in args[1] is only logged.
                                param.args[0] = pushSource;
                                q.e.log("Launched: " + param.args[1], logs);
                            }
                        });
                    } else {
                        q.e.log("Cannot find IntentManager class", true);
                    }
                } catch (Throwable t) {
                    XposedBridge.log(t);
                }
            } else {
                q.e.log("Cannot find Source class", true);
            }
        }
        // Without NaviActivity no pending-intent handling is installed, but the processUri hook
        // above stays in place.
        final Class<?> naviActivity = XposedHelpers.findClassIfExists("ru.yandex.yandexnavi.core.NaviActivity", loadParam.classLoader);
        if (naviActivity == null) {
            return;
        }

        // Shared by the two activity hooks: true only while an onResumeAfterInit call is running,
        // so processPendingIntent can tell whether it was reached from inside it.
        final AtomicBoolean resumed = new AtomicBoolean(false);
        XposedBridge.hookAllMethods(naviActivity, "processPendingIntent", new XC_MethodHook() {

            @Override
            public void beforeHookedMethod(final XC_MethodHook.MethodHookParam param) {
                boolean handled = false;
                boolean resumedNow = resumed.get();
                Activity activity = param.thisObject instanceof Activity ? (Activity) param.thisObject : null;
                if (activity != null) {
                    Intent pendingIntent = ReflectUtils.getField("pendingIntent_", activity);
                    // Only intents with the ALICE extra are taken over; any other pending intent
                    // goes to the original method unchanged.
                    if (pendingIntent != null && pendingIntent.hasExtra("ALICE")) {
                        handled = true;
                        // Outside onResumeAfterInit the original call is still skipped, but
                        // pendingIntent_ is left set, so a later processPendingIntent call made
                        // while resumed is true can handle it.
                        if (resumedNow) {
                            try {
                                // Boolean.TRUE.equals treats a null or non-Boolean field value as
                                // not finished, which skips the click.
                                boolean isIntroFinished = Boolean.TRUE.equals(ReflectUtils.getField("isIntroFinished_", activity));
                                if (isIntroFinished) {
                                    Object userInterface = ReflectUtils.getField("userInterface_", activity);
                                    if (userInterface != null) {
                                        Object rootObject = null;
                                        try {
                                            // A failing getRootView call is swallowed and leaves
                                            // rootObject null, so the click is skipped.
                                            rootObject = XposedHelpers.callMethod(userInterface, "getRootView");
                                        } catch (Exception ignored) {
                                        }
                                        ViewGroup rootView = (ViewGroup) rootObject;
                                        if (rootView != null) {
                                            Class<?> cls = XposedHelpers.findClassIfExists("ru.yandex.yandexnavi.ui.buttons.VoiceButton", activity.getClassLoader());
                                            View view = q.e.findChildOfClass(rootView, cls);
                                            if (view != null) {
                                                view.performClick();
                                            } else {
                                                // The voice button is not laid out yet: click it once the buttons layout builds its main view
                                                Class<?> layoutClass = XposedHelpers.findClassIfExists("ru.yandex.yandexnavi.ui.buttons.MapButtonsLayout", activity.getClassLoader());
                                                if (layoutClass != null) {
                                                    Method method = XposedHelpers.findMethodExactIfExists(layoutClass, "getMainView");
                                                    if (method != null) {
                                                        // The reference exists before the hook is installed
                                                        // so the hook object can remove itself; it is filled
                                                        // as soon as hookMethod returns.
                                                        final AtomicReference<Unhook> unhookRef = new AtomicReference<>(null);
                                                        unhookRef.set(XposedBridge.hookMethod(method, new ViewClickOnceHook(cls, unhookRef)));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } finally {
                                // Cleared in finally, so an intent handled while resumed is
                                // consumed once even if the click path throws.
                                ReflectUtils.setField("pendingIntent_", activity, null);
                            }
                        }
                    }
                }
                if (handled) {
                    // setResult in a before-hook skips the original processPendingIntent for every
                    // ALICE intent, resumed or not.
                    param.setResult(null);
                }
            }
        });
        // resumed brackets the original onResumeAfterInit: set just before it runs and cleared
        // after it returns.
        XposedBridge.hookAllMethods(naviActivity, "onResumeAfterInit", new XC_MethodHook() {

            @Override
            public void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                resumed.set(true);
            }

            @Override
            public void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                resumed.set(false);
            }
        });
    }

    public NaviIntentHookInstaller(AtomicReference<Unhook> unhookRef, XC_LoadPackage.LoadPackageParam loadParam) {
        this.unhookRef = unhookRef;
        this.loadParam = loadParam;
    }
}
