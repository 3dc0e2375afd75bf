package ru.welbelix.mapstweaks;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.garrilix.LayoutHooks;
import app.garrilix.NaviIntentHookInstaller;
import app.garrilix.panel.BottomPanelTweaks;
import app.garrilix.panel.TabNavigationTweaks;
import app.hook.HookAdapter;
import app.hook.LoadPackageHook;
import app.hook.PackageLoadListener;
import app.hook.ViewAction;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The module's entry class, named in assets/xposed_init. The framework calls handleLoadPackage for
 * every app it loads; the hooks of each app start from the app's first context.
 */
public class XposedMod implements IXposedHookLoadPackage, PackageLoadListener {

    /**
     * A layout action written as a class with a named method.
     */
    public abstract static class ViewHandler implements ViewAction<View> {
        public abstract void handle(View view);

        @Override
        public final void accept(View view) {
            handle(view);
        }
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (LayoutHooks.isMapsPackage(lpparam.packageName) || "ru.yandex.yandexmaps".equals(lpparam.packageName)) {
            // The Application's attachBaseContext is the app's first call with a Context receiver;
            // the shared flag lets onPackageLoaded run once per process.
            XposedHelpers.findAndHookMethod(ContextWrapper.class, "attachBaseContext", Context.class,
                new LoadPackageHook(new AtomicBoolean(false), this, lpparam, new AtomicReference<Context>()));
        } else if ("ru.yandex.yandexnavi".equals(lpparam.packageName)) {
            // The installer removes its own hook on its first call.
            AtomicReference<XC_MethodHook.Unhook> unhookRef = new AtomicReference<>();
            unhookRef.set(XposedHelpers.findAndHookMethod(ContextWrapper.class, "attachBaseContext", Context.class,
                new NaviIntentHookInstaller(unhookRef, lpparam)));
        }
    }

    @Override
    public void onPackageLoaded(final XC_LoadPackage.LoadPackageParam lpparam, Context context) {
        if (LayoutHooks.isMapsPackage(lpparam.packageName)) {
            LayoutHooks.hookHomeLayout(lpparam, lpparam, context);
        } else {
            BottomPanelTweaks.hookSwipeThroughLayout(lpparam);
            // After the activity's own onCreate has returned, so that its views exist.
            XposedHelpers.findAndHookMethod(Instrumentation.class, "callActivityOnCreate", Activity.class, Bundle.class, new HookAdapter() {
                @Override
                public void onAfter(XC_MethodHook.MethodHookParam param) {
                    TabNavigationTweaks.hookTabNavigation(lpparam, (Activity) param.args[0]);
                }
            });
        }
    }

    /**
     * Calls the action with the view after every layout pass of an instance of the class or of a
     * subclass. The hook sits on the nearest onLayout that the class or a superclass declares.
     */
    public static XC_MethodHook.Unhook hookOnLayout(final Class<?> viewClass, final ViewAction action) {
        Method onLayout = null;
        for (Class<?> c = viewClass; onLayout == null; c = c.getSuperclass()) {
            onLayout = XposedHelpers.findMethodExactIfExists(c, "onLayout", boolean.class, int.class, int.class, int.class, int.class);
        }
        return XposedBridge.hookMethod(onLayout, new HookAdapter() {
            @Override
            public void onAfter(XC_MethodHook.MethodHookParam param) {
                if (viewClass.isInstance(param.thisObject)) {
                    action.accept((View) param.thisObject);
                }
            }
        });
    }

    /**
     * Removes the hook the reference holds, if any, and clears it.
     */
    public static void unhookRef(AtomicReference<XC_MethodHook.Unhook> unhookRef) {
        XC_MethodHook.Unhook unhook = unhookRef.getAndSet(null);
        if (unhook != null) {
            unhook.unhook();
        }
    }

    public static void unhookRefs(AtomicReference<List<XC_MethodHook.Unhook>> unhookRefs) {
        List<XC_MethodHook.Unhook> unhooks = unhookRefs.getAndSet(null);
        if (unhooks != null) {
            for (XC_MethodHook.Unhook unhook : unhooks) {
                unhook.unhook();
            }
        }
    }
}
