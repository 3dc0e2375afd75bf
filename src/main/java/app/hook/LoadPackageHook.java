/*
 * Xposed after-hook that notifies a PackageLoadListener at most once for each shared
 * AtomicBoolean. After the hooked method returns, it takes the hooked instance as the Context if
 * it is one, and null otherwise. Only the call that flips the flag from false to true passes that
 * context and the stored load parameters to the listener. Because compareAndSet is atomic,
 * concurrent first calls still produce a single notification.
 */
package app.hook;

import android.content.Context;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class LoadPackageHook extends XC_MethodHook
{
	public final AtomicBoolean loaded;
	public final PackageLoadListener listener;
	public final XC_LoadPackage.LoadPackageParam loadParam;
	public final AtomicReference contextRef;
	
	public LoadPackageHook(AtomicBoolean loaded, PackageLoadListener listener, XC_LoadPackage.LoadPackageParam loadParam, AtomicReference contextRef)
	{
		this.loaded = loaded;
		this.listener = listener;
		this.loadParam = loadParam;
		this.contextRef = contextRef;
	}
	
	@Override
	public void afterHookedMethod(MethodHookParam param)
	{
		Context context = param.thisObject instanceof Context ? (Context) param.thisObject : null;
		
		// the listener is called only on the first hooked call
		if (loaded.compareAndSet(false, true))
		{
			listener.onPackageLoaded(loadParam, context);
		}
	}
}
