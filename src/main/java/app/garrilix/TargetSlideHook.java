package app.garrilix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.hook.HookException;
import app.hook.HookAdapter;

import a.b.k.q;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * After-callback on View.setTranslationY, so that the push is not overwritten by the call's own
 * value. It acts only on ViewGroups assignable to targetClass, and only when the call does not come
 * from setTranslationYSafely. If the call stack passes through animateBasedOnTime or endAnimated,
 * the view is pushed back down to targetTop.
 */
public final class TargetSlideHook extends HookAdapter {

    public final Class targetClass;
    public final Activity activity;
    public final View mapButton;
    public final long delayMillis;
    public final int targetTop;
    public final boolean logEnabled;

    public TargetSlideHook(Class targetClass, Activity activity, View mapButton, long delayMillis, int targetTop, boolean logEnabled) {
        this.targetClass = targetClass;
        this.activity = activity;
        this.mapButton = mapButton;
        this.delayMillis = delayMillis;
        this.targetTop = targetTop;
        this.logEnabled = logEnabled;
    }

    @Override
    public void onAfter(final XC_MethodHook.MethodHookParam param) {
        final View view = (View) param.thisObject;
        if (!(view instanceof ViewGroup) || !targetClass.isAssignableFrom(view.getClass())) {
            return;
        } else if (XposedHelpers.getAdditionalInstanceField(param.thisObject, "ty") != null) {
            return;
        }
        // Стек вызовов без системных классов
        Exception ex = new HookException();
        // Frames from com.android. and java. classes are dropped before the method names are
        // matched.
        List<StackTraceElement> elements = q.e.stackFrames(ex);
        List<StackTraceElement> filtered = new ArrayList<>(elements.size());
        for (StackTraceElement element : elements) {
            String elementClassName = element.getClassName();
            if (!elementClassName.startsWith("com.android.") &&
                    !elementClassName.startsWith("java.")) {
                filtered.add(element);
            }
        }
        // The first remaining frame is discarded before the history is built.
        filtered.remove(0);
        List<String> history = new ArrayList<>(filtered.size());
        for (StackTraceElement element : filtered) {
            history.add(element.getClassName() + "." + element.getMethodName());
        }
        if (q.e.containsMethod(history, "animateBasedOnTime") ||
                q.e.containsMethod(history, "endAnimated")) {
            LayoutHooks.hideBottomSlider(activity, (ViewGroup) view, mapButton, delayMillis, targetTop, logEnabled);
        }
    }
}
