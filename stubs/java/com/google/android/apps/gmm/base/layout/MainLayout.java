// Stand-in for the Google Maps class of this name (the app can't be had here): the layout whose
// bottom sheet the module hides, with its slide method (int, boolean, TimeInterpolator) and the two
// callers the module looks for on the stack. Calls to methods that can be hooked go through
// XposedBridge.invokeHooked, as the runtime routes them on a device.
package com.google.android.apps.gmm.base.layout;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

public class MainLayout extends FrameLayout {
    public MainLayout(Context context) {
        super(context);
    }

    /** Moves the sheet to the offset. */
    public void slide(int offset, boolean animated, TimeInterpolator interpolator) {
        XposedBridge.invokeHooked(XposedHelpers.findMethodExact(View.class, "setTranslationY", float.class), this, (float) offset);
    }

    public void animateBasedOnTime(int offset) {
        XposedBridge.invokeHooked(XposedHelpers.findMethodExact(MainLayout.class, "slide", int.class, boolean.class, TimeInterpolator.class),
                this, offset, true, null);
    }

    public void endAnimated(int offset) {
        XposedBridge.invokeHooked(XposedHelpers.findMethodExact(MainLayout.class, "slide", int.class, boolean.class, TimeInterpolator.class),
                this, offset, false, null);
    }
}
