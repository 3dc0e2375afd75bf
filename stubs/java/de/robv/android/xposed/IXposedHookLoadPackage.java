// Stand-in for the Xposed framework API (no registry here serves it): the interface of a module's
// entry class, which the framework creates from assets/xposed_init and calls for every app it loads.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
