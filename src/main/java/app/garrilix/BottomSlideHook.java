/*
 * Before-hook that sets the first argument of the hooked call to 0 whenever its second, boolean
 * argument is false.
 */
package app.garrilix;

import app.hook.HookAdapter;

import de.robv.android.xposed.XC_MethodHook;

public final class BottomSlideHook extends HookAdapter {
    @Override
    public void onBefore(final XC_MethodHook.MethodHookParam param) {
        if (!(Boolean) param.args[1]) {
            param.args[0] = 0;
        }
    }
}
