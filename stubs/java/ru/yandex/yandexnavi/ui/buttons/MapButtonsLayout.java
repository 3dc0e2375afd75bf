// Stand-in for the Yandex Navigator map buttons (the app can't be had here): getMainView builds
// the buttons, the voice button among them, on its first call.
package ru.yandex.yandexnavi.ui.buttons;

import android.content.Context;
import android.widget.FrameLayout;

public class MapButtonsLayout extends FrameLayout {
    public MapButtonsLayout(Context context) {
        super(context);
    }

    public FrameLayout getMainView() {
        if (getChildCount() == 0) {
            addView(new VoiceButton(getContext()));
        }
        return this;
    }
}
