/*
 * Clicks a view of the target class once it has been laid out, after the hooked method returns on
 * a ViewGroup, and removes its own hook through the shared reference just before clicking.
 */
package app.garrilix;

import a.b.k.q;

import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.XC_MethodHook;

import java.util.concurrent.atomic.AtomicReference;

public final class ViewClickOnceHook extends XC_MethodHook {

    public final Class<?> targetClass;
    public final AtomicReference<Unhook> unhookRef;

    @Override
    public void afterHookedMethod(MethodHookParam param) {
        Object thisObject = param.thisObject;
        ViewGroup viewGroup = thisObject instanceof ViewGroup ? (ViewGroup) thisObject : null;
        View view = q.e.findChildOfClass(viewGroup, targetClass);
        // A zero width means the view is not laid out yet, so the hook stays installed for the
        // next call.
        if (view != null && view.getWidth() > 0) {
            Unhook unhook = unhookRef.get();
            if (unhook != null) {
                // Unhooked before performClick, so a click that triggers the hooked method again
                // does not click a second time.
                unhook.unhook();
            }
            view.performClick();
        }
    }

    public ViewClickOnceHook(Class<?> target, AtomicReference<Unhook> unhookRef) {
        this.targetClass = target;
        this.unhookRef = unhookRef;
    }
}
