package de.robv.android.xposed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import app.garrilix.LayoutHooks;
import app.garrilix.panel.TabNavigationTweaks;
import app.hook.prefs.Prefs;
import app.hook.prefs.ProviderPrefs;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The framework's and the runtime's part, for the tests and the example: loads the module into an
 * app as the framework does, and runs the app's calls to hooked methods through their hooks. The
 * Robolectric application plays the hooked app: its resources hold the app stand-ins' ones.
 */
public final class FrameworkHost {

    /** A new app process: no hooks, and the module's static state as on a first load. */
    public static void newProcess() {
        XposedBridge.hookedMethods.clear();
        Prefs.initialized.set(false);
        ProviderPrefs.available.set(true);
        LayoutHooks.useHomeSheet = LayoutHooks.mapsVersion12 = LayoutHooks.mapsVersionNew = false;
        LayoutHooks.legacyTabMode = LayoutHooks.bottomSheetSupported = LayoutHooks.altFooterMode = false;
        LayoutHooks.savedTranslationX = LayoutHooks.savedTranslationY = null;
        LayoutHooks.bottomSlideUnhook.set(null);
        LayoutHooks.translationUnhook.set(null);
        TabNavigationTweaks.oldDesign = TabNavigationTweaks.altDesign = TabNavigationTweaks.searchButtonEnabled = false;
        TabNavigationTweaks.groupWrapperId = 0;
    }

    public static int hookCount(Member member) {
        List<XC_MethodHook> callbacks = XposedBridge.hookedMethods.get(member);
        return callbacks != null ? callbacks.size() : 0;
    }

    /** What is hooked now, a line a method or constructor: its class, its name, its callbacks. */
    public static List<String> hooked() {
        List<String> lines = new ArrayList<>();
        XposedBridge.hookedMethods.forEach((member, callbacks) -> {
            if (!callbacks.isEmpty()) {
                lines.add(member.getDeclaringClass().getSimpleName() + (member instanceof Method ? "." + member.getName() : " constructor")
                        + ": " + callbacks.size());
            }
        });
        Collections.sort(lines);
        return lines;
    }

    /** The installed app's version, which the hooks read from the package manager. */
    public static void appVersion(String versionName) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    /**
     * Loads the app's process: creates the class that assets/xposed_init names and hands it the
     * app, then starts the app, whose Application's attachBaseContext runs through its hooks.
     */
    public static IXposedHookLoadPackage loadApp(String packageName) throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        String entryClass;
        try (InputStream in = app.getAssets().open("xposed_init")) {
            entryClass = new String(in.readAllBytes()).trim();
        }
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = packageName;
        lpparam.classLoader = FrameworkHost.class.getClassLoader();
        IXposedHookLoadPackage module = (IXposedHookLoadPackage) Class.forName(entryClass, true, lpparam.classLoader)
                .getDeclaredConstructor().newInstance();
        module.handleLoadPackage(lpparam);
        XposedBridge.invokeHooked(XposedHelpers.findMethodExact(ContextWrapper.class, "attachBaseContext", Context.class),
                new Application(), app);
        return module;
    }

    /**
     * A layout pass at the given size: laid out for real, then each group's onLayout, children
     * first, through its hooks, as the runtime runs the nearest onLayout a view's class declares.
     */
    public static void layout(View root, int width, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        runOnLayout(root);
    }

    static void runOnLayout(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            runOnLayout(((ViewGroup) view).getChildAt(i));
        }
        Method onLayout = null;
        for (Class<?> c = view.getClass(); onLayout == null; c = c.getSuperclass()) {
            onLayout = XposedHelpers.findMethodExactIfExists(c, "onLayout", boolean.class, int.class, int.class, int.class, int.class);
        }
        XposedBridge.invokeHooked(onLayout, view, true, view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}
