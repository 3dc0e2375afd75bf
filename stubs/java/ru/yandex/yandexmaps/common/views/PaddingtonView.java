// Stand-in for the Yandex Maps view of this simple name (the app can't be had here): it wraps the
// map controls.
package ru.yandex.yandexmaps.common.views;

import android.content.Context;
import android.widget.FrameLayout;

public class PaddingtonView extends FrameLayout {
    public PaddingtonView(Context context) {
        super(context);
    }
}
