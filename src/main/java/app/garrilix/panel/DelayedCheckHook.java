/*
 * After-hook that, when the hooked method returns a count of at least one and the watched view is
 * still reachable, posts TabNavigationTweaks.tweakSuggestViews for that view's activity with the
 * stored hideSuggest and logs flags.
 */
package app.garrilix.panel;

import a.b.k.q;

import android.os.Handler;
import android.view.View;

import app.hook.HookAdapter;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.ref.WeakReference;

public final class DelayedCheckHook extends HookAdapter {

    public final WeakReference<View> viewRef;
    public final boolean hideSuggest;
    public final boolean logs;

    @Override
    public void onAfter(XC_MethodHook.MethodHookParam param) {
        // The result is unboxed as an Integer, so this hook only fits methods that return an int
        // count.
        int count = (Integer) param.getResult();
        View view = viewRef.get();
        if (count < 1 || view == null) {
            return;
        }
        // new Handler() binds to the calling thread's Looper. tweakSuggestViews runs only after the
        // current call has finished.
        new Handler().post(() -> TabNavigationTweaks.tweakSuggestViews(q.e.getActivity(view), hideSuggest, logs));
    }

    public DelayedCheckHook(WeakReference<View> viewRef, boolean hideSuggest, boolean logs) {
        this.viewRef = viewRef;
        this.hideSuggest = hideSuggest;
        this.logs = logs;
    }
}
