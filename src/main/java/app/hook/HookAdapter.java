/*
 * Gives subclasses optional onBefore and onAfter callbacks for Xposed hooks, both no-ops by
 * default. Any Throwable thrown by either callback is caught and dropped, so it never leaves the
 * hook callback.
 */
package app.hook;

import de.robv.android.xposed.XC_MethodHook;

public abstract class HookAdapter extends XC_MethodHook
{
	public void onAfter(XC_MethodHook.MethodHookParam param)
	{
	}
	
	@Override
	public final void afterHookedMethod(XC_MethodHook.MethodHookParam param)
	{
		try
		{
			onAfter(param);
		}
		catch (Throwable ignored)
		{
		}
	}
	
	public void onBefore(XC_MethodHook.MethodHookParam param)
	{
	}
	
	@Override
	public final void beforeHookedMethod(XC_MethodHook.MethodHookParam param)
	{
		try
		{
			onBefore(param);
		}
		catch (Throwable ignored)
		{
		}
	}
}
