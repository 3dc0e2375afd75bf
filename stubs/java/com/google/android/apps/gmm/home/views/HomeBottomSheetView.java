// Stand-in for the Google Maps class of this name (the app can't be had here): the home layout that
// older versions have instead of MainLayout.
package com.google.android.apps.gmm.home.views;

import android.content.Context;
import android.widget.FrameLayout;

public class HomeBottomSheetView extends FrameLayout {
    public HomeBottomSheetView(Context context) {
        super(context);
    }
}
