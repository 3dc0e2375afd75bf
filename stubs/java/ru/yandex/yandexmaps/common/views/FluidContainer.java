// Stand-in for the Yandex Maps view of this simple name (the app can't be had here): it holds the
// logo among the map controls.
package ru.yandex.yandexmaps.common.views;

import android.content.Context;
import android.widget.LinearLayout;

public class FluidContainer extends LinearLayout {
    public FluidContainer(Context context) {
        super(context);
    }
}
