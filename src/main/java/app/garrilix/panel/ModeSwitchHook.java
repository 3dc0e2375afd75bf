package app.garrilix.panel;

import app.hook.HookAdapter;

import de.robv.android.xposed.XC_MethodHook;

public final class ModeSwitchHook extends HookAdapter {

    @Override
    public void onBefore(XC_MethodHook.MethodHookParam param) {
        int mode = (int) param.args[0];
        // Only one flag can be set. Any other mode value clears both.
        TabNavigationTweaks.modeOneActive = mode == TabNavigationTweaks.MODE_ONE;
        TabNavigationTweaks.modeTwoActive = mode == TabNavigationTweaks.MODE_TWO;
    }
}
