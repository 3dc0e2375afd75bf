package app.garrilix.panel;

import a.b.k.q;

import android.view.View;

import app.hook.HookAdapter;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.ref.WeakReference;

/**
 * Before-hook that does nothing once the view has been collected. When filterSuggestions returns true,
 * the original method is skipped and returns true.
 */
public final class TapOnConditionHook extends HookAdapter {

    public final WeakReference<View> viewRef;
    public final Object adapter;
    public final boolean hideSuggest;
    public final boolean logs;

    @Override
    public void onBefore(final XC_MethodHook.MethodHookParam param) {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        if (TabNavigationTweaks.filterSuggestions(TabNavigationTweaks.findArrayListField(adapter), hideSuggest, logs)) {
            // This replaces the original method's boolean return value.
            param.setResult(true);
            q.e.setSize(view, 0, 0);
        }
    }

    public TapOnConditionHook(WeakReference<View> viewRef, Object adapter, boolean hideSuggest, boolean logs) {
        this.viewRef = viewRef;
        this.adapter = adapter;
        this.hideSuggest = hideSuggest;
        this.logs = logs;
    }
}
