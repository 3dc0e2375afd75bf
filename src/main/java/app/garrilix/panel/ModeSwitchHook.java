/*
 * Before-hook that takes the mode from the first argument and sets oldDesign and altDesign by
 * comparing it with the two stored layout ids.
 */
package app.garrilix.panel;

import app.hook.HookAdapter;

import de.robv.android.xposed.XC_MethodHook;

public final class ModeSwitchHook extends HookAdapter {

    @Override
    public void onBefore(XC_MethodHook.MethodHookParam param) {
        int mode = (int) param.args[0];
        TabNavigationTweaks.oldDesign = mode == TabNavigationTweaks.coloredLayoutId;
        TabNavigationTweaks.altDesign = mode == TabNavigationTweaks.coloredBottomSearchLayoutId;
    }
}
