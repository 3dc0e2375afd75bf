// Stand-in for the Xposed framework API (no registry here serves it): what the framework tells a
// module about the app it loads.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
