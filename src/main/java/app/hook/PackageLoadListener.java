/*
 * Callback that receives the load parameters and the hooked object's Context, which may be null.
 */
package app.hook;

import android.content.Context;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface PackageLoadListener
{
	void onPackageLoaded(XC_LoadPackage.LoadPackageParam loadPackageParam, Context context);
}
