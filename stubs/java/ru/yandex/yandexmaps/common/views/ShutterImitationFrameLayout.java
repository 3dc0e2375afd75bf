// Stand-in for the Yandex Maps class of this name (the app can't be had here): the frame of the
// search screen, which declares onAttachedToWindow.
package ru.yandex.yandexmaps.common.views;

import android.content.Context;
import android.widget.FrameLayout;

public class ShutterImitationFrameLayout extends FrameLayout {
    public ShutterImitationFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
