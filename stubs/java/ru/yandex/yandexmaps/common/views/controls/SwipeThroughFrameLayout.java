// Stand-in for the Yandex Maps class of this name (the app can't be had here): the bottom panel.
package ru.yandex.yandexmaps.common.views.controls;

import android.content.Context;
import android.widget.FrameLayout;

public class SwipeThroughFrameLayout extends FrameLayout {
    public SwipeThroughFrameLayout(Context context) {
        super(context);
    }
}
